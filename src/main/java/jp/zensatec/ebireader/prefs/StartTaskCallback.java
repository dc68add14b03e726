/*
 * Sync-end callback: clears the activity's trunkSyncTask so StartTaskOnOkListener can start
 * another sync; the count is ignored.
 */
package jp.zensatec.ebireader.prefs;

/**
 * コールバック　サーバー連携後の処理
 */
class StartTaskCallback implements SyncListener {
	StartTaskCallback(StartTaskOnOkListener task) {
		this.task = task;
	}

	public void onResult(int MyShelfCountsInt) {
		// タスクの参照を外す
		task.activity.trunkSyncTask = null;
	}

	final StartTaskOnOkListener task;
}
