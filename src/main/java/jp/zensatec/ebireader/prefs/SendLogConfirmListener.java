package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.ChoiceListener;

/**
 * ログ送信確認ダイアログ
 */
class SendLogConfirmListener implements ChoiceListener {
	SendLogConfirmListener(PrefsMainActivity activity) {
		this.activity = activity;
	}
	public void onCancel(DialogInterface dialog) {
		// nothing to do!
	}
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (AppConfig.debugLog) { Log.d(activity.logTag, "confirm_send_log"); }
			// logSendTask blocks a second log send. DownloadLogTask sets it in onPreExecute and
			// clears it after execute or on cancel.
			if (activity.logSendTask == null) {
				activity.logSendTask = new DownloadLogTask(activity, null);
				activity.logSendTask.execute(new Void[0]);
			}
		}
	}
	final PrefsMainActivity activity;
}
