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
		// The selected IDs are uploaded; only the upload button is wired to this listener.
		bookshelf.startUpload(selectedIds);
	}
}
