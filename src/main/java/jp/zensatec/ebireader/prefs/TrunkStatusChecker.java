/*
 * Checks in the background whether the trunk service answers and shows the result as the
 * network_status preference summary. doInBackground runs queryTrunkStatus on a worker thread, and
 * onPostExecute passes the text to showTrunkStatus. The activity's trunkStatusTask is cleared when
 * the result is shown or the task is cancelled.
 */
package jp.zensatec.ebireader.prefs;

import android.util.Log;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.download.DownloadException;
import jp.zensatec.ebireader.download.TrunkHttpClient;

/**
 * TrunkStatusタスク
 */
class TrunkStatusChecker extends BaseAsyncTask {
	TrunkStatusChecker(PrefsMainActivity activity) {
		super();
		this.activity = activity;
	}
	/**
	 * Returns the in-service text when the service info has a value, the unknown text when it is
	 * null, the maintenance text for DownloadException codes 2000 or 2001, and null for any other
	 * exception, which the summary shows as unknown.
	 */
	protected String queryTrunkStatus(Void... params) {
		String s = null;
		TrunkHttpClient trunk = new TrunkHttpClient(activity.getApplication(), AppConfig.verboseNet);
		try {
			String date = trunk.getTrunkServiceInfo();
			if (date != null) {
				s = activity.getString(R.string.in_service);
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
	protected void showTrunkStatus(String status) {
		super.onPostExecute(status);
		if (AppConfig.debugLog) { Log.d(TAG, "TrunkChecker=" + status); }
		// When the network_status preference is missing, the summary is skipped. trunkStatusTask is
		// still cleared on both paths, so a new check can start.
		if (activity.findPreference("network_status") == null) {
			activity.trunkStatusTask = null;
		} else {
			if (status != null) {
				activity.findPreference("network_status").setSummary(status);
			} else {
				activity.findPreference("network_status").setSummary(R.string.info_unknown);
			}
			activity.trunkStatusTask = null;
		}
	}
	final PrefsMainActivity activity;
	protected Object doInBackground(Object[] params) {
		return queryTrunkStatus((Void[]) params);
	}
	/**
	 * A cancelled check also clears trunkStatusTask, so the next one is not blocked.
	 */
	protected void onCancelled() {
		super.onCancelled();
		activity.trunkStatusTask = null;
	}
	protected void onPostExecute(Object result) {
		showTrunkStatus((String) result);
	}
	protected void onPreExecute() {
		// Unlike NetworkStatusChecker, passes 0 as the message id to showProgress.
		super.showProgress(activity, 0, true);
	}
}
