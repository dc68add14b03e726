/*
 * Download-service callback bound to one BookViewActivity, whose tag, debugMessage and
 * downloadComplete it reaches through package-private fields. Eight of its callbacks have empty
 * bodies, so errors, cancels, start and end events cause nothing here.
 */
package jp.zensatec.ebireader.bookviewer;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.download.EBIDownloadCallbackStub;

/**
 * Only partial progress and partial complete react; progress only while debugLog is set. Both hand
 * their UI update to the UI thread through runOnUiThread.
 */
class PartialProgressListener extends EBIDownloadCallbackStub {

	final BookViewActivity activity;

	PartialProgressListener(BookViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDone() {
	}

	@Override
	public void onError(int err) {
	}

	@Override
	public void onErrorDetail(int err, String detail) {
	}

	@Override
	public void onPrepareDownload(String path) {
	}

	@Override
	public void onDownloadStart(String path, int progress) {
	}

	@Override
	public void onDownloadProgress(String path, int current, int total) {
	}

	@Override
	public void onPartialProgress(String path, String url, int cur, int total) {
		if (AppConfig.debugLog) {
			android.util.Log.d(activity.tag, "notifyPartialProgress: "+cur);
			// The debugMessage view is touched only inside the posted PartialProgressUpdate, never
			// from this callback's thread.
			activity.runOnUiThread(new PartialProgressUpdate(this, url, cur));
		}
	}

	@Override
	public void onDownloadCancel() {
	}

	@Override
	public void onDownloadEnd(String path, int err) {
	}

	@Override
	public void onPartialComplete() {
		if (AppConfig.debugLog) {
			android.util.Log.d(activity.tag, "endPartial:");
		}
		// Posted whether or not debugLog is set, because downloadComplete must become true;
		// BookPreparer cleared it before requesting the header.
		activity.runOnUiThread(new PartialDownloadComplete(this));
	}

}
