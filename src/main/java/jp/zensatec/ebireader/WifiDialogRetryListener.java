/*
 * Retry button of the Wi-Fi error dialog. It sends 1, which leaves step unchanged, so
 * InitStepHandler starts a new WifiCheckTask.
 */
package jp.zensatec.ebireader;

import android.content.DialogInterface;

class WifiDialogRetryListener implements DialogInterface.OnClickListener {

    final WifiCheckTask task;

    WifiDialogRetryListener(WifiCheckTask wifiCheckTask) {
        this.task = wifiCheckTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.activity.handler.sendEmptyMessage(1);
    }

}
