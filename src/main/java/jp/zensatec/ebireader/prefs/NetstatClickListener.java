/*
 * When the network status preference is clicked, shows a confirm dialog whose positive button
 * starts NetstatCheckTask. The dialog is kept in the activity's loginDialog field.
 */
package jp.zensatec.ebireader.prefs;

import android.preference.Preference;
import android.util.Log;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.AlertDialogs;

/**
 * Open a confirmation dialog on click.
 */
class NetstatClickListener implements Preference.OnPreferenceClickListener {
	@SuppressWarnings("hiding")
	final PrefsAccountActivity activity;

	NetstatClickListener(PrefsAccountActivity a) {
		activity = a;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (AppConfig.debugLog)
			Log.d(activity.logTag, "netstat clicked");
		activity.loginDialog = AlertDialogs.showConfirmDialog(activity,
				R.drawable.ic_action_info, R.string.maintainance_info,
				R.string.get_network_status, new NetstatDialogListener(this));
		// The dismiss listener sets loginDialog back to null, so the field is cleared once the
		// dialog closes.
		activity.loginDialog
				.setOnDismissListener(new NetstatDismissListener(this));
		// Returning true reports the click as handled.
		return true;
	}
}
