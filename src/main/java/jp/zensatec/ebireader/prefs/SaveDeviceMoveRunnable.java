/*
 * Copies books to the other save device on a worker, steered by copyState flags. If done stays
 * false through copyBooks, it sets paused and keeps copyState for later; if done is set or
 * copyProgress holds an error id, such as the move error set on an exception, it calls
 * applyCopyState and clears copyState. It then dismisses the progress dialog if one exists.
 */
package jp.zensatec.ebireader.prefs;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;

/**
 * {@link PrefsMainActivity}の{@link Runnable}
 */
class SaveDeviceMoveRunnable implements Runnable {
	SaveDeviceMoveRunnable(PrefsMainActivity activity) {
		this.activity = activity;
	}
	public void run() {
		do {
			try {
				// When the id.brivavel subdirectory is missing, getMarkerFile is called and failed
				// is set on copyState.
				if (activity.otherSaveDevice.getSubdirectory("id.brivavel") == null) {
					// ディレクトリがない場合は作成する
					activity.otherSaveDevice.getMarkerFile();
					activity.copyState.failed = true;
				}

				if (activity.copyState.done == false) {
					StorageDevice.copyBooks(activity, activity.copyProgressDialog, activity.copyState);
					activity.copyState.cancelled = true;

					if (!activity.copyState.done) {
						if (activity.copyProgressDialog != null) {
							activity.copyProgressDialog.setMax(100);
						}
						activity.copyState.paused = true;
						// Leaves the loop early; with done false and no error, copyState is kept.
						break;
					}
				}
			} catch (Exception e) {
				if (AppConfig.debugLog) { e.printStackTrace(); }
				activity.copyProgress = R.string.savedevice_filemoveerror;
			}
			break;
		} while (false);

		if (activity.copyState.done || activity.copyProgress != 0) {
			activity.applyCopyState();
			activity.copyState = null;
		}

		if (activity.copyProgressDialog != null) {
			activity.copyProgressDialog.dismiss();
		}
	}
	final PrefsMainActivity activity;
}
