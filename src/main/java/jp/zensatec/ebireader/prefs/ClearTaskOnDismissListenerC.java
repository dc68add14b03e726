/*
 * Clears the activity's dialog field when any dialog using this listener is dismissed, without
 * looking at the dialog argument.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

/**
 * ダイアログが閉じられたら参照を外す
 */
class ClearTaskOnDismissListenerC implements DialogInterface.OnDismissListener {
	ClearTaskOnDismissListenerC(PrefsMainActivity activity) {
		this.activity = activity;
	}

	public void onDismiss(DialogInterface dialog_) {
		activity.dialog = null;
	}

	final PrefsMainActivity activity;
}
