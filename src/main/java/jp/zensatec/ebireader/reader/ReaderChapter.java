/*
 * A book chapter with public reader state: selection and download flags, an anchor, and a copy of
 * its position.
 */
package jp.zensatec.ebireader.reader;

import jp.zensatec.ebireader.book.EBookChapter;

public class ReaderChapter extends EBookChapter
{
	public boolean selected = false;
	public boolean downloaded = false;
	public String anchor = null;
	public int position = -1;
	public ReaderChapter(String itemId, int position)
	{
		super(itemId, position);
		this.position  = position;
	}
}
