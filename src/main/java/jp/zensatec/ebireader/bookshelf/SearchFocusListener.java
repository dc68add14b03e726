/*
 * On any focus change of a SearchView whose query is empty, clears the activity's query string.
 * Above SDK version 14 it also collapses the search menu item. Other views and non-empty queries
 * are ignored.
 */
package jp.zensatec.ebireader.bookshelf;

import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import jp.zensatec.ebireader.net.Support;

// 検索ボタン
class SearchFocusListener implements View.OnFocusChangeListener {
	final BookshelfActivity bookshelf;
	final MenuItem searchItem;

	SearchFocusListener(final BookshelfActivity _bookshelf, final MenuItem _searchItem) {
		this.bookshelf = _bookshelf;
		this.searchItem = _searchItem;
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		if (v instanceof SearchView) {
			final SearchView sv = (SearchView) v;
			// hasFocus is not checked, so this runs both when focus is gained and when it is lost.
			if (sv.getQuery().length() == 0) {
				if (Support.getSdkVersion() > 14) {
					searchItem.collapseActionView();
				}
				bookshelf.setQueryString(null);
			}
		}
	}
}
