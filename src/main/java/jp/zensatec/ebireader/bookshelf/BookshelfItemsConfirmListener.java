package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;

class BookshelfItemsConfirmListener implements DialogInterface.OnClickListener {
	final BookshelfActivity bookshelf;
	final String[] selectedIds;
	BookshelfItemsConfirmListener(final BookshelfActivity _bookshelf, final String[] _selectedIds) {
		this.bookshelf = _bookshelf;
		this.selectedIds = _selectedIds;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// The selected IDs are cancelled whichever button fired this listener.
		bookshelf.cancelDownloads(selectedIds);
	}
}
