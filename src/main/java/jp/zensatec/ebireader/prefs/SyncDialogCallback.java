/*
 * Dialog callback that ignores the boolean answer and reports code 0 to the task's listener, if
 * one is set.
 */
package jp.zensatec.ebireader.prefs;

import jp.zensatec.ebireader.dialog.BooleanCallback;

class SyncDialogCallback implements BooleanCallback  {
	private final BookSyncTask outer;

	SyncDialogCallback(BookSyncTask syncTask) {
		outer = syncTask;
	}

	@Override
	public void onResult(boolean bool) {
	    if (outer.listener != null) {
	        outer.listener.onResult(0);
	    }
	}
}
