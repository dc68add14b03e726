/*
 * When a dialog is dismissed, clears the activity's accountDialog reference, whichever dialog it
 * was attached to.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;

class ClearDialogOnDismissListener implements DialogInterface.OnDismissListener {
	final BookshelfActivity bookshelf;
	ClearDialogOnDismissListener(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		bookshelf.accountDialog = null;
	}
}
