/*
 * Abort button of the Wi-Fi error dialog. With overrides enabled it sends 0 so start-up continues
 * without an address; otherwise it sends 9999 and InitStepHandler finishes the activity.
 */
package jp.zensatec.ebireader;

import android.content.DialogInterface;

/**
 * Wifiダイアログで終了ボタンが押されたときのリスナ。
 * 
 */
class WifiDialogAbortListener implements DialogInterface.OnClickListener {

    final WifiCheckTask task;

    WifiDialogAbortListener(WifiCheckTask wifiCheckTask) {
        this.task = wifiCheckTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (AppConfig.overridesEnabled) {
            task.activity.handler.sendEmptyMessage(0);
        } else {
            task.activity.handler.sendEmptyMessage(9999);
        }

    }

}
