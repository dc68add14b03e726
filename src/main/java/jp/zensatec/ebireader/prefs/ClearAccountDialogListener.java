/*
 * Clears the RegisterAccount activity's alertDialog field when that dialog closes, so the activity
 * no longer keeps the dismissed dialog.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

// アカウントダイアログのクリーンアップ
class ClearAccountDialogListener implements DialogInterface.OnDismissListener {
	/**
	 * 起動元のTask
	 */
	final RegisterAccountTask task;

	ClearAccountDialogListener(RegisterAccountTask task) {
		this.task = task;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		task.activity.alertDialog = null;
	}
}
