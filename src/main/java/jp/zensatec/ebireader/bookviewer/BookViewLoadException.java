/*
 * Checked exception carrying an integer error code and message from its constructor; the
 * no-argument form leaves 0 and null.
 */
package jp.zensatec.ebireader.bookviewer;

public class BookViewLoadException extends Exception {
	private int errorCode = 0;
	private String message = null;

	public BookViewLoadException() {
	}

	public BookViewLoadException(int code, String message) {
	
		errorCode = code;
		this.message = message;
	}
}
