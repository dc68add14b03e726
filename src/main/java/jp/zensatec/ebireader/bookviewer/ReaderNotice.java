package jp.zensatec.ebireader.bookviewer;

/**
 * A page of a book could not be shown: the page index and the book title.
 */
public class ReaderNotice extends Exception {
	public final int page;
	public final String title;

	public ReaderNotice(int page, String title) {
		super("page " + page + " of " + title);
		this.page = page;
		this.title = title;
	}
}
