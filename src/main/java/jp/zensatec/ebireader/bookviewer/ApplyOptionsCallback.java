/*
 * Dialog result callback that redraws the activity's overlay whatever boolean arrives, true or
 * false alike.
 */
package jp.zensatec.ebireader.bookviewer;

import jp.zensatec.ebireader.dialog.BooleanCallback;

class ApplyOptionsCallback implements BooleanCallback {
	final BookViewActivity activity;

	ApplyOptionsCallback(BookViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(boolean result) {
		activity.refreshOverlay();
	}
}
