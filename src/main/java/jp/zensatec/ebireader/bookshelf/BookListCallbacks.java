/*
 * Lets a screen ask for one folder's book list to be fetched again.
 */
package jp.zensatec.ebireader.bookshelf;

/**
 * ブックリストの再取得要求を受けるコールバック
 */
interface BookListCallbacks {
	void requestBookList(int folderId, boolean skipNew, boolean skipDelete);
}
