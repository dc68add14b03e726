/*
 * Runs when the post-copy dialog closes and picks one of three outcomes: a copy still running gets
 * copyState.done set so it stops; a nonzero copyProgress, an error string id, is shown as an error
 * dialog; otherwise the save-device summary is refreshed.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import jp.zensatec.ebireader.dialog.AlertDialogs;

/**
 * {@link PrefsMainActivity}でMove完了後
 */
class SaveDeviceDismissListener implements DialogInterface.OnDismissListener {
	SaveDeviceDismissListener(PrefsMainActivity activity) {
		this.activity = activity;
	}
	public void onDismiss(DialogInterface dialog) {
		// Cleared first, so ChangeSaveDeviceRunnable finds null and does not dismiss this dialog
		// again.
		activity.postCopyDialog = null;
		if (activity.copyState != null && activity.copyState.running) {
			activity.copyState.done = true;
		} else if (activity.copyProgress != 0) {
			AlertDialogs.showErrorDialog(activity, activity.copyProgress, null);
		} else {
			activity.selectSaveDevicePreference.setSummary(AppPreferences.getAppPreferences(activity).getString("current_savedevice_name", null));
			ListAdapter listAdapter = activity.getPreferenceScreen().getRootAdapter();// おまじない(Summaryを反映させるため)
			((BaseAdapter) listAdapter).notifyDataSetChanged();// おまじない(Summaryを反映させるため)
		}
	}
	final PrefsMainActivity activity;
}
