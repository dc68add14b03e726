/*
 * Queries the trunk service info in the background and shows the result as the summary of the
 * "network_status" preference. onPreExecute shows a progress dialog, doInBackground calls
 * loadNetworkStatus, and onPostExecute passes the string on to showNetworkStatus. The activity's
 * deviceTask field is reset to null on completion and on cancel. NetstatDialogListener only starts
 * a new check while that field is null.
 */
package jp.zensatec.ebireader.prefs;

import android.util.Log;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.download.DownloadException;
import jp.zensatec.ebireader.download.TrunkHttpClient;

/**
 * Check the status of servers and show it in the "network_status" summary.
 */
class NetstatCheckTask extends BaseAsyncTask {
	@SuppressWarnings("hiding")
	final PrefsAccountActivity activity;

	NetstatCheckTask(PrefsAccountActivity a) {
		super();
		activity = a;
	}

	/**
	 * Obtain status of the network.
	 * 
	 * @param params
	 *            User parameters.
	 * @return A server status.
	 */
	protected String loadNetworkStatus(Void... params) {

		// Query the server status
		String status = null;
		final TrunkHttpClient client = new TrunkHttpClient(activity.getApplication(), AppConfig.verboseNet);
		try {
			final String info = client.getTrunkServiceInfo();
			// A non-null info string is appended to the next-maintenance label. A null info gives
			// the info_unknown text.
			if (info != null) {
				status = activity.getString(R.string.next_maintainace)
						+ info;
			} else {
				status = activity.getString(R.string.info_unknown);
			}
		} catch (Exception e) {
			// Only a DownloadException with code 2000 or 2001 sets a status, the maintainace text.
			// Any other exception leaves status null.
			if (e instanceof DownloadException) {
				DownloadException de = (DownloadException) e;
				if (de.errorCode == 2000 || de.errorCode == 2001) {
					status = activity.getString(R.string.maintainace);
				}
			}
		}

		return status;
	}

	/**
	 * Show network status on UI elements.
	 * 
	 * @param result
	 *            The status string.
	 */
	protected void showNetworkStatus(String result) {
		super.onPostExecute(result);
		activity.deviceTask = null;
		if (AppConfig.debugLog)
			Log.d(TAG, "StatusChecker=" + result);
		// A null result, from an unmatched exception, is shown as info_unknown.
		if (result != null) {
			activity.findPreference("network_status").setSummary(result);
		} else {
			activity.findPreference("network_status")
					.setSummary(R.string.info_unknown);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(Object[] params) {
		return loadNetworkStatus((Void[]) params);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		activity.deviceTask = null;
	}

	@Override
	protected void onPostExecute(Object result) {
		showNetworkStatus((String) result);
	}

	@Override
	protected void onPreExecute() {
		super.showProgress(activity, R.string.in_connection, true);
	}

}
