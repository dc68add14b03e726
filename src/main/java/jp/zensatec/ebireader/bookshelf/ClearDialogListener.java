/*
 * Sets the fragment's bookNotFoundDialog field back to null whenever the dialog this listener is
 * attached to is dismissed.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;

class ClearDialogListener implements DialogInterface.OnDismissListener {
    final BookListFragment bookList;

	/**
	 * constructor
	 * @param bookList 本リスト
	 */
	ClearDialogListener(BookListFragment bookList) {
	    this.bookList = bookList;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		bookList.bookNotFoundDialog = null;
	}
}
