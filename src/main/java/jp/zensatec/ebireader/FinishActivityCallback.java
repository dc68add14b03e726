/*
 * Finishes the activity whenever the callback fires, whatever value it receives.
 */
package jp.zensatec.ebireader;

import jp.zensatec.ebireader.dialog.BooleanCallback;

class FinishActivityCallback implements BooleanCallback {
   final ebiReaderActivity activity;

   FinishActivityCallback(ebiReaderActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onResult(boolean value) {
      this.activity.finish();
   }
}
