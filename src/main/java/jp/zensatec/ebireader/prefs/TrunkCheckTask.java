/*
 * Checks the trunk service in the background and writes a short status to the "network_status"
 * preference summary. Any non-null service info becomes the in_service text, and the info itself
 * is not shown. The task is tracked in the activity's accountLoadTask field, which showTrunkStatus
 * and onCancelled both reset to null. onPreExecute passes 0 as the message id to showProgress.
 */
package jp.zensatec.ebireader.prefs;

import android.util.Log;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.download.DownloadException;
import jp.zensatec.ebireader.download.TrunkHttpClient;

/**
 * Check a trunk status and set it to a "network_status" summary.
 */
class TrunkCheckTask extends BaseAsyncTask {
	@SuppressWarnings("hiding")
	final PrefsAccountActivity activity;

	TrunkCheckTask(PrefsAccountActivity a) {
		super();
		activity = a;
	}

	/**
	 * Obtain trunk status.
	 * 
	 * @param params
	 *            Custom parameters (should be none).
	 * @return A status string.
	 */
	protected String loadTrunkStatus(Void... params) {

		// Query the server status
		String status = null;
		final TrunkHttpClient client = new TrunkHttpClient(activity.getApplication(), AppConfig.verboseNet);
		try {
			final String info = client.getTrunkServiceInfo();
			// A null info gives info_unknown here. An exception gives info_unknown only later,
			// through the null check in showTrunkStatus.
			if (info != null) {
				status = activity.getString(R.string.in_service);
			} else {
				status = activity.getString(R.string.info_unknown);
			}
		} catch (Exception e) {
			if (e instanceof DownloadException) {
				DownloadException de = (DownloadException) e;
				// Only a DownloadException with code 2000 or 2001 maps to the maintainace text.
				// Any other exception returns null.
				if (de.errorCode == 2000 || de.errorCode == 2001) {
					status = activity.getString(R.string.maintainace);
				}
			}
		}

		return status;
	}

	/**
	 * Display loaded trunk status on UI object.
	 * 
	 * @param result
	 *            A status string.
	 */
	protected void showTrunkStatus(String result) {
		super.onPostExecute(result);
		if (AppConfig.debugLog)
			Log.d(TAG, "TrunkChecker=" + result);
		if (result != null) {
			activity.findPreference("network_status").setSummary(result);
		} else {
			activity.findPreference("network_status")
					.setSummary(R.string.info_unknown);
		}
		// The field is cleared after the summary is updated, so the activity can start a new
		// check.
		activity.accountLoadTask = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(Object[] params) {
		return loadTrunkStatus((Void[]) params);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		activity.accountLoadTask = null;
	}

	@Override
	protected void onPostExecute(Object result) {
		showTrunkStatus((String) result);
	}

	@Override
	protected void onPreExecute() {
		super.showProgress(activity, 0, true);
	}

}
