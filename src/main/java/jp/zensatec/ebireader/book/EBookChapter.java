package jp.zensatec.ebireader.book;

/** A chapter of a book: its title and the index of its first page. */
public class EBookChapter {
	public int index;
	public String displayName;
	private String text;

	public EBookChapter(String text, int index) {
		this.text = text;
		this.index = index;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return displayName != null ? displayName : text;
	}
}
