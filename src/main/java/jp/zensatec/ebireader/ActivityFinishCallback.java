/*
 * Dialog callback for InitStepHandler's fatal error dialogs. It finishes the activity held by the
 * handler's weak reference, and does nothing if that activity has already been collected.
 */
package jp.zensatec.ebireader;

import jp.zensatec.ebireader.dialog.BooleanCallback;

class ActivityFinishCallback implements BooleanCallback {

    final InitStepHandler handler;

    ActivityFinishCallback(InitStepHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onResult(boolean isOk) {
        ebiReaderActivity activity = (ebiReaderActivity) handler.activityRef
                .get();
        if (activity != null) {
            activity.finish();
        }

    }

}
