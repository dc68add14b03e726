/*
 * Checks the installed reader version against the server and tells the user when an update is
 * needed or available. onPreExecute shows progress. doInBackground fetches version info through
 * fetchVersionInfo, and onPostExecute passes it to handleVersionInfo, which compares versions. It
 * either finishes at once or shows a dialog whose UpdateDialogListener finishes later. The
 * callback gets 0 when nothing is done and 1 on an error or cancellation, and the listener reports
 * 1000 after the update link is opened.
 */
package jp.zensatec.ebireader.cloud;

import android.app.Activity;
import android.util.Log;

import id.brivavel.ebireader.R;

import java.util.Map;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.download.DownloadException;
import jp.zensatec.ebireader.download.TrunkHttpClient;
import jp.zensatec.ebireader.net.Support;

public class VersionCheckTask extends BaseAsyncTask {
	/**
	 * Package-private so that UpdateDialogListener can reach the activity and the callback.
	 */
	Activity activity = null;
	VersionCallback callback = null;
	private boolean launching;

	public VersionCheckTask(final Activity act, final VersionCallback callback,
			final boolean launching) {
		super();
		this.activity = act;
		this.callback = callback;
		this.launching = launching;
	}

	/**
	 * Returns null when the "test.skip.version.check" override is "1", when there is no network or
	 * when a DownloadException is thrown; each null leads to callback code 0.
	 */
	protected Map fetchVersionInfo(final Void... params) {
		final String check = AppConfig.getOverride("test.skip.version.check");
		if ("1".equals(check)) {
			return null;
		}
		if (!TrunkHttpClient.isNetworkConnected(this.activity)) {
			if (AppConfig.debugLog) {
				Log.d(BaseAsyncTask.TAG, "NO NETWORK skip check");
			}
			return null;
		}
		final TrunkHttpClient client = new TrunkHttpClient(this.activity,
				AppConfig.verboseNet);
		try {
			final int dkey = Support.getExtensionNumber(Support
					.getPackageVersion(this.activity));
			Map ret;
			// The product name sent to the server depends on the version extension number: 30
			// selects "androidnonapp", and every other value selects "idn-android".
			if (dkey == 30) {
				ret = client.getReaderVersion("androidnonapp",
						BookRegistry.buildAffiliateCode(this.activity));
			} else {
				ret = client.getReaderVersion("idn-android",
						BookRegistry.buildAffiliateCode(this.activity));
			}
			return ret;
		} catch (final DownloadException e) {
			if (AppConfig.debugLog) {
				Log.e(BaseAsyncTask.TAG, "error checking update", e);
			}
			return null;
		}
	}

	/**
	 * The "minimum" check comes first, so require_new_version wins over new_version_exists. For
	 * example, with installed 1.2, minimum 1.3 asks for a required update, while minimum 1.0 and
	 * latest 1.5 reports a newer version.
	 */
	protected void handleVersionInfo(final Map result) {
		super.onPostExecute(result);
		if (result == null) {
			if (this.callback != null) {
				this.callback.onFinished(0);
			}
			return;
		}
		try {
			final String reqVersion = (String) result.get("minimum");
			final String myVersion = Support
					.getPackageVersion(this.activity);
			int r = 0;
			if (BookRegistry.compareVersions(myVersion, reqVersion) < 0) {
				r = R.string.require_new_version;
			}
			else if (BookRegistry.compareVersions((String) result.get("latest"),
					myVersion) > 0) {
				r = R.string.new_version_exists;
			}
			// In debug builds, the "test.check_version" override can force the required-update
			// message.
			if (AppConfig.debugLog) {
				final String checkVer = AppConfig
						.getOverride("test.check_version");
				if (AppConfig.debugLog) {
					Log.d(BaseAsyncTask.TAG, "check_version: " + checkVer);
				}
				if (checkVer != null
						&& BookRegistry
								.compareVersions(myVersion, checkVer) < 0) {
					r = R.string.require_new_version;
				}
			}
			if (r == 0) {
				if (this.callback != null) {
					this.callback.onFinished(0);
				}
			} else {
				// The dialog takes over the callback: it is only called once the user answers.
				AlertDialogs.showConfirmDialog(this.activity,
						R.drawable.ic_action_info, R.string.version_info, r,
						new UpdateDialogListener(this, result));
			}
		} catch (final Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
			if (this.callback != null) {
				this.callback.onFinished(1);
			}
		}
	}

	@Override
	protected Object doInBackground(final Object[] params) {
		return this.fetchVersionInfo((Void[]) params);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A cancelled check reports 1, the same code as an error.
		if (this.callback != null) {
			this.callback.onFinished(1);
		}
	}

	@Override
	protected void onPostExecute(final Object result) {
		this.handleVersionInfo((Map) result);
	}

	@Override
	protected void onPreExecute() {
		// With launching false, 0 is passed instead of the launching message.
		super.showProgress(this.activity,
				(this.launching ? R.string.launching : 0), true);
	}
}
