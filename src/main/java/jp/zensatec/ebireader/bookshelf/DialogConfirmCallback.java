/*
 * Choice listener for a confirmation dialog. Only the positive button stops the download through
 * the activity; other buttons and cancelling the dialog do nothing.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;

import jp.zensatec.ebireader.dialog.ChoiceListener;

class DialogConfirmCallback implements ChoiceListener {
	final BookshelfActivity bookshelf;

	DialogConfirmCallback(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		// NOP
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) bookshelf.stopDownload();
	}
}
