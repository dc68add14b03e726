/*
 * Applies a search only on submit by passing the query to setQueryString; typing changes nothing.
 * Both methods return false, leaving SearchView's default handling in place.
 */
package jp.zensatec.ebireader.bookshelf;

import android.widget.SearchView;

class SearchQueryListener implements SearchView.OnQueryTextListener {
	final BookshelfActivity bookshelf;

	SearchQueryListener(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}


	@Override
	public boolean onQueryTextChange(final String query) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(final String query) {
		bookshelf.setQueryString(query);
		return false;
	}

}
