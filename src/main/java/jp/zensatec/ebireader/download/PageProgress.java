/*
 * Holder for one progress report, posted as the object of message 1005.
 */
package jp.zensatec.ebireader.download;

class PageProgress {
	public String filePath;
	public int size;
	public int offset;
	public String bookId;
}
