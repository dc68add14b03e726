/*
 * On the positive button, takes the shared UploadBooksManager instance, keeps it on the activity
 * and starts the upload with a ProgressListener that shows and hides the uploading dialog; other
 * buttons and cancel do nothing.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

import jp.zensatec.ebireader.dialog.ChoiceListener;
import jp.zensatec.ebireader.cloud.UploadBooksManager;

/**
 * ダイアログでOKした場合
 */
class ClientOkListener implements ChoiceListener {
	ClientOkListener(PrefsMainActivity activity) {
		this.activity = activity;
	}
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			activity.uploadManager = UploadBooksManager.getInstance();
			activity.uploadManager.start(activity, null, new ProgressListener(activity));
		}
	}
	public void onCancel(DialogInterface dialog) {
		// nothing to do!
	}
	final PrefsMainActivity activity;
}
