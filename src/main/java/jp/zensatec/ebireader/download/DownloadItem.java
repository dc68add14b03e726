/*
 * Holds a download entry's title, URL and integer status as public fields.
 */
package jp.zensatec.ebireader.download;

class DownloadItem {
	public String title;
	public String url;
	public int status;
}
