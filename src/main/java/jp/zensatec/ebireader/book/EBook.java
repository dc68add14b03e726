/*
 * Wraps a native e-book library. The constructor records the option flags and builds two byte
 * parameters, then open() passes the file, or an asset file descriptor, to native code.
 * readHeader() turns the private nv fields, which are read only after the native header call, into
 * public strings and page counts. A page is rendered by taking an encoded buffer from native code,
 * or in partial mode by reading a record from a companion .page file, and decoding it to a Bitmap
 * from raw ARGB pixels or a BMP stream. close() releases the native book and the open files and
 * nulls filePath, which finalize() and reopen() test and restore.
 */
package jp.zensatec.ebireader.book;

import lib.shared.util.io.BufferInputStream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Build;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.zensatec.ebireader.BookRegistry;

/**
 * Holds one open book. Every native method declared below needs the library loaded in the static
 * block.
 */
public class EBook {
	static {
		ByteBuffer.allocate(0);
		// Runs once, when the class is first initialised, before any native method can be called.
		System.loadLibrary("ebook3_id");
	}

	public String filePath;
	public int format = Format.UNKNOWN;
	public String fileFormat;
	public String bodyFormat;
	public String bodyFormatVersion;
	public String bookName;
	public String bookNameK;
	public String seriesName;
	public String seriesNameK;
	public String writerName;
	public String writerNameK;
	public String publisherName;
	public String publisherNameK;
	public String bookClassId;
	public String bookDate;
	public String language;
	public String isbn;
	public String redistId;
	public String bookId;
	public String stitch;
	public String bookInfo;
	public String volumeTitle;
	public String volume;
	/**
	 * Each row is filled by getPageOffset() at open time. Partial mode reads columns 0 to 2 as the
	 * byte offset, the byte length and the jump-record bytes, and getPageSize() returns columns 3
	 * and 4.
	 */
	public int[][] pageTable;
	/**
	 * Set by readHeader() from nvPageCount, or from totalPageUi when nvPageCount is 0. Every
	 * page-range check uses it.
	 */
	public int totalPage = 0;
	public int nvCheckDecode;
	public int totalPageUi;

	/**
	 * Index in nvChapters of the chapter whose text is the fixed marker in open(). It stays -1
	 * when no chapter matches.
	 */
	private int hiddenChapter = -1;
	private EBookChapter[] nvChapters = null;
	/**
	 * Allocated only in partial mode with a positive page count. Each row is filled when
	 * getPageImage() loads that page.
	 */
	private EBookJump[][] jumpTable;
	private int[] ebIndex = null;
	private int nvPageCount;
	private byte[] nvVolumeTitle;
	private AssetFileDescriptor assetFd;
	/**
	 * No Java code in this class assigns this or peerBufHandle. They are only written to the
	 * open() log.
	 */
	private int peerHandle = 0;
	private int peerBufHandle = 0;
	private int peerVerbose = 0;
	private int peerProfile = 0;
	/**
	 * Replaced by a larger value when flags bit 2 is set.
	 */
	private int peerBitmapBufLen = 9830400;
	private int flags;
	private boolean debug;
	private RandomAccessFile partFile;
	private int nvVolumeIndex;
	private byte[] nvVolume;
	private int nvResolution;
	private int nvTitleID;
	private byte[] nvStich;
	private byte[] nvTotalPage;
	private byte[] nvBookID;
	private byte[] nvRedistID;
	private byte[] nvISBN;
	private byte[] nvLanguage;
	private String totalPageText;
	private int nvBodyBlkOffset;
	private byte[] nvBookDate;
	private byte[] nvBookClassID;
	private byte[] nvPublisherNameK;
	private byte[] nvPublisherName;
	private byte[] nvWriterNameK;
	private byte[] nvWriterName;
	private byte[] nvSeriesNameK;
	private byte[] nvSeriesName;
	private byte[] nvBookName;
	private byte[] nvBookNameK;
	private byte[] nvFileFormat;
	private byte[] nvBodyFormatVersion;
	private byte[] nvBodyFormat;
	private byte[] sLibVer;
	private byte[] sParm;
	private int nvAddImgCount;
	private int nvBodySize;
	private byte[] nvBlockValidFlag;
	private byte[] nvBookInfo;

	/**
	 * Values assigned to format by readHeader(), chosen by the prefix of fileFormat.
	 */
	public final static class Format {
		public static final int UNKNOWN = 0;
		public static final int EBIJ = 1;
		public static final int HVQ = 2;
	}
	
	/**
	 * Flags bit 1 selects partial mode (see isPartial) and bit 2 selects image mode 1. initKeys()
	 * runs before open(), so sLibVer and sParm are set before the first native call.
	 */
	public EBook(Context con, String path, String user, int flags, boolean debug, boolean verbose, String key) {
		this.filePath = path;
		this.debug = debug;
		this.flags = flags;
		if ((flags & 2) != 0) {
			this.imageMode = 1;
			this.peerBitmapBufLen = 13926400;
		}
		if (verbose) {
			peerVerbose = 1;
		}
		if (verbose) {
			peerProfile = 1;
		}
		initKeys(key);
		open(con, user);
	}

	/**
	 * Same as the full constructor with no flag bits set, so the book is neither partial nor in
	 * image mode 1.
	 */
	public EBook(Context con, String path, String user, boolean debug, boolean verbose, String key) {
		this(con, path, user, 0, debug, verbose, key);
	}

	/**
	 * Opens no file. filePath stays null, so finalize() never calls close() on this instance.
	 */
	public EBook(boolean verbose) {
		peerVerbose = verbose ? 1 : 0;
	}

	private native int openBook(String filePath, String userName);

	private native void closeBook();

	private native int start(String filePath);

	private native byte[] getAddImage(int index);

	private synchronized native ByteBuffer getImage(int pageIndex, int mode);

	private synchronized native ByteBuffer decodeImage(int pageIndex, int mode, byte[] buf);

	public native EBookJump[] getJump(int option);

	private native byte[] getSubImage(int control);

	public native int getPageElement(int index);

	public native int[] getPageToBookmark(int pageIndex);

	private native int[][] getPageOffset();

	private native void getHeaderInfo();

	private native int[] getEBIndex();

	public native void closeBodyFile();

	public native int getAddFormat(int imageIndex);

	public native EBookJump[] getSubJump(int control);

	public native EBookJump[] getAddJump(int subPageId);

	public native boolean checkDecodeImage();

	public native boolean checkBodyBlock();

	public native String getUserIdString();

	public native byte[] decodeBuffer(byte[] src, byte[] decKey, int decKeyLen);

	public native boolean isDecodable(String extension);

	public native byte[] decodePageBuffer(byte[] image, int length);

	public native byte[] getBodyBlock(int offset, int length);

	public native int openBodyFile();

	public static native String getLibraryVersion();

	/**
	 * Consumes 16 signature bytes, then reads the int at absolute index 0x64 in the buffer's
	 * current byte order, whatever the starting position. It returns 0 when fewer than 0x80 bytes
	 * remain, -1 for an unrecognised signature, and otherwise that int.
	 */
	public static int parseHeaderOffset(ByteBuffer buf, boolean debug) {
		int ofs = 0;
		try {
			if (buf.remaining() >= 0x80) {
				byte[] tmp = new byte[0x10];
				buf.get(tmp);
				String sig = new String(tmp, "ISO-8859-1");
				if(debug) Log.d("EBook", "sig: " + sig);
				if (sig.startsWith("HVQBOOK4") || sig.startsWith("HVQBOOK5")) {
					ofs = buf.getInt(0x64);
					if(debug) Log.d("EBook", "ofs: " + ofs);
				}
				else {
					ofs = -1;
				}
			}
		} catch (UnsupportedEncodingException e) {
			if(debug) e.printStackTrace();
		}
		return ofs;
	}

	/**
	 * The check ignores case, so "ZBF" and "Book" are accepted. A null extension returns false.
	 */
	public static boolean isSupportedExtension(String extension) {
		return (extension != null && (extension.equalsIgnoreCase("zbf")
				|| extension.equalsIgnoreCase("lvf") || extension.equalsIgnoreCase("book")));
	}
	
	/**
	 * Needs 8 bytes. The tag compare stops at the first mismatching byte, leaving the position
	 * just past it. On a match, the length is read from the absolute index offset+4 and the
	 * position stays after the tag, not after the length.
	 */
	public static int readPageInfoLength(ByteBuffer buf, boolean debug) {
		int ret = -1;
		int offset = buf.position();
		if(buf.remaining() >= 8) {
			if(buf.get() == 'P' &&
					buf.get() == 'A' &&
					buf.get() == 'G' &&
					buf.get() == 'E') {
				ret = buf.getInt(offset + 4);
				if(debug) Log.d("EBook", "pageInfoLen: " + ret);
			}
		}
		return ret;
	}
	
	/**
	 * Needs 36 bytes after the tag's start. The short at offset+18 is only logged. The returned
	 * length is the int at absolute index offset+32, and -1 means the tag did not match.
	 */
	public static int readChapterLength(ByteBuffer buf, boolean debug) {
		int ret = -1;
		int offset = buf.position();
		if(buf.remaining() >= 36) {
			if(buf.get() == 'C' &&
					buf.get() == 'H' &&
					buf.get() == 'P' &&
					buf.get() == 'T') {
				short totChap = buf.getShort(offset + 18);
				if(debug) Log.d("EBook", "totChap: " + totChap);
				ret = buf.getInt(offset + 32);
				if(debug) Log.d("EBook", "chptLen: " + ret);
			}
		}
		return ret;
	}

	/**
	 * Anything not starting with the BMP magic "BM" is taken as an 8-byte header of width and
	 * height ints followed by pixels. Scaling uses integer division, so a 1000x1500 page with
	 * sampleSize 2 becomes 500x750. Any sampleSize of 1 or less leaves the size unchanged.
	 */
	static Bitmap decodeBitmap(ByteBuffer buf, int sampleSize, Config req, boolean debug) {
		Bitmap retval = null;
		byte b0 = buf.get(0);
		byte b1 = buf.get(1);
		if (b0 != 'B' || b1 != 'M') {
			// raw pixel data: width and height followed by ARGB pixels
			buf.order(null);
			int width = buf.getInt(0);
			int height = buf.getInt(4);
			if(debug) Log.v("EBook", "decodeBitmap: pixel data=" + width + " x " + height);
			// copyPixelsFromBuffer reads from the current position, so this skips the two header
			// ints.
			buf.position(8);
			retval = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			retval.copyPixelsFromBuffer(buf);
			if(debug) Log.v("EBook", "decodeBitmap: samplesize=" + sampleSize);
			if (sampleSize > 1) {
				retval = Bitmap.createScaledBitmap(retval, width / sampleSize, height / sampleSize, true);
			}
		} else {
			// Byte 28 of a BMP file header is the bits-per-pixel field. An 8-bit image with no
			// requested config is decoded as RGB_565.
			int bitmapBitCount = buf.get(28);
			if (req == null && bitmapBitCount == 8) {
				req = Config.RGB_565;
			}
			// Options is created only when a sample size or config must be set. A null Options
			// makes BitmapFactory use its defaults.
			Options opt = null;
			if (sampleSize > 1) {
				opt = new Options();
				opt.inSampleSize = sampleSize;
			}
			if (req != null) {
				if (opt == null) {
					opt = new Options();
				}
				opt.inPreferredConfig = req;
			}
			InputStream is = null;
			try {
				is = new BufferInputStream(buf);
				retval = BitmapFactory.decodeStream(is, null, opt);
			} finally {
				BookRegistry.closeQuietly(is);
			}
		}
		return retval;
	}

	/**
	 * Cuts the text at the first NUL character. For example, "AB\0C" gives "AB", a NUL at position
	 * 0 gives null, and text with no NUL is returned whole. An unknown charset or any other
	 * exception also gives null, as does a null array.
	 */
	static String decodeString(byte[] arr, String charset, boolean debug) {
		String retval = null;
		if (arr != null) {
			try {
				String ret = new String(arr, charset);
				int nullPos = ret.indexOf(0);
				if(nullPos > 0) {
					ret = ret.substring(0, nullPos);
					retval = ret;
				}
				else if(nullPos == 0){
					retval = null;
				}
				else {
					retval = ret;
				}
			} catch (Exception e) {
				if(debug) e.printStackTrace();
				retval = null;
			}
		}
		return retval;
	}

	/**
	 * Passed as the mode argument to getImage() and decodeImage(). It is 1 only when flags bit 2
	 * was set.
	 */
	private int imageMode = 0;

	private void initKeys(String libVer) {
		// Pattern fields in order: seconds, month, hour, day, minute, four-digit year, all taken
		// from the current time.
		SimpleDateFormat format = new SimpleDateFormat("ssMMHHddmmyyyy", Locale.US);
		String paramStr = "ebij" + format.format(Calendar.getInstance().getTime()) + "Cate";
		// getBytes() with no argument uses the platform default charset.
		this.sLibVer = libVer.getBytes();
		this.sParm = paramStr.getBytes();
	}

	private void open(Context context, String user) {
		// Paths under "/assets/" are opened through AssetManager. The descriptor, start offset and
		// length of the packed asset go to native code, and the descriptor stays open in assetFd
		// until close().
		if (filePath.startsWith("/assets/")) {
			AssetManager mgr = context.getAssets();
			String path = filePath.substring("/assets/".length());
			if(debug) Log.d("EBook", "open assets: [" + path + "]");
			try {
				assetFd = mgr.openFd(path);
				setAsset(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
			} catch (IOException e) {
				// rethrow() throws the IOException itself, unchecked. The throw keyword here only
				// tells the compiler that this path ends.
				throw rethrow(e);
			}
		} else {
			setAsset(null, 0, 0);
		}
		int err = openBook(filePath, user);
		if (err != 0) {
			if(debug) Log.e("EBook", "error in openBook: " + err);
			EBookException exp = new EBookException("Error opening ebi file:" + filePath + " err=" + err);
			exp.errorCode = err;
			// Nulling filePath before throwing marks the object as not open, so a later finalize()
			// does not call close().
			filePath = null;
			throw exp;
		}
		readHeader();
		if(peerVerbose == 1) Log.d("EBook", "open ok: peer=0x" + Integer.toHexString(peerHandle)
				+ ", peerHandle=0x" + Integer.toHexString(peerBufHandle));
		pageTable = getPageOffset();
		if(peerVerbose == 1) Log.d("EBook", "pageOffset: " + pageTable.length);
		// If several chapters carry the marker text, the last one's index wins.
		if (nvChapters != null) {
			int index = 0;
			for (EBookChapter chapter : nvChapters) {
				if ("非表示".equals(chapter.getText())) {
					hiddenChapter = index;
				}
				index++;
			}
			if(peerVerbose == 1) Log.d("EBook", "hideChapter: " + hiddenChapter);
		}
	}

	private native void setAsset(FileDescriptor fileDescriptor, long startOffset, long length);

	private void readHeader() {
		// The nv fields read below are never assigned by Java code in this class. They are read
		// only after this native call.
		getHeaderInfo();
		fileFormat = decodeString(nvFileFormat, "UTF-8", peerVerbose == 1 ? true : false);
		bookName = decodeString(nvBookName, "UTF-16LE", peerVerbose == 1 ? true : false);
		bookNameK = decodeString(nvBookNameK, "UTF-16LE", peerVerbose == 1 ? true : false);
		seriesName = decodeString(nvSeriesName, "UTF-16LE", peerVerbose == 1 ? true : false);
		seriesNameK = decodeString(nvSeriesNameK, "UTF-16LE", peerVerbose == 1 ? true : false);
		writerName = decodeString(nvWriterName, "UTF-16LE", peerVerbose == 1 ? true : false);
		writerNameK = decodeString(nvWriterNameK, "UTF-16LE", peerVerbose == 1 ? true : false);
		publisherName = decodeString(nvPublisherName, "UTF-16LE", peerVerbose == 1 ? true : false);
		publisherNameK = decodeString(nvPublisherNameK, "UTF-16LE", peerVerbose == 1 ? true : false);
		bookClassId = decodeString(nvBookClassID, "UTF-16LE", peerVerbose == 1 ? true : false);
		bookDate = decodeString(nvBookDate, "UTF-16LE", peerVerbose == 1 ? true : false);
		language = decodeString(nvLanguage, "UTF-16LE", peerVerbose == 1 ? true : false);
		isbn = decodeString(nvISBN, "UTF-16LE", peerVerbose == 1 ? true : false);
		redistId = decodeString(nvRedistID, "UTF-16LE", peerVerbose == 1 ? true : false);
		bookId = decodeString(nvBookID, "UTF-16LE", peerVerbose == 1 ? true : false);
		totalPageText = decodeString(nvTotalPage, "UTF-16LE", peerVerbose == 1 ? true : false);
		stitch = decodeString(nvStich, "UTF-16LE", peerVerbose == 1 ? true : false);
		bookInfo = decodeString(nvBookInfo, "UTF-16LE", peerVerbose == 1 ? true : false);
		// Only two prefixes set format. The body-format, volume and volume-title strings are
		// decoded only for the HVQBOOK4 case and stay null otherwise.
		if (fileFormat.startsWith("EBIJA2.00")) {
			format = Format.EBIJ;
		} else
		if (fileFormat.startsWith("HVQBOOK4")) {
			format = Format.HVQ;
			bodyFormat = decodeString(nvBodyFormat, "UTF-8", peerVerbose == 1 ? true : false);
			bodyFormatVersion = decodeString(nvBodyFormatVersion, "UTF-8", peerVerbose == 1 ? true : false);
			volumeTitle = decodeString(nvVolumeTitle, "UTF-16LE", peerVerbose == 1 ? true : false);
			volume = decodeString(nvVolume, "UTF-16LE", peerVerbose == 1 ? true : false);
		}
		// A non-numeric page text leaves totalPageUi at its previous value (0 on first open),
		// because the exception is swallowed.
		try {
			if(totalPageText != null) {
				totalPageUi = Integer.parseInt(totalPageText);
			}
		} catch (NumberFormatException ex) {
		}
		// Example: with nvPageCount 0 and page text "120", totalPage becomes 120. A non-zero
		// nvPageCount always takes precedence.
		totalPage = nvPageCount;
		if (totalPage == 0) {
			totalPage = totalPageUi;
		}
		if(peerVerbose == 1) Log.d("EBook", "getHeader totalPage=" + totalPage);
		ebIndex = getEBIndex();
		if(peerVerbose == 1 && ebIndex != null) Log.d("EBook", "getHeader getEBIndex=" + ebIndex.length);
		if (totalPage > 0) {
			if (isPartial()) {
				jumpTable = new EBookJump[totalPage][];
			}
		}
		if(peerVerbose == 1) Log.d("EBook", "getHeader OK:BookName=" + bookName);
	}

	/**
	 * Indexes past the end clamp to the last entry, so ebIndex {0,5,9} with index 7 gives 9. A
	 * null table or a negative index gives 0. An empty table makes the clamp index -1, and the
	 * caught exception turns that into -1.
	 */
	public int getIndexOffset(int index) {
		int xxx = 0;
		try {
			if (ebIndex != null && index >= 0) {
				if (index >= ebIndex.length) {
					xxx = ebIndex[ebIndex.length - 1];
				} else {
					xxx = ebIndex[index];
				}
			}
		} catch (Exception ex) {
			if(debug) ex.printStackTrace();
			xxx = -1;
		}
		return xxx;
	}

	@SuppressLint("NewApi")
	public Bitmap getPageImage(int pageIndex, int zoom) {
		Bitmap bmp = null;
		if (pageIndex >= 0 && pageIndex < totalPage) {
			long start = System.currentTimeMillis();
			if(debug) Log.d("EBook", "getPageImage: " + pageIndex + " " + imageMode);
			ByteBuffer b = null;
			try {
				if (isPartial()) {
					if (pageTable == null || pageIndex >= pageTable.length || pageTable[pageIndex] == null
							|| pageTable[pageIndex].length < 3) {
						throw new IOException("no page record: " + pageIndex);
					}
					int off = pageTable[pageIndex][0];
					int len = pageTable[pageIndex][1];
					int jumpLen = pageTable[pageIndex][2];
					if(debug) Log.d("EBook", "getPageImage: partial image page=" + pageIndex + " off=" + off + " len=" + len + " jump=" + jumpLen);
					// The .page file is opened on first use and kept until close(). Every ".part"
					// in the path is replaced.
					if (partFile == null) {
						String src = filePath;
						String dest = src.replace(".part", ".page");
						partFile = new RandomAccessFile(dest, "r");
					}
					// The check is written as off > length - len, so off + len is never computed
					// in int. With a 1000-byte file, off 900 and len 200, it compares 900 > 800
					// and rejects the record.
					if (off < 0 || len < 0 || jumpLen < 0 || jumpLen > len
							|| (long) off > partFile.length() - len) {
						throw new IOException("invalid page record: page=" + pageIndex + " off=" + off + " len=" + len + " jump=" + jumpLen);
					}
					byte[] arr = new byte[len];
					partFile.seek(off);
					partFile.read(arr);
					if (jumpLen > 0) {
						// jump records: 10 bytes each, five little-endian 16-bit values
						int cnt = jumpLen / 10;
						jumpTable[pageIndex] = new EBookJump[cnt];
						for (int i = 0; i < cnt; i++) {
							// Each field is low byte first, so the bytes 0x34,0x12 give 0x1234,
							// which is 4660.
							int jx = ((arr[(i * 10) + 1] & 255) << 8) | (arr[(i * 10) + 0] & 255);
							int jy = ((arr[(i * 10) + 3] & 255) << 8) | (arr[(i * 10) + 2] & 255);
							int jz = ((arr[(i * 10) + 5] & 255) << 8) | (arr[(i * 10) + 4] & 255);
							int jh = ((arr[(i * 10) + 7] & 255) << 8) | (arr[(i * 10) + 6] & 255);
							int jw = ((arr[(i * 10) + 9] & 255) << 8) | (arr[(i * 10) + 8] & 255);
							EBookJump jump = new EBookJump(jx, jy, jz, jh, jw);
							jumpTable[pageIndex][i] = jump;
							if(debug) Log.d("EBook", "getPageImage: jump " + jx + " " + jy + " " + jz + " " + jh + " " + jw);
						}
					}
					if (peerVerbose == 1)
						Log.v("EBook", "getPageImage: read took " + (System.currentTimeMillis() - start) + " ms");
					start = System.currentTimeMillis();
					// The whole record, including its leading jump bytes, goes to native decoding.
					b = decodeImage(pageIndex, imageMode, arr);
				} else {
					b = getImage(pageIndex, imageMode);
				}
			} catch (IOException e) {
				if(debug) e.printStackTrace();
				b = null;
			}
			if (b == null) {
				if (peerVerbose == 1)
					Log.e("EBook", "getPageImage: error getting bitmap from native");
			} else {
				if (peerVerbose == 1)
					Log.v("EBook", "getPageImage: getImage took " + (System.currentTimeMillis() - start) + " ms direct=" + b.isDirect() + " limit=" + +b.limit());
				start = System.currentTimeMillis();
				try {
					try {
						bmp = decodeBitmap(b, zoom, null, peerVerbose == 1 ? true : false);
						if (peerVerbose == 1) {
							Log.v("EBook", "getPageImage: decodeStream took " + (System.currentTimeMillis() - start) + " ms");
							if (bmp != null) {
								Log.v("EBook", "returning BMP: " + bmp.getWidth() + "x" + bmp.getHeight() + " Density=" + bmp.getDensity() + " " + bmp.getConfig());
								if(Build.VERSION.SDK_INT > 11) {
									Log.v("EBook", "getPageImage: bmp size " + bmp.getByteCount());
								}
							}
						}
					} catch (OutOfMemoryError e) {
						if (peerVerbose == 1) Log.d("EBook", ">>> SHORT IN MEMORY <<<");
						throw e;
					}
				} finally {
					// no bitmap yet: try again at half the resolution
					if (bmp == null) {
						try {
							start = System.currentTimeMillis();
							bmp = decodeBitmap(b, zoom * 2, null, peerVerbose == 1 ? true : false);
							if (peerVerbose == 1) {
								Log.v("EBook", "getPageImage: decodeStream sample2 took " + (System.currentTimeMillis() - start) + " ms");
								if (bmp != null) {
									Log.v("EBook", "returning BMP: " + bmp.getWidth() + "x" + bmp.getHeight() + " Density=" + bmp.getDensity() + " " + bmp.getConfig());
									if(Build.VERSION.SDK_INT > 11) {
										Log.v("EBook", "getPageImage: bmp size " + bmp.getByteCount());
									}
								}
							}
						} catch (OutOfMemoryError e) {
							bmp = null;
						}
					}
				}
			}
		}
		return bmp;
	}
	
	/**
	 * Order matters. The native book is closed before the asset descriptor it was given. Nulling
	 * filePath lets finalize() skip a second close().
	 */
	public void close() {
		if(peerVerbose == 1) Log.d("EBook", "close");
		closeBook();
		if (assetFd != null) {
			try {
				assetFd.close();
			} catch (IOException e) {
				if(debug) e.printStackTrace();
			}
		}
		if (partFile != null) {
			try {
				partFile.close();
			} catch (IOException e) {
				if(debug) e.printStackTrace();
			}
			partFile = null;
		}
		filePath = null;
	}
	
	/**
	 * close() nulls filePath, so the path is saved first and restored before open().
	 */
	public void reopen(Context con, String user) {
		String path = filePath;
		close();
		filePath = path;
		open(con, user);
	}
	
	/**
	 * Linear search over the first totalPage entries. A value that is not found returns totalPage,
	 * and a null index table returns 0.
	 */
	public int findPageIndex(int xxx) {
		int i = 0;
		if (ebIndex != null) {
			for (i = 0; i < totalPage; i++) {
				if (xxx == ebIndex[i]) {
					return i;
				}
			}
			return totalPage;
		} else {
			return i;
		}
	}

	public Bitmap getSubPage(int subPageIndex, int zoom) {
		Bitmap bmp = null;
		// Sub-pages 0 and 1 are always requested. Any other index needs a non-zero validity flag,
		// and with no flag table those indexes return null.
		if (subPageIndex == 0 || subPageIndex == 1 || (nvBlockValidFlag != null && nvBlockValidFlag[subPageIndex] != 0)) {
			if(peerVerbose == 1) Log.d("EBook", "getSubPage: " + subPageIndex);
			byte[] data = getSubImage(subPageIndex);
			if (data != null) {
				if(peerVerbose == 1) Log.d("EBook", "getSubPage:len=" + data.length);
				ByteBuffer b = ByteBuffer.wrap(data);
				bmp = decodeBitmap(b, zoom, null, peerVerbose == 1);
				if(peerVerbose == 1 && bmp != null) Log.d("EBook", "getSubPage:bmp " + bmp.getWidth() + " x " + bmp.getHeight());
			}
		}
		return bmp;
	}

	/**
	 * Bit 1 of the constructor flags. It decides whether pages and jumps come from the .page file
	 * or from native calls.
	 */
	public boolean isPartial() {
		return ((flags & 1) != 0);
	}

	public Bitmap getCoverImage() {
		return getSubPage(1, 1);
	}

	public Bitmap getSubPageZero() {
		return getSubPage(0, 1);
	}

	/**
	 * Only indexes greater than nvAddImgCount are rejected, so an index equal to the count still
	 * reaches the native call.
	 */
	public Bitmap getAddPage(int addPageIndex, int zoom) {
		Bitmap bmp = null;
		if (addPageIndex > nvAddImgCount) {
			return null;
		} else {
			if(peerVerbose == 1) Log.d("EBook", "getAddPage: " + addPageIndex);
			byte[] data = getAddImage(addPageIndex);
			if (data != null) {
				if(peerVerbose == 1) Log.d("EBook", "getAddPage:len=" + data.length);
				ByteBuffer b = ByteBuffer.wrap(data);
				bmp = decodeBitmap(b, zoom, null, peerVerbose == 1);
				if(peerVerbose == 1 && bmp != null) Log.d("EBook", "getAddPage:bmp " + bmp.getWidth() + " x " + bmp.getHeight());
			}
		}
		return bmp;
	}

	/**
	 * Returns columns 3 and 4 of the page's table row, in that order. It returns null only when
	 * the table is missing or the index is at or past its end.
	 */
	public int[] getPageSize(int pageIndex) {
		if (pageTable == null || pageTable.length <= pageIndex) {
			return null;
		} else {
			int[] size = new int[2];
			size[0] = pageTable[pageIndex][3];
			size[1] = pageTable[pageIndex][4];
			return size;
		}
	}

	public int getAddImageCount() {
		return nvAddImgCount;
	}

	/**
	 * In partial mode the jumps come from the table filled by getPageImage(). A page not yet
	 * loaded, or one with no jump bytes, gives null.
	 */
	public EBookJump[] getJumps(int pageIndex) {
		if (isPartial()) {
			return jumpTable[pageIndex];
		} else {
			return getJump(pageIndex);
		}
	}

	public EBookChapter[] getChapters() {
		return nvChapters;
	}

	public int getTitleId() {
		return nvTitleID;
	}

	/**
	 * 0 when no flag table exists, which matches how getSubPage() treats a missing table.
	 */
	public int getBlockFlag(int n) {
		return nvBlockValidFlag == null ? 0 : nvBlockValidFlag[n];
	}

	@Override
	public void finalize() {
		if (filePath != null) {
			if(peerVerbose == 1) Log.d("EBook", "finalize:close " + filePath);
			close();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("BookFile:[").append(filePath).append("]");
		sb.append("\nformat:[").append(format).append("]");
		sb.append("\nfileFormat:[").append(fileFormat).append("]");
		sb.append("\nbodyFormat:[").append(bodyFormat).append("]");
		sb.append(bodyFormatVersion);
		sb.append("\nnvBlockValidFlag:[");
		if (nvBlockValidFlag != null) {
			sb.append(nvBlockValidFlag[0]).append(" ").append(nvBlockValidFlag[1]).append(" ").append(nvBlockValidFlag[2]).append(" ").append(nvBlockValidFlag[3]).append(" ")
					.append(nvBlockValidFlag[4]).append(" ").append(nvBlockValidFlag[5]).append(" ").append(nvBlockValidFlag[6]).append(" ").append(nvBlockValidFlag[7]);
		} else {
			sb.append("null");
		}
		sb.append("]");
		sb.append("\ntcBookName:[").append(bookName).append("]");
		sb.append("\ntcBookNameK:[").append(bookNameK).append("]");
		sb.append("\ntcSeriesName:[").append(seriesName).append("]");
		sb.append("\ntcSeriesNameK:[").append(seriesNameK).append("]");
		sb.append("\ntcWriterName:[").append(writerName).append("]");
		sb.append("\ntcWriterNameK:[").append(writerNameK).append("]");
		sb.append("\ntcPublisherName:[").append(publisherName).append("]");
		sb.append("\ntcPublisherNameK:[").append(publisherNameK).append("]");
		sb.append("\ntcBookClassID:[").append(bookClassId).append("]");
		sb.append("\ntcBookDate:[").append(bookDate).append("]");
		sb.append("\ntcLanguage:[").append(language).append("]");
		sb.append("\ntcISBN:[").append(isbn).append("]");
		sb.append("\ntcRedistID:[").append(redistId).append("]");
		sb.append("\ntcBookID:[").append(bookId).append("]");
		sb.append("\nTotalPage:[").append(totalPage).append("]");
		sb.append("\ntcStich:[").append(stitch).append("]");
		sb.append("\ntcVolumeTitle:[").append(volumeTitle).append("]");
		sb.append("\ntcVolume:[").append(volume).append("]");
		sb.append("\nnvTitleID:[").append(nvTitleID).append("]");
		sb.append("\nnvResolution:[").append(nvResolution).append("]");
		sb.append("\nnvVolumeIndex:[").append(nvVolumeIndex).append("]");
		sb.append("\nnvBodyBlkOffset:[").append(nvBodyBlkOffset).append("]");
		sb.append("\nnvBodySize:[").append(nvBodySize).append("]");
		sb.append("\nnvAddImgCount:[").append(nvAddImgCount).append("]");
		sb.append("\nnvPageCount:[").append(nvPageCount).append("]");
		sb.append("\nnUITotalPage:[").append(totalPageUi).append("]");
		sb.append("\nBookInfo:[").append(bookInfo).append("]");
		if(nvChapters != null) {
			for(EBookChapter c : nvChapters) {
				sb.append("\nChapter:[").append(c.index).append(":").append(c.getText()).append("]");
			}
		}
		sb.append("\nflags:[").append(flags).append("]");
		String sz = sb.toString();
		return sz;
	}

	/**
	 * True when the page's element equals the marker chapter index. Pages outside 0..totalPage-1
	 * always return false.
	 */
	public boolean isHidePage(int pageIndex) {
		boolean hidden = false;
		if (pageIndex >= 0 && pageIndex <= (totalPage - 1)) {
			int element = getPageElement(pageIndex);
			if (element == hiddenChapter) {
				hidden = true;
			}
			if(peerVerbose == 1) Log.d("EBook", "isHidePage: " + pageIndex + " " + hidden);
		}
		return hidden;
	}

	public int getVolumeIndex() {
		return nvVolumeIndex;
	}

	// rethrows a checked exception without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the Throwable is thrown unchanged. The
		// RuntimeException return type exists only so callers can write "throw rethrow(e)".
		throw (T) thrown;
	}
}
