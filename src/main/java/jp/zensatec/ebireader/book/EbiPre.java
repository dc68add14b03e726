/*
 * Opens a preview book through a native library and turns its header into Java strings. The
 * constructor calls openPre and, on a nonzero code, throws EBookException carrying that code.
 * Otherwise readHeader asks the native side for the header and decodes each nv* array as UTF-16LE
 * text. Page file names, their folder and an optional content URL are then built from bookId and
 * filePath. close releases the native state and clears filePath, so the path helpers only work
 * while the book is open.
 */
package jp.zensatec.ebireader.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * A .ebipre preview book: metadata, font sizes, first and cover image and the 'R' index. Its pages
 * come as one .ebix page file per font size, kept in the folder named after the .ebipre file.
 */
public class EbiPre {
	static {
		// The native methods below bind to this library, so it is loaded once, when the class is
		// first used.
		System.loadLibrary("ebipre3_id");
	}

	public String filePath;
	public String bookName;
	public String bookNameKana;
	public String writerName;
	public String writerNameKana;
	public String publisherName;
	public String publisherNameKana;
	public String bookInfo;
	public int totalPages;
	public String stich;
	public String bookId;
	public String volumeTitle;
	public String volume;

	private String contentUrl;
	/**
	 * No Java code in this class assigns it; readHeader only logs it in hex.
	 */
	private int peerHandle = 0;
	/**
	 * Set to 1 for verbose logging; readHeader, getImage and close check it.
	 */
	private int peerVerbose = 0;
	/**
	 * readHeader expects getHeaderInfo to have filled these nv* fields, and it decodes each into
	 * the matching public field.
	 */
	private byte[] nvBookName;
	private byte[] nvBookNameK;
	private byte[] nvWriterName;
	private byte[] nvWriterNameK;
	private byte[] nvPublisherName;
	private byte[] nvPublisherNameK;
	private byte[] nvBookInfo;
	private byte[] nvStich;
	private byte[] nvBookID;
	private byte[] nvVolumeTitle;
	private byte[] nvVolume;
	private byte[] nvContentUrl;
	private int nvTotalPages;
	private int nvTitleID;
	private int nvVolumeIndex;

	public EbiPre(Context context, String path, String key, boolean debug, boolean verbose) {
		this.filePath = path;
		if (verbose) {
			peerVerbose = 1;
		}
		// A nonzero result is the library's error code. The exception keeps it in errorCode, and
		// filePath is cleared before the throw.
		int err = openPre(path, key);
		if (err != 0) {
			if(debug) Log.e("EbiPre", "error in openPre: " + err);
			EBookException exp = new EBookException("Error opening ebipre file:" + path + " err=" + err);
			exp.errorCode = err;
			filePath = null;
			throw exp;
		}
		// The header is read only after openPre has returned 0.
		readHeader();
	}

	private native int openPre(String filePath, String userName);

	private native void closePre();

	private native void getHeaderInfo();

	private native byte[] getSubImage(int control);

	public native String[] getFontNames();

	public native String readEncodedHeader();

	public native int findPageIndex(String indexName, String fontSize, String position);

	public native String getUserIdString();

	public static native String getLibraryVersion();

	/**
	 * Must run after a successful openPre: getHeaderInfo first, then every byte array is decoded
	 * with the same charset and verbose flag.
	 */
	private void readHeader() {
		getHeaderInfo();
		boolean verbose = peerVerbose == 1;
		bookName = EBook.decodeString(nvBookName, "UTF-16LE", verbose);
		bookNameKana = EBook.decodeString(nvBookNameK, "UTF-16LE", verbose);
		writerName = EBook.decodeString(nvWriterName, "UTF-16LE", verbose);
		writerNameKana = EBook.decodeString(nvWriterNameK, "UTF-16LE", verbose);
		publisherName = EBook.decodeString(nvPublisherName, "UTF-16LE", verbose);
		publisherNameKana = EBook.decodeString(nvPublisherNameK, "UTF-16LE", verbose);
		bookInfo = EBook.decodeString(nvBookInfo, "UTF-16LE", verbose);
		stich = EBook.decodeString(nvStich, "UTF-16LE", verbose);
		bookId = EBook.decodeString(nvBookID, "UTF-16LE", verbose);
		volumeTitle = EBook.decodeString(nvVolumeTitle, "UTF-16LE", verbose);
		volume = EBook.decodeString(nvVolume, "UTF-16LE", verbose);
		contentUrl = EBook.decodeString(nvContentUrl, "UTF-16LE", verbose);
		totalPages = nvTotalPages;
		if(verbose) Log.d("EbiPre", "getHeader OK:BookName=" + bookName + " peer=0x" + Integer.toHexString(peerHandle));
	}

	/** Name of the page file for a font size, e.g. "B001_0.ebix". */
	public String getPageFileName(String fontSize) {
		return bookId + "_" + fontSize + ".ebix";
	}

	public String getFontPath(String fontSize) {
		return getPageFileName(fontSize);
	}

	/** Folder of the page files: the .ebipre path without its extension. */
	public String getBasePath() {
		// For example, "/sdcard/books/B001.ebipre" gives "/sdcard/books/B001". A path with no '.'
		// makes lastIndexOf return -1, and substring then throws.
		return filePath.substring(0, filePath.lastIndexOf('.'));
	}

	public String getPathInBook(String fileName) {
		// For example, "B001_0.ebix" becomes "/sdcard/books/B001/B001_0.ebix".
		return getBasePath() + File.separator + fileName;
	}

	/** Alternate URL of a page file, or null when the book names no content URL. */
	public String buildContentUrl(String fileName) {
		// This is plain concatenation with no separator added, so the stored URL has to end in
		// whatever the file name needs.
		return contentUrl == null ? null : contentUrl + fileName;
	}

	public Bitmap getFirstImage() {
		return getImage(0);
	}

	public Bitmap getCoverImage() {
		return getImage(1);
	}

	private Bitmap getImage(int control) {
		// Control 0 gives the first image and 1 gives the cover. If the native call returns no
		// data, the result is null.
		byte[] data = getSubImage(control);
		return data == null ? null : EBook.decodeBitmap(ByteBuffer.wrap(data), 1, null, peerVerbose == 1);
	}

	public int getTitleId() {
		return nvTitleID;
	}

	public int getVolumeIndex() {
		return nvVolumeIndex;
	}

	public void close() {
		if(peerVerbose == 1) Log.d("EbiPre", "close");
		// After this call filePath is null, so toString prints null for the path and getBasePath
		// would throw.
		closePre();
		filePath = null;
	}

	@Override
	public String toString() {
		return "EbiPre:[" + filePath + "] bookId:[" + bookId + "] bookName:[" + bookName + "] totalPages:["
				+ totalPages + "] stich:[" + stich + "] volume:[" + volumeTitle + " " + volume + "]";
	}
}
