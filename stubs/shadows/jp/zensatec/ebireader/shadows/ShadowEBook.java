// Stands in for the native book library libebook3_id.so (EBook's natives), reading the StandInBooks format.
package jp.zensatec.ebireader.shadows;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import jp.zensatec.ebireader.book.EBook;
import jp.zensatec.ebireader.book.EBookChapter;
import jp.zensatec.ebireader.book.EBookJump;

/**
 * Opens a book whatever key it is given (the app checks with isDecodable next), but decodes pages
 * and sub images only when the key bytes in the file are {@link StandInBooks#key} of the book and
 * the env id the book was opened with.
 */
@Implements(EBook.class)
public class ShadowEBook {
	/** EBook's UTF-16LE fields and the metadata names they come from. */
	private static final String[][] TEXT_FIELDS = {{"nvBookName", "bookName"}, {"nvBookNameK", "bookNameK"},
			{"nvSeriesName", "seriesName"}, {"nvSeriesNameK", "seriesNameK"}, {"nvWriterName", "writerName"},
			{"nvWriterNameK", "writerNameK"}, {"nvPublisherName", "publisherName"},
			{"nvPublisherNameK", "publisherNameK"}, {"nvBookClassID", "bookClassId"}, {"nvBookDate", "bookDate"},
			{"nvLanguage", "language"}, {"nvISBN", "isbn"}, {"nvRedistID", "redistId"}, {"nvBookID", "bookId"},
			{"nvTotalPage", "totalPage"}, {"nvStich", "stich"}, {"nvBookInfo", "bookInfo"},
			{"nvVolumeTitle", "volumeTitle"}, {"nvVolume", "volume"}};

	@RealObject
	private EBook realBook;
	private String path;
	private byte[] asset;
	private boolean keyOk;
	private Map<String, String> meta;
	private int[] head;
	private int[][] rows;
	private EBookChapter[] chapters;
	private int bodyOffset;

	@Implementation
	protected void setAsset(FileDescriptor fd, long startOffset, long length) {
		asset = null;
		if (fd != null) {
			// the fd belongs to the AssetFileDescriptor, so the stream is left open
			try {
				FileChannel channel = new FileInputStream(fd).getChannel();
				ByteBuffer buf = ByteBuffer.allocate((int) length);
				while (buf.hasRemaining() && channel.read(buf, startOffset + buf.position()) > 0) {
				}
				asset = buf.array();
			} catch (IOException e) {
				asset = new byte[0];
			}
		}
	}

	/** 0 when the file is a stand-in .ebix; 2 when it cannot be read, 3 when it is not one. */
	@Implementation
	protected int openBook(String filePath, String userName) {
		path = filePath;
		try {
			byte[] fixed = read(0, StandInBooks.FIXED);
			if (!StandInBooks.starts(fixed, StandInBooks.EBIX_SIGNATURE)) {
				return 3;
			}
			head = new int[] {StandInBooks.get32(fixed, 0x10), StandInBooks.get32(fixed, 0x14),
					StandInBooks.get32(fixed, 0x18), StandInBooks.get32(fixed, 0x1C), StandInBooks.get32(fixed, 0x20),
					StandInBooks.get32(fixed, 0x24)};
			meta = StandInBooks.readMeta(read(head[0], head[1]));
			int h = StandInBooks.get32(fixed, 0x64);
			byte[] chpt = read(h, 36);
			int chapLen = StandInBooks.get32(chpt, 32);
			if (!StandInBooks.starts(chpt, "CHPT") || chapLen < 4) {
				return 3;
			}
			byte[] entries = read(h + 36, chapLen - 4);
			chapters = new EBookChapter[(chpt[18] & 0xff) | (chpt[19] & 0xff) << 8];
			for (int j = 0, at = 0; j < chapters.length; j++) {
				int len = StandInBooks.get32(entries, at + 4);
				chapters[j] = new EBookChapter(new String(entries, at + 8, len, StandardCharsets.UTF_16LE),
						StandInBooks.get32(entries, at));
				at += 8 + len;
			}
			int pageAt = h + 32 + chapLen;
			byte[] page = read(pageAt, 8);
			if (!StandInBooks.starts(page, "PAGE")) {
				return 3;
			}
			byte[] table = read(pageAt + 8, StandInBooks.get32(page, 4));
			rows = new int[table.length / (StandInBooks.ROW * 4)][StandInBooks.ROW];
			for (int i = 0; i < rows.length; i++) {
				for (int c = 0; c < StandInBooks.ROW; c++) {
					rows[i][c] = StandInBooks.get32(table, (i * StandInBooks.ROW + c) * 4);
				}
			}
			bodyOffset = pageAt + 8 + table.length;
		} catch (FileNotFoundException e) {
			return 2;
		} catch (IOException | RuntimeException e) {
			return 3;
		}
		keyOk = keyFits(userName);
		ReflectionHelpers.setField(realBook, "peerHandle", System.identityHashCode(this));
		ReflectionHelpers.setField(realBook, "peerBufHandle", System.identityHashCode(meta));
		return 0;
	}

	@Implementation
	protected void getHeaderInfo() {
		for (String[] field : TEXT_FIELDS) {
			String value = meta.get(field[1]);
			ReflectionHelpers.setField(realBook, field[0], value == null ? null : value.getBytes(StandardCharsets.UTF_16LE));
		}
		ReflectionHelpers.setField(realBook, "nvFileFormat", StandInBooks.EBIX_SIGNATURE.getBytes(StandardCharsets.UTF_8));
		ReflectionHelpers.setField(realBook, "nvBodyFormat", utf8(meta.get("bodyFormat")));
		ReflectionHelpers.setField(realBook, "nvBodyFormatVersion", utf8(meta.get("bodyFormatVersion")));
		ReflectionHelpers.setField(realBook, "nvPageCount", rows.length - number("addPages"));
		ReflectionHelpers.setField(realBook, "nvAddImgCount", number("addPages"));
		ReflectionHelpers.setField(realBook, "nvTitleID", number("titleId"));
		ReflectionHelpers.setField(realBook, "nvVolumeIndex", number("volumeIndex"));
		ReflectionHelpers.setField(realBook, "nvResolution", number("resolution"));
		ReflectionHelpers.setField(realBook, "nvBodyBlkOffset", bodyOffset);
		int bodySize = 0;
		for (int[] row : rows) {
			bodySize += row[1];
		}
		ReflectionHelpers.setField(realBook, "nvBodySize", bodySize);
		// flag 5 is 2 for a book with added images (navigation pages)
		ReflectionHelpers.setField(realBook, "nvBlockValidFlag", new byte[] {1, 1, 0, 0, 0, number("addPages") > 0 ? (byte) 2 : 0, 0, 0});
		// a book without chapters gets none (null), as EBook.open allows
		ReflectionHelpers.setField(realBook, "nvChapters", chapters.length == 0 ? null : chapters);
	}

	@Implementation
	protected int[] getEBIndex() {
		int[] index = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			index[i] = rows[i][5];
		}
		return index;
	}

	@Implementation
	protected int[][] getPageOffset() {
		int[][] table = new int[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			table[i] = Arrays.copyOf(rows[i], 5);
		}
		return table;
	}

	@Implementation
	protected ByteBuffer getImage(int pageIndex, int mode) {
		try {
			return image(read(rows[pageIndex][0], rows[pageIndex][1]), rows[pageIndex][2]);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** A page record read from a .page file: the jump records, then the image. */
	@Implementation
	protected ByteBuffer decodeImage(int pageIndex, int mode, byte[] buf) {
		return pageIndex < 0 || pageIndex >= rows.length ? null : image(buf, rows[pageIndex][2]);
	}

	@Implementation
	protected EBookJump[] getJump(int pageIndex) {
		try {
			int count = rows[pageIndex][2] / 10;
			byte[] rec = read(rows[pageIndex][0], count * 10);
			EBookJump[] jumps = new EBookJump[count];
			for (int i = 0; i < count; i++) {
				int[] v = new int[5];
				for (int j = 0; j < 5; j++) {
					v[j] = (rec[i * 10 + j * 2] & 0xff) | (rec[i * 10 + j * 2 + 1] & 0xff) << 8;
				}
				jumps[i] = new EBookJump(v[0], v[1], v[2], v[3], v[4]);
			}
			return count == 0 ? null : jumps;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Implementation
	protected EBookJump[] getAddJump(int subPageId) {
		return null;
	}

	/** The added image (navigation page) index, after the pages. */
	@Implementation
	protected byte[] getAddImage(int index) {
		int row = rows.length - number("addPages") + index;
		try {
			return index < 0 || row >= rows.length || !keyOk ? null : read(rows[row][0], rows[row][1]);
		} catch (IOException e) {
			return null;
		}
	}

	/** 0: thumbnail, 1: cover. */
	@Implementation
	protected byte[] getSubImage(int control) {
		if (!keyOk || control < 0 || control > 1) {
			return null;
		}
		try {
			return read(head[2 + control * 2], head[3 + control * 2]);
		} catch (IOException e) {
			return null;
		}
	}

	/** The index of the chapter holding the page (0 before the first chapter). */
	@Implementation
	protected int getPageElement(int index) {
		int element = 0;
		for (int j = 0; chapters != null && j < chapters.length; j++) {
			if (chapters[j].index <= index) {
				element = j;
			}
		}
		return element;
	}

	@Implementation
	protected int[] getPageToBookmark(int pageIndex) {
		return pageIndex < 0 || pageIndex >= rows.length ? new int[3] : Arrays.copyOfRange(rows[pageIndex], 6, 9);
	}

	@Implementation
	protected String getUserIdString() {
		String userId = meta == null ? null : meta.get("userId");
		return userId == null ? "" : userId;
	}

	/** True when the key bytes in the file fit key; nvCheckDecode is 0 unless the book is not open. */
	@Implementation
	protected boolean isDecodable(String key) {
		ReflectionHelpers.setField(realBook, "nvCheckDecode", rows == null ? 1 : 0);
		return rows != null && keyFits(key);
	}

	@Implementation
	protected void closeBook() {
		rows = null;
		meta = null;
		asset = null;
		keyOk = false;
		ReflectionHelpers.setField(realBook, "peerHandle", 0);
		ReflectionHelpers.setField(realBook, "peerBufHandle", 0);
	}

	@Implementation
	protected static String getLibraryVersion() {
		return "StandIn-HVQBOOK4 1.00";
	}

	/** Font files (FontDownloadTask passes key, data, length): see {@link StandInBooks#fontBytes}. */
	@Implementation
	protected byte[] decodeBuffer(byte[] key, byte[] data, int length) {
		return StandInBooks.fontBytes(data, length, key);
	}

	@Implementation
	protected int openBodyFile() {
		return rows == null ? -1 : 0;
	}

	@Implementation
	protected boolean checkBodyBlock() {
		return checkDecodeImage();
	}

	@Implementation
	protected void closeBodyFile() {
	}

	/** True when the key fits and every page decodes. */
	@Implementation
	protected boolean checkDecodeImage() {
		for (int i = 0; rows != null && i < rows.length; i++) {
			if (getImage(i, 0) == null) {
				return false;
			}
		}
		return rows != null;
	}

	private ByteBuffer image(byte[] rec, int jumpLen) {
		if (!keyOk || rec == null || rec.length < jumpLen + 8) {
			return null;
		}
		int w = StandInBooks.get32(rec, jumpLen);
		int h = StandInBooks.get32(rec, jumpLen + 4);
		if (w <= 0 || h <= 0 || rec.length - jumpLen - 8 < (long) w * h * 4) {
			return null;
		}
		return ByteBuffer.wrap(Arrays.copyOfRange(rec, jumpLen, jumpLen + 8 + w * h * 4));
	}

	private boolean keyFits(String key) {
		try {
			if (key == null || meta == null) {
				return false;
			}
			byte[] expected = StandInBooks.keyBytes(meta.get("bookId"), key);
			return Arrays.equals(read(StandInBooks.EBIX_KEY_OFFSET, StandInBooks.KEY_LENGTH), expected)
					|| Arrays.equals(read(StandInBooks.EBIX_KEY_OFFSET + StandInBooks.EBDL_ID_LENGTH, StandInBooks.KEY_LENGTH), expected);
		} catch (IOException e) {
			return false;
		}
	}

	private byte[] read(long pos, int len) throws IOException {
		return StandInBooks.read(path, asset, pos, len);
	}

	private int number(String name) {
		try {
			return Integer.parseInt(meta.get(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static byte[] utf8(String value) {
		return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
	}
}
