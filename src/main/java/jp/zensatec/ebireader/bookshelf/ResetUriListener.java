/*
 * Handles the confirmation for clearing the selected book's file path. On OK it blanks that book's
 * fileURI in the books provider, then calls the fragment's deleteBooks for the book with false. If
 * the book is marked noDownload, only an info dialog is shown. Cancel and any other button do
 * nothing.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.dialog.ChoiceListener;
import jp.zensatec.ebireader.net.Support;

class ResetUriListener implements ChoiceListener {
    final BookListFragment bookList;
	
	/**
	 * constructor
	 * @param bookList 本リスト
	 */
	ResetUriListener(BookListFragment bookList) {
	    this.bookList = bookList;
	}

	/* (non-Javadoc)
	 * @see jp.zensatec.ebireader.dialog.ChoiceListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// nothing
	}

	/* (non-Javadoc)
	 * @see jp.zensatec.ebireader.dialog.ChoiceListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// [OK]が選択された
			if (bookList.selectedBook.noDownload) {
				// 非対応のメッセージを表示する
				AlertDialogs.showInfoDialog(bookList.activity, R.string.non_supported_os, null);
			} else {
				// 本のファイルパスをクリア
				Uri u = ContentUris.withAppendedId(BookContract.booksUri, bookList.selectedBook.rowId);
				ContentValues values = new ContentValues();
				values.put("fileURI", "");
				Support.updateRecord(bookList.activity, u, values);
				bookList.deleteBooks(new String[] { bookList.selectedBook.bookId }, false);
			}
		}
	}
	
}
