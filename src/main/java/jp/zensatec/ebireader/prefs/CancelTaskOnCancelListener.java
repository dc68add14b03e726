/*
 * When the dialog is cancelled, stops the activity's active task through stopLoading; with no task
 * held, nothing happens.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

/**
 * PrefsMainActivityでタスクをキャンセルする
 */
class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
	CancelTaskOnCancelListener(PrefsMainActivity activity) {
		this.activity = activity;
	}
	public void onCancel(DialogInterface dialog) {
		if (activity.activeTask != null) {
			activity.activeTask.stopLoading();
		}
	}
	final PrefsMainActivity activity;
}
