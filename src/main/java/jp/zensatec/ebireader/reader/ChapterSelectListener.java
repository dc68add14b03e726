package jp.zensatec.ebireader.reader;

public interface ChapterSelectListener
{
	public void onChapterSelected(String itemId, boolean selected);
}
