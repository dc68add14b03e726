/*
 * Dialog click listener whose onClick does nothing, whichever button is pressed.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	final BookshelfActivity bookshelf;

	NoOpClickListener(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
	}
}
