/*
 * Holds the name and status of a book being downloaded, with the loader that made it.
 */
package jp.zensatec.ebireader.bookshelf;

public class DownloadStatusInfo {
	final DownloadStatusLoader owner;
	
	public DownloadStatusInfo(DownloadStatusLoader owner) {
		this.owner = owner;
	}
	
	String bookName;
	int downloadStatus;
}
