/*
 * Whichever dialog button is pressed, restarts the activity's download loader for the stored items
 * with the fixed arguments 1 and false.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;

class BookshelfDialogClickListener implements DialogInterface.OnClickListener {
	final BookshelfActivity activity;
	final String[] items;

	BookshelfDialogClickListener(BookshelfActivity activity, String[] items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.restartDownloadLoader(items, 1, false);
	}
}
