/*
 * Logs when the search view closes and returns false, leaving the close to SearchView's own
 * handling; the query string stays as it was.
 */
package jp.zensatec.ebireader.bookshelf;

import android.util.Log;
import android.widget.SearchView;

import jp.zensatec.ebireader.AppConfig;

class SearchCloseListener implements SearchView.OnCloseListener {
	final BookshelfActivity bookshelf;

	SearchCloseListener(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	@Override
	public boolean onClose() {
		if (AppConfig.debugLog) Log.d("BookshelfActivity", "SearchView#onClose");
		return false;
	}
}
