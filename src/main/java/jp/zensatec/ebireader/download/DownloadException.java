/*
 * An exception carrying a numeric error code with its readable message.
 */
package jp.zensatec.ebireader.download;

public class DownloadException extends Exception {

	public int errorCode;
	
	DownloadException(int errorCode, String readableMessage) {
		super(readableMessage);
		this.errorCode = errorCode;
	}

}
