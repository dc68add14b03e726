/*
 * Clears the activity's stored alert dialog reference once that dialog is dismissed, so the
 * activity no longer holds a dialog that is closed.
 */
package jp.zensatec.ebireader;

import android.content.DialogInterface;

class ActivityDismissListener implements DialogInterface.OnDismissListener {
   final ebiReaderActivity activity;

   ActivityDismissListener(ebiReaderActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      this.activity.alertDialog = null;
   }
}
