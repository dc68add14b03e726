package jp.zensatec.ebireader.book;

/** Thrown when a book cannot be opened; errorCode is the library's code (8: the key does not fit). */
public class EBookException extends RuntimeException {
	public int errorCode;

	public EBookException(String message) {
		super(message);
	}
}
