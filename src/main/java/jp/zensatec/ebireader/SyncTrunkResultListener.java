/*
 * Completion listener for the trunk sync step. It clears the activity's backgroundTask and sends 0
 * so start-up continues, ignoring the sync status.
 */
package jp.zensatec.ebireader;

import jp.zensatec.ebireader.prefs.SyncListener;

class SyncTrunkResultListener implements SyncListener {

    final ebiReaderActivity activity;
    final InitStepHandler handler;

    SyncTrunkResultListener(InitStepHandler handler,
            final ebiReaderActivity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    public void onResult(int status) {
        activity.backgroundTask = null;
        handler.sendEmptyMessage(0);
    }

}
