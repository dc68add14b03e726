/*
 * Dialog callback that finishes the held activity whichever button was pressed, sending no message
 * to InitStepHandler.
 */
package jp.zensatec.ebireader;

import jp.zensatec.ebireader.dialog.BooleanCallback;

class CloseActivityCallback implements BooleanCallback {

    final ebiReaderActivity activity;

    CloseActivityCallback(ebiReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean isOk) {
        activity.finish();

    }

}
