/*
 * The boolean result is ignored, so both outcomes finish the bookshelf activity, just as
 * ExitOnCloseCallback does.
 */
package jp.zensatec.ebireader.bookshelf;

import jp.zensatec.ebireader.dialog.BooleanCallback;

// 本棚ダイアログが閉じたらFinish();
class FinishOnCloseCallback implements BooleanCallback {
	final BookshelfActivity bookshelf;
	FinishOnCloseCallback(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	@Override
	public void onResult(final boolean result) {
		bookshelf.finish();
	}
}
