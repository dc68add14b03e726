package jp.zensatec.ebireader.bookshelf;

/**
 * リフレッシュにより、ブックリストを再取得する
 */
class RefreshListener implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
	private final BookListFragment page;

	RefreshListener(BookListFragment page) {
		this.page = page;
	}

	@Override
	public void onRefresh() {
		// Requests the list again for this page's itemId.
		BookListCallbacks cb = page.activity;
		cb.requestBookList(page.args.itemId, false, true);
	}
}
