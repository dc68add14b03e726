/*
 * On dismiss, clears the activity's dialog field, dropping its reference to whichever dialog it
 * held; the argument is ignored.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

/**
 * ダイアログが閉じられたら参照を外す
 */
class ClearTaskOnDismissListener implements DialogInterface.OnDismissListener {
	ClearTaskOnDismissListener(PrefsMainActivity activity) {
		this.activity = activity;
	}

	public void onDismiss(DialogInterface dialog_) {
		activity.dialog = null;
	}

	final PrefsMainActivity activity;
}
