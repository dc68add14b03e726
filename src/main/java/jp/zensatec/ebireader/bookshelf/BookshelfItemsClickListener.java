/*
 * Holds the selected book IDs. On any dialog button it passes them to the activity's
 * restartDownloadLoader with 0 and false, without checking which button was pressed.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;

// 指定された書籍IDをダウンロードさせる
class BookshelfItemsClickListener implements DialogInterface.OnClickListener {
	final BookshelfActivity bookshelf;
	final String[] selectedIds;
	BookshelfItemsClickListener(final BookshelfActivity _bookshelf, final String[] _selectedIds) {
		this.bookshelf = _bookshelf;
		this.selectedIds = _selectedIds;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		bookshelf.restartDownloadLoader(selectedIds, 0, false);
	}
}
