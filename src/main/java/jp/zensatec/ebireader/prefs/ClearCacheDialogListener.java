/*
 * Handles the answer to the clear-cache confirmation dialog. Only the positive button does
 * anything: it starts a new ClearThumbnailCacheTask for the owning activity. Cancel and any other
 * button are ignored.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.ChoiceListener;

class ClearCacheDialogListener implements ChoiceListener {
	final PrefsBookshelfActivity activity;

	/**
	 * Constructor.
	 * 
	 * @param o
	 *            The owner.
	 */
	ClearCacheDialogListener(PrefsBookshelfActivity o) {
		activity = o;
	}

	/**
	 * Do nothing.
	 * 
	 * @param dialog
	 *            The dialog.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (AppConfig.debugLog)
				Log.d(activity.logTag, "clearCacheClick: START");
			// The owner supplies the log tag for the debug message and is handed to the task,
			// which runs with no parameters.
			new ClearThumbnailCacheTask(activity)
					.execute(new Void[0]);
		}
	}
}
