package jp.zensatec.ebireader.bookshelf;

/**
 * リフレッシュにより、ブックリストを再取得する
 */
class RefreshListener implements android.support.v4.widget.aj {
	private final BookListFragment page;

	RefreshListener(BookListFragment page) {
		this.page = page;
	}

	@Override
	public void a() {
		// Requests the list again for this page's listId.
		BookListCallbacks cb = page.activity;
		cb.requestBookList(page.args.listId, false, true);
	}
}
