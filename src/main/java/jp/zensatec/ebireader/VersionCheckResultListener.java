/*
 * Maps the version check status to InitStepHandler messages after clearing the activity's
 * backgroundTask. Statuses 0 and 1 continue with message 0; every other status sends 9999, which
 * finishes the activity.
 */
package jp.zensatec.ebireader;

import jp.zensatec.ebireader.cloud.VersionCallback;

class VersionCheckResultListener implements VersionCallback {

    final InitStepHandler handler;
    final ebiReaderActivity activity;

    VersionCheckResultListener(InitStepHandler handler,
            final ebiReaderActivity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    public void onFinished(int status) {
        activity.backgroundTask = null;
        switch (status) {
        case 0: // OK
        case 1: // No Update
            handler.sendEmptyMessage(0);
            break;
        default: // Abort/Error
            handler.sendEmptyMessage(9999);
        }
    }

}
