/*
 * Handles the Wi-Fi error dialog being cancelled without a button, for example by Back, by sending
 * 9999 so InitStepHandler finishes the activity. Unlike Abort, it ignores the overrides flag.
 */
package jp.zensatec.ebireader;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Wifiダイアログをキャンセルしたときのリスナ。
 * 
 */
class WifiDialogCancelListener implements DialogInterface.OnCancelListener {

    final WifiCheckTask task;

    WifiDialogCancelListener(WifiCheckTask wifiCheckTask) {
        this.task = wifiCheckTask;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (AppConfig.debugLog)
            Log.d(BaseAsyncTask.TAG, "dialog canceled");
        task.activity.handler.sendEmptyMessage(9999);
    }

}
