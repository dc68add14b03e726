package jp.zensatec.ebireader.bookviewer;

/**
 * Unchecked error while reading a page of a book: the page index and the book title.
 */
public class ReaderException extends RuntimeException {
	public final int page;
	public final String title;

	public ReaderException(int page, String title) {
		super("page " + page + " of " + title);
		this.page = page;
		this.title = title;
	}
}
