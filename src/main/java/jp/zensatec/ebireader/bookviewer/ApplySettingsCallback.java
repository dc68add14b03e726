/*
 * Dialog result callback that ignores the boolean result and always asks the activity to refresh
 * its overlay.
 */
package jp.zensatec.ebireader.bookviewer;

import jp.zensatec.ebireader.dialog.BooleanCallback;

class ApplySettingsCallback implements BooleanCallback {
final BookViewActivity activity;


	ApplySettingsCallback(BookViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(boolean result) {
		activity.refreshOverlay();
	}
}
