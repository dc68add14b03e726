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
			// networkStatusTask blocks a second status check while one is held. NetworkStatusChecker
			// clears it in showStatus once the check finishes.
			if (activity.networkStatusTask == null) {
				activity.networkStatusTask = new NetworkStatusChecker(activity);
				activity.networkStatusTask.execute(new Void[0]);
			}
		}
	}
	final PrefsMainActivity activity;
}
