/*
 * Handles the buttons of the move confirmation dialog: a negative click while a copy is still
 * running sets done on the shared copyState, which the copy runnables check to stop early; cancel
 * does nothing.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

import jp.zensatec.ebireader.dialog.ChoiceListener;

/**
 * {@link PrefsMainActivity}でMoveするかどうか確認するDialogでCancelした場合
 */
class CancelOnNegativeListener implements ChoiceListener {
	CancelOnNegativeListener(PrefsMainActivity activity) {
		this.activity = activity;
	}
	public void onCancel(DialogInterface dialog) {
		// nothing to do!
	}
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE && activity.copyState != null) {
			if (activity.copyState.running) {
				activity.copyState.done = true;
			}
		}
	}
	final PrefsMainActivity activity;
}
