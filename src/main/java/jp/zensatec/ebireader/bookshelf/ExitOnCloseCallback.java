/*
 * Closes the bookshelf activity when the dialog reports its result, whether that result is true or
 * false.
 */
package jp.zensatec.ebireader.bookshelf;

import jp.zensatec.ebireader.dialog.BooleanCallback;

class ExitOnCloseCallback implements BooleanCallback {
	final BookshelfActivity bookshelf;
	ExitOnCloseCallback(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	@Override
	public void onResult(final boolean result) {
		bookshelf.finish();
	}
}
