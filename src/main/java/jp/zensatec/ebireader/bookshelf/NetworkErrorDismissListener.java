/*
 * Resets the activity's folderReady flag to false whatever the alert reports, reaching the
 * activity through the handler's own bookshelf field.
 */
package jp.zensatec.ebireader.bookshelf;

import jp.zensatec.ebireader.dialog.BooleanCallback;

class NetworkErrorDismissListener implements BooleanCallback {
	final NetworkErrorHandler bookshelf;

	NetworkErrorDismissListener(final NetworkErrorHandler _bookshelf) {
		this.bookshelf = _bookshelf;
	}
	
	@Override
	public void onResult(final boolean result) {	
		bookshelf.bookshelf.folderReady = false;
	}

}
