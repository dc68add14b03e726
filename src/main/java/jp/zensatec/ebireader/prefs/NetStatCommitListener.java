package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.ChoiceListener;

/**
 * ネットワーク状態確認ダイアログ
 */
class NetStatCommitListener implements ChoiceListener {
	NetStatCommitListener(PrefsMainActivity activity) {
		this.activity = activity;
	}
	public void onCancel(DialogInterface dialog) {
		// nothing to do!
	}
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (AppConfig.debugLog) { Log.d(activity.logTag, "netstat dialog: commit clicked"); }
			// updateTask blocks a second status check while one is held. NetworkStatusChecker
			// clears it in showStatus once the check finishes.
			if (activity.updateTask == null) {
				activity.updateTask = new NetworkStatusChecker(activity);
				activity.updateTask.execute(new Void[0]);
			}
		}
	}
	final PrefsMainActivity activity;
}
