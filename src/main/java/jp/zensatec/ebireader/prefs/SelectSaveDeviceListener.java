/*
 * Handles the save device choice dialog. Tapping a list item only records that device in
 * otherSaveDevice. The positive button scans the chosen device, or the current one if none was
 * tapped, for books. If books are found, the change-device dialog takes over. Otherwise the
 * device's folders are created and it becomes the current device, then the summary and the
 * preference screen are refreshed.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.BaseAdapter;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.dialog.ChoiceListener;

/**
 * Listener for the save device selection dialog.
 *
 */
class SelectSaveDeviceListener implements ChoiceListener {
	final PrefsMainActivity activity;
	
	SelectSaveDeviceListener(PrefsMainActivity prefsMainActivity) {
		activity = prefsMainActivity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Do nothing
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE) {
			// With no item tapped, the current device is scanned.
			if(activity.otherSaveDevice == null) {
				activity.otherSaveDevice = activity.currentSaveDevice;
			}
			activity.copyState = new CopyInfo();
			activity.copyState.scanBooks(activity, activity.otherSaveDevice.getMarkerPath());
			if (!( activity.copyState.books.isEmpty() )) {
				activity.showChangeSaveDeviceDialog();
			} else {
				try {
					activity.otherSaveDevice.getMarkerFile();			// This creates directories, if requried
					activity.otherSaveDevice.saveAsCurrent();
					SharedPreferences appPrefs = AppPreferences.getAppPreferences(activity);
					activity.selectSaveDevicePreference.setSummary(appPrefs.getString("current_savedevice_name", null));
					BaseAdapter bookshelfAdapter = (BaseAdapter)(activity.getPreferenceScreen().getRootAdapter());
					bookshelfAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					if (AppConfig.debugLog) e.printStackTrace();
					// A failure in any of the steps above shows the directory creation error.
					AlertDialogs.showErrorDialog(activity, R.string.savedevice_mkdirerror, null);
				}
			}
		} else if(which == DialogInterface.BUTTON_NEGATIVE) {
			if (activity.otherSaveDevice != null && !activity.otherSaveDevice.isSelected()) {
			}
		} else {
			// The button constants are negative, so a nonnegative which is a row index into
			// saveDevices.
			activity.otherSaveDevice = activity.saveDevices.get(which);
		}
	}
}
