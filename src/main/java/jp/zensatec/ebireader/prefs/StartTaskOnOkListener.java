/*
 * On the positive button, starts a BookSyncTask with a StartTaskCallback and last argument 0 and
 * stores it in trunkSyncTask; while that field is non-null a further press starts nothing, until
 * the callback clears it.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

import jp.zensatec.ebireader.dialog.ChoiceListener;

/**
 * OKした場合に同期タスクを開始する
 */
class StartTaskOnOkListener implements ChoiceListener {
	StartTaskOnOkListener(PrefsMainActivity activity) {
		this.activity = activity;
	}
	public void onCancel(DialogInterface dialog) {
		// nothing to do!
	}
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (activity.trunkSyncTask == null) {
				activity.trunkSyncTask = new BookSyncTask(activity, new StartTaskCallback(this), 0);
				activity.trunkSyncTask.execute();
			}
		}
	}
	final PrefsMainActivity activity;
}
