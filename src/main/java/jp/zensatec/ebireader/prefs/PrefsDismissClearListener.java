/*
 * Clears PrefsMainActivity's dialog field when the dialog this listener is attached to is
 * dismissed, so the activity stops holding that dialog.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

/**
 * Helper for PrefsMainActivity for resetting dialog field.
 *
 */
class PrefsDismissClearListener implements DialogInterface.OnDismissListener {
	final PrefsMainActivity activity;
	
	PrefsDismissClearListener(PrefsMainActivity prefsMainActivity) {
		activity = prefsMainActivity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.dialog = null;
	}
}
