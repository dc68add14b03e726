package jp.zensatec.ebireader.prefs;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;

/**
 * {@link PrefsMainActivity}の{@link Runnable}
 */
class ChangeSaveDeviceRunnable implements Runnable {
	ChangeSaveDeviceRunnable(PrefsMainActivity activity) {
		this.activity = activity;
	}
	public void run() {
		do {
			try {
				// updateDatabase runs only while done is false. done is checked again afterwards,
				// so a cancel in between skips saveAsCurrent and removeStale.
				if (activity.copyState.done == false) {
					StorageDevice.updateDatabase(activity, activity.copyState);
					activity.copyState.stopped = true;
					if (!activity.copyState.done) {
						activity.otherSaveDevice.saveAsCurrent();
						activity.copyState.skipped = true;
						activity.copyState.finished = true;
						StorageDevice.removeStale(activity, activity.copyState);
					}
				}
			} catch (Exception e) {
				if (AppConfig.debugLog) { e.printStackTrace(); }
				activity.copyProgress = R.string.change_savedevice_error;
			}
			break;
		} while (false);

		// Unlike the move runnable, this one always clears copyState. postCopyDialog is dismissed
		// last.
		if (activity.copyState.done || activity.copyProgress != 0) {
			activity.applyCopyState();
		}
		activity.copyState = null;
		if (activity.postCopyDialog != null) {
			activity.postCopyDialog.dismiss();
		}
	}
	final PrefsMainActivity activity;
}
