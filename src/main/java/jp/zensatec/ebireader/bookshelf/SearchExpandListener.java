/*
 * Handles the search item's action view. Collapsing clears the activity's query with
 * setQueryString(null), while expanding only logs. Both return true, which lets the menu item go
 * ahead with the expand or collapse.
 */
package jp.zensatec.ebireader.bookshelf;

import android.util.Log;
import android.view.MenuItem;

import jp.zensatec.ebireader.AppConfig;

class SearchExpandListener implements MenuItem.OnActionExpandListener {
	final BookshelfActivity bookshelf;

	SearchExpandListener(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	@Override
	public boolean onMenuItemActionCollapse(final MenuItem item) {
		if (AppConfig.debugLog) Log.d("BookshelfActivity", "onMenuItemActionCollapse");
		bookshelf.setQueryString(null);
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(final MenuItem item) {
		if (AppConfig.debugLog) Log.d("BookshelfActivity", "onMenuItemActionExpand");
		return true;
	}
}
