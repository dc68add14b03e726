/*
 * Sends the log through LogSendTask with fixed arguments and tracks itself in the activity's
 * logSendTask field: set in onPreExecute, cleared after the result is handled or on cancel, so
 * SendLogConfirmListener starts no second send while one is held.
 */
package jp.zensatec.ebireader.prefs;

import jp.zensatec.ebireader.cloud.LogSendTask;

/**
 * ログをダウンロードするタスク
 */
class DownloadLogTask extends LogSendTask {

	public DownloadLogTask(PrefsMainActivity activity, String uuid) {
		super(activity, "download.txt", "Download log", uuid, "04");
		prefsActivity = activity;
	}

	protected void handlePostExecute(Integer result) {
		super.onPostExecute(result);
		prefsActivity.logSendTask = null;
	}

	protected void onCancelled() {
		super.onCancelled();
		prefsActivity.logSendTask = null;
	}

	/**
	 * The result is cast to Integer. handlePostExecute runs the superclass step, then clears
	 * logSendTask.
	 */
	protected void onPostExecute(Object result) {
		handlePostExecute((Integer) result);
	}

	protected void onPreExecute() {
		super.onPreExecute();
		prefsActivity.logSendTask = this;
	}

	private PrefsMainActivity prefsActivity;
}
