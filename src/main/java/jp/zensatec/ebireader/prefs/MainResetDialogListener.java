package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.ChoiceListener;

/**
 * Do nothing if clicked "cancel" button, start the update task if clicked "ok"
 * button and no task is running yet.
 */
class MainResetDialogListener implements ChoiceListener {
	@SuppressWarnings("hiding")
	final PrefsMainActivity activity;

	/**
	 * Constructor.
	 * 
	 * @param a
	 *            The parent activity.
	 */
	MainResetDialogListener(PrefsMainActivity a) {
		activity = a;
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
			if (activity.activeTask == null) {
				activity.activeTask = new UpdateBooksCallbacks(
						activity);
				activity.activeTask.startLoading();
			} else {
				if (AppConfig.debugLog)
					Log.d(activity.logTag, "task already running");
			}
		}
	}
}
