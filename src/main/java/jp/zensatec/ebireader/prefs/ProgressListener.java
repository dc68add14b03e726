package jp.zensatec.ebireader.prefs;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.cloud.UploadCallback;

/**
 * アップロードの状態に合わせてダイアログを表示・非表示にする
 */
class ProgressListener implements UploadCallback {
	ProgressListener(PrefsMainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Start shows the uploading dialog; result and end hide it. Each call catches any exception,
	 * such as a null dialog, and prints it only with debugLog.
	 */
	public void onUploadStart() {
		try {
			activity.uploadingDialog.show();
		} catch (Exception e) {
			if (AppConfig.debugLog) { e.printStackTrace(); }
		}
	}

	public void onUploadResult(boolean result) {
		try {
			activity.uploadingDialog.hide();
		} catch (Exception e) {
			if (AppConfig.debugLog) { e.printStackTrace(); }
		}
	}

	public void onUploadEnd() {
		try {
			activity.uploadingDialog.hide();
		} catch (Exception e) {
			if (AppConfig.debugLog) { e.printStackTrace(); }
		}
	}

	final PrefsMainActivity activity;
}
