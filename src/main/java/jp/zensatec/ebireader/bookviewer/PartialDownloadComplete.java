package jp.zensatec.ebireader.bookviewer;

import android.view.View;

import jp.zensatec.ebireader.AppConfig;

/**
 * Runs on the UI thread, shows the completion text while debugLog is set and sets downloadComplete.
 */
class PartialDownloadComplete implements Runnable {
final PartialProgressListener owner;


	PartialDownloadComplete(PartialProgressListener owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (AppConfig.debugLog) {
		owner.activity.debugMessage.setVisibility(View.VISIBLE);
		owner.activity.debugMessage.setText("=== PARTIAL DOWNLOAD COMPLETE ===");
		}
		owner.activity.downloadComplete=true;
	}
}
