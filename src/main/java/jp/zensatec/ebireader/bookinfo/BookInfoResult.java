/*
 * Carries a title's listed TitleBook volumes and the next volume.
 */
package jp.zensatec.ebireader.bookinfo;

import java.util.List;

public class BookInfoResult {
	public List books;
	public TitleBook nextBook;
}
