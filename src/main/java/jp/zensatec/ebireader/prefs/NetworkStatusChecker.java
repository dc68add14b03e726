/*
 * Checks the server's service info in the background and shows the result as the summary of the
 * network_status preference. doInBackground runs queryStatus on a worker thread, then
 * onPostExecute passes the text to showStatus, which clears activity.networkStatusTask;
 * onCancelled clears it too, so NetStatCommitListener can start another check.
 */
package jp.zensatec.ebireader.prefs;

import android.util.Log;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.download.DownloadException;
import jp.zensatec.ebireader.download.TrunkHttpClient;

/**
 * NetworkStatusタスク
 */
class NetworkStatusChecker extends BaseAsyncTask {
	NetworkStatusChecker(PrefsMainActivity activity) {
		super();
		this.activity = activity;
	}
	/**
	 * Returns the next-maintenance text followed by the date when the service info has one, the
	 * unknown text when it is null, the maintenance text for DownloadException codes 2000 or 2001,
	 * and null for any other exception.
	 */
	protected String queryStatus(Void... params) {
		String s = null;
		TrunkHttpClient trunk = new TrunkHttpClient(activity.getApplication(), AppConfig.verboseNet);
		try {
			String date = trunk.getTrunkServiceInfo();
			if (date != null) {
				s = activity.getString(R.string.next_maintainace) + date;
			} else {
				s = activity.getString(R.string.info_unknown);
			}
		} catch (Exception e) {
			if (e instanceof DownloadException) {
				DownloadException e2 = (DownloadException) e;
				// メンテナンス中を示すエラーコード
				if (e2.errorCode == 2000
					|| e2.errorCode == 2001) {
					s = activity.getString(R.string.maintainace);
				}
			}
		}
		return s;
	}
	/**
	 * Clears networkStatusTask so another check can start. A null status shows the unknown text instead.
	 */
	protected void showStatus(String status) {
		super.onPostExecute(status);
		activity.networkStatusTask = null;
		if (AppConfig.debugLog) { Log.d(TAG, "StatusChecker=" + status); }
		if (status != null) {
			activity.findPreference("network_status").setSummary(status);
		} else {
			activity.findPreference("network_status").setSummary(R.string.info_unknown);
		}
	}
	final PrefsMainActivity activity;
	/**
	 * Forwards the raw params to queryStatus; the String it returns reaches onPostExecute.
	 */
	protected Object doInBackground(Object[] params) {
		return queryStatus((Void[])params);
	}
	protected void onCancelled() {
		super.onCancelled();
		activity.networkStatusTask = null;
	}
	protected void onPostExecute(Object result) {
		showStatus((String) result);
	}
	protected void onPreExecute() {
		super.showProgress(activity, R.string.in_connection, true);
	}
}
