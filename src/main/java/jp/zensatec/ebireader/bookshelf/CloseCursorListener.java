/*
 * Ties a Cursor's lifetime to a dialog: the cursor given at construction is closed when the dialog
 * is dismissed, however it is dismissed. A null cursor is accepted and skipped.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;
import android.database.Cursor;

class CloseCursorListener implements DialogInterface.OnDismissListener {
	final Cursor cursor;
    final BookListFragment bookList;

	/**
	 * constructor 
	 * @param bookList 本リスト
	 * @param cursor cursor
	 */
	CloseCursorListener(BookListFragment bookList, Cursor cursor) {
	    this.bookList = bookList;        
	    this.cursor = cursor;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// カーソルのクローズ
		if (cursor != null) {
		    cursor.close();
		}
	}
}
