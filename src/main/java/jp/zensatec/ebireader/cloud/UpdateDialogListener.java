/*
 * Handles the update prompt shown by VersionCheckTask and reports the outcome through the task's
 * callback. The positive button opens the update URL, with an affiliate code appended when there
 * is one, and reports 1000. Any other button, or a cancel, reports 0.
 */
package jp.zensatec.ebireader.cloud;

import android.content.DialogInterface;
import android.util.Log;

import java.util.Map;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.dialog.ChoiceListener;
import jp.zensatec.ebireader.net.UrlManager;

class UpdateDialogListener implements ChoiceListener {
	final VersionCheckTask task;
	/**
	 * Server response from the version check; only "update_url" is read here.
	 */
	final Map updateInfo;

	UpdateDialogListener(final VersionCheckTask task, final Map updateInfo) {
		this.task = task;
		this.updateInfo = updateInfo;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		if (this.task.callback != null) {
			this.task.callback.onFinished(0);
		}
	}

	@Override
	public void onClick(final DialogInterface dialog, final int choice) {
		// -1 is the value of DialogInterface.BUTTON_POSITIVE.
		if (choice == -1) {
			String updateUrl;
			// The test URL override only takes effect in debug builds.
			if (AppConfig.debugLog
					&& AppConfig.getOverride("test.update_url") != null) {
				updateUrl = AppConfig.getOverride("test.update_url");
			} else {
				updateUrl = (String) this.updateInfo.get("update_url");
			}
			final String aff = BookRegistry
					.buildAffiliateCode(this.task.activity);
			if (aff != null && aff.length() > 0) {
				// This assumes the URL has no query yet, for example ".../app" with code "x"
				// becomes ".../app?affil=x".
				updateUrl = updateUrl + "?affil=" + aff;
			}
			try {
				UrlManager.getInstance().confirmExternalLink(this.task.activity, updateUrl);
			} catch (final Exception e) {
				if (AppConfig.debugLog) {
					Log.e(BaseAsyncTask.TAG, "error launch market", e);
				}
			}
			// 1000 is reported even when opening the link threw an exception.
			if (this.task.callback != null) {
				this.task.callback.onFinished(1000);
			}
		} else if (this.task.callback != null) {
			this.task.callback.onFinished(0);
		}
	}
}
