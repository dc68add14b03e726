// Stands in for the publisher's book files: writes (and helps read) the stand-in .ebix / .ebipre format.
package jp.zensatec.ebireader.shadows;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in book format, plain and of its own; all integers little-endian.
 * <p>.ebix: 0x00 "HVQBOOK4" (16 bytes); 0x10/0x14 offset/length of the metadata text, 0x18/0x1C of
 * the thumbnail (sub image 0), 0x20/0x24 of the cover (sub image 1); 0x4C "ebi"; 0x64 offset H of the
 * CHPT block; 0x80 the key data, up to 64 bytes (zero until the app writes the server's key there):
 * the 16 key bytes, or, as an EBDL list hands a key on, the book's 40-byte id block and then the 16
 * key bytes ({@link #EBDL_ID_LENGTH}). At H the
 * CHPT block: "CHPT", int16 chapter count at +18, int32 L at +32, then L-4 bytes of chapters
 * {int32 first page, int32 title byte length, UTF-16LE title}. At H+32+L the PAGE block: "PAGE",
 * int32 length, rows of 9 int32 {off, len, jumpLen, w, h, printed page, a, b, c} ((a,b,c) = the
 * page's position: chapter, 0, unit in chapter); the last "addPages" rows (metadata) are the book's added
 * images (navigation pages), printed page 0. Then the page records at their offsets: jumpLen
 * bytes of 10-byte jump records (uint16 x, y, target page, height, width), then the raw image:
 * int32 width, int32 height, width*height*4 RGBA bytes. Sub images are raw images too.
 * <p>.ebipre: 0x00 "EBIPRE01"; the same metadata and image fields (first image, cover); 0x68 the 16
 * key bytes. Its metadata holds "fonts" (sizes, comma separated), "contentUrl" and, per font size,
 * "index.R.size" = the position "a,b,c" of each page of that size's page file, ';' separated. The
 * page file of a size is an .ebix named {@link #pageFileName}.
 * <p>Metadata: UTF-8 lines "name=value" (backslash and newline escaped).
 * <p>The key of a book for an env id: hex MD5 of bookId + envId ({@link #key}).
 * <p>Font files (EBook.decodeBuffer): {@link #fontBytes}.
 */
public final class StandInBooks {
	public static final String EBIX_SIGNATURE = "HVQBOOK4";
	public static final String EBIPRE_SIGNATURE = "EBIPRE01";
	public static final int EBIX_KEY_OFFSET = 0x80;
	public static final int EBIPRE_KEY_OFFSET = 0x68;
	public static final int KEY_LENGTH = 16;
	/** Length of the id block ahead of the key in the key data an EBDL list gives. */
	public static final int EBDL_ID_LENGTH = 40;
	static final int FIXED = 0xC0;
	static final int ROW = 9;
	static final int UNITS = 12;

	/** What a book holds. The defaults make a small 8-page book with two chapters and one link. */
	public static class Book {
		public String bookId = "B0001";
		public String bookName = "Sample Book";
		public String bookNameK = "サンプルブック";
		public String writerName = "Sample Writer";
		public String writerNameK = "サンプルライター";
		public String publisherName = "Sample Publisher";
		public String publisherNameK = "サンプルパブリッシャー";
		public String seriesName = "Sample Series";
		public String seriesNameK = "サンプルシリーズ";
		public String volumeTitle = "Sample Series 1";
		public String volume = "1";
		public String bookInfo = "A book made by the stand-in.";
		public String bookDate = "2024/01/01";
		public String language = "ja";
		public String stich = "R";
		public String userId = "";
		public int titleId = 1;
		public int volumeIndex = 1;
		public int pages = 8;
		public int width = 120;
		public int height = 160;
		public String[] chapterTitles = {"Chapter 1", "Chapter 2"};
		public int[] chapterPages = {0, 4};
		/** Link rectangles {page, x, y, width, height, target page}. */
		public int[][] links = {{1, 10, 10, 60, 30, 5}};
		/** .ebipre: font sizes, one page file each; the base URL of the page files (or null). */
		public String[] fontSizes = {"0", "1", "2"};
		public String contentUrl = null;
		/** Added images (navigation pages) after the pages. */
		public int addPages = 0;
	}

	private StandInBooks() {
	}

	/** The server's key of a book for an env id: hex of MD5(bookId + envId), 32 characters. */
	public static String key(String bookId, String envId) {
		StringBuilder sb = new StringBuilder();
		for (byte b : keyBytes(bookId, envId)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** The key's 16 bytes, as the app writes them into the file. */
	static byte[] keyBytes(String bookId, String envId) {
		try {
			return MessageDigest.getInstance("MD5").digest((bookId + envId).getBytes(StandardCharsets.UTF_8));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A full .ebix; keyed for envId, or with no key when envId is null. */
	public static byte[] ebix(Book book, String envId) {
		return keyed(buildEbix(book, 0), EBIX_KEY_OFFSET, book.bookId, envId);
	}

	/** The .ebipre of a book; keyed for envId, or with no key when envId is null. */
	public static byte[] ebipre(Book book, String envId) {
		StringBuilder meta = new StringBuilder();
		meta(meta, "bookId", book.bookId).append(common(book));
		meta(meta, "totalPages", String.valueOf(book.pages));
		meta(meta, "contentUrl", book.contentUrl);
		meta(meta, "fonts", String.join(",", book.fontSizes));
		for (int k = 0; k < book.fontSizes.length; k++) {
			StringBuilder index = new StringBuilder();
			for (int i = 0; i < pageCount(book, k); i++) {
				int[] pos = position(book, k, i);
				index.append(i == 0 ? "" : ";").append(pos[0]).append(',').append(pos[1]).append(',').append(pos[2]);
			}
			meta(meta, "index.R." + book.fontSizes[k], index.toString());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		head(out, EBIPRE_SIGNATURE, meta.toString(), image(book.width / 2, book.height / 2, 0, 0, null),
				image(book.width, book.height, -1, 0, null));
		return keyed(out.toByteArray(), EBIPRE_KEY_OFFSET, book.bookId, envId);
	}

	/** The page file (.ebix) of a font size of an .ebipre book; keyed for envId, or none when null. */
	public static byte[] pageFile(Book book, String fontSize, String envId) {
		return keyed(buildEbix(book, Arrays.asList(book.fontSizes).indexOf(fontSize)), EBIX_KEY_OFFSET, book.bookId, envId);
	}

	/** File name of the page file of a font size, as EbiPre.getPageFileName gives it. */
	public static String pageFileName(Book book, String fontSize) {
		return book.bookId + "_" + fontSize + ".ebix";
	}

	/** Writes hexKey where DownloadService.appendKeyBytes writes it (0x68 for .ebipre, else 0x80). */
	public static byte[] withKey(byte[] file, String hexKey, boolean ebipre) {
		byte[] out = file.clone();
		int at = ebipre ? EBIPRE_KEY_OFFSET : EBIX_KEY_OFFSET;
		for (int i = 0; i < hexKey.length() / 2; i++) {
			out[at + i] = (byte) Integer.parseInt(hexKey.substring(i * 2, i * 2 + 2), 16);
		}
		return out;
	}

	private static byte[] keyed(byte[] file, int at, String bookId, String envId) {
		return envId == null ? file : withKey(file, key(bookId, envId), at == EBIPRE_KEY_OFFSET);
	}

	/** Font files: the first length bytes, each XOR the XOR of all key bytes; the same call codes and decodes. */
	public static byte[] fontBytes(byte[] data, int length, byte[] key) {
		byte fold = 0;
		for (byte b : key) {
			fold ^= b;
		}
		byte[] out = new byte[length];
		for (int i = 0; i < length; i++) {
			out[i] = (byte) (data[i] ^ fold);
		}
		return out;
	}

	/** Pages of font size k (0 is the .ebix itself): larger sizes take more pages. */
	static int pageCount(Book book, int k) {
		return book.pages + k * ((book.pages + 1) / 2);
	}

	/** The position (chapter, 0, unit in chapter) where page i of font size k starts. */
	static int[] position(Book book, int k, int i) {
		int unit = i * book.pages * UNITS / pageCount(book, k);
		int chapter = 0;
		for (int j = 0; j < book.chapterPages.length; j++) {
			if (book.chapterPages[j] * UNITS <= unit) {
				chapter = j;
			}
		}
		int start = book.chapterPages.length == 0 ? 0 : book.chapterPages[chapter] * UNITS;
		return new int[] {chapter, 0, unit - start};
	}

	/** The page of font size k that shows page p of size 0. */
	private static int pageOf(Book book, int k, int p) {
		int found = 0;
		for (int i = 0; i < pageCount(book, k); i++) {
			if (i * book.pages * UNITS / pageCount(book, k) <= p * UNITS) {
				found = i;
			}
		}
		return found;
	}

	private static byte[] buildEbix(Book book, int k) {
		if (k < 0) {
			throw new IllegalArgumentException("no such font size");
		}
		StringBuilder meta = new StringBuilder();
		meta(meta, "bookId", book.bookId).append(common(book));
		meta(meta, "seriesName", book.seriesName);
		meta(meta, "seriesNameK", book.seriesNameK);
		meta(meta, "bookDate", book.bookDate);
		meta(meta, "language", book.language);
		meta(meta, "totalPage", String.valueOf(pageCount(book, k)));
		meta(meta, "bodyFormat", "ebix");
		meta(meta, "bodyFormatVersion", "1.00");
		meta(meta, "addPages", String.valueOf(book.addPages));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		head(out, EBIX_SIGNATURE, meta.toString(), image(book.width / 2, book.height / 2, 0, k, null),
				image(book.width, book.height, -1, k, null));
		int h = out.size();
		// the links on the pages of this font size: {page, x, y, width, height, target}
		int[][] links = new int[book.links.length][];
		for (int l = 0; l < links.length; l++) {
			int[] link = book.links[l];
			int target = link[5] < book.pages ? pageOf(book, k, link[5]) : link[5];
			links[l] = new int[] {pageOf(book, k, link[0]), link[1], link[2], link[3], link[4], target};
		}
		// CHPT block
		ByteArrayOutputStream chapters = new ByteArrayOutputStream();
		for (int j = 0; j < book.chapterTitles.length; j++) {
			byte[] title = book.chapterTitles[j].getBytes(StandardCharsets.UTF_16LE);
			write32(chapters, pageOf(book, k, book.chapterPages[j]));
			write32(chapters, title.length);
			chapters.write(title, 0, title.length);
		}
		byte[] chpt = new byte[36];
		System.arraycopy("CHPT".getBytes(StandardCharsets.US_ASCII), 0, chpt, 0, 4);
		chpt[18] = (byte) book.chapterTitles.length;
		chpt[19] = (byte) (book.chapterTitles.length >> 8);
		put32(chpt, 32, 4 + chapters.size());
		// PAGE rows and page records
		int pages = pageCount(book, k);
		byte[] rows = new byte[(pages + book.addPages) * ROW * 4];
		int body = h + chpt.length + chapters.size() + 8 + rows.length;
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		for (int i = 0; i < pages; i++) {
			ByteArrayOutputStream jumps = new ByteArrayOutputStream();
			for (int[] link : links) {
				if (link[0] == i) {
					for (int v : new int[] {link[1], link[2], link[5], link[4], link[3]}) {
						jumps.write(v);
						jumps.write(v >> 8);
					}
				}
			}
			byte[] img = image(book.width, book.height, i, k, links);
			int[] pos = position(book, k, i);
			int[] row = {body + records.size(), jumps.size() + img.length, jumps.size(), book.width, book.height, i + 1,
					pos[0], pos[1], pos[2]};
			for (int c = 0; c < ROW; c++) {
				put32(rows, (i * ROW + c) * 4, row[c]);
			}
			records.write(jumps.toByteArray(), 0, jumps.size());
			records.write(img, 0, img.length);
		}
		for (int i = pages; i < pages + book.addPages; i++) {
			byte[] img = image(book.width, book.height, i, k, null);
			int[] row = {body + records.size(), img.length, 0, book.width, book.height, 0, 0, 0, 0};
			for (int c = 0; c < ROW; c++) {
				put32(rows, (i * ROW + c) * 4, row[c]);
			}
			records.write(img, 0, img.length);
		}
		out.write(chpt, 0, chpt.length);
		out.write(chapters.toByteArray(), 0, chapters.size());
		out.write("PAGE".getBytes(StandardCharsets.US_ASCII), 0, 4);
		write32(out, rows.length);
		out.write(rows, 0, rows.length);
		out.write(records.toByteArray(), 0, records.size());
		byte[] file = out.toByteArray();
		put32(file, 0x64, h);
		return file;
	}

	private static String common(Book book) {
		StringBuilder meta = new StringBuilder();
		meta(meta, "bookName", book.bookName);
		meta(meta, "bookNameK", book.bookNameK);
		meta(meta, "writerName", book.writerName);
		meta(meta, "writerNameK", book.writerNameK);
		meta(meta, "publisherName", book.publisherName);
		meta(meta, "publisherNameK", book.publisherNameK);
		meta(meta, "volumeTitle", book.volumeTitle);
		meta(meta, "volume", book.volume);
		meta(meta, "stich", book.stich);
		meta(meta, "bookInfo", book.bookInfo);
		meta(meta, "userId", book.userId);
		meta(meta, "titleId", String.valueOf(book.titleId));
		meta(meta, "volumeIndex", String.valueOf(book.volumeIndex));
		return meta.toString();
	}

	/** Fixed header, metadata text and the two sub images, written to out. */
	private static void head(ByteArrayOutputStream out, String signature, String meta, byte[] first, byte[] cover) {
		byte[] fixed = new byte[FIXED];
		byte[] sig = signature.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(sig, 0, fixed, 0, sig.length);
		byte[] text = meta.getBytes(StandardCharsets.UTF_8);
		put32(fixed, 0x10, FIXED);
		put32(fixed, 0x14, text.length);
		put32(fixed, 0x18, FIXED + text.length);
		put32(fixed, 0x1C, first.length);
		put32(fixed, 0x20, FIXED + text.length + first.length);
		put32(fixed, 0x24, cover.length);
		if (signature.equals(EBIX_SIGNATURE)) {
			fixed[0x4C] = 'e'; fixed[0x4D] = 'b'; fixed[0x4E] = 'i';
		}
		out.write(fixed, 0, FIXED);
		out.write(text, 0, text.length);
		out.write(first, 0, first.length);
		out.write(cover, 0, cover.length);
	}

	/**
	 * A raw image: white page, a coloured band (colour by page, -1 = cover), page+1 dark blocks,
	 * link rectangles outlined in blue, and a grey bar whose width grows with the font size k.
	 */
	static byte[] image(int w, int h, int page, int k, int[][] links) {
		ByteBuffer buf = ByteBuffer.allocate(8 + w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(w).putInt(h);
		int[] colours = {0xE06060, 0xE0A040, 0xC0C040, 0x60C060, 0x40B0C0, 0x6080E0, 0xA060D0};
		int band = page < 0 ? 0x803030 : colours[page % colours.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = 0xFFFFFF;
				if (y < h / 8) {
					rgb = band;
				} else if (page >= 0 && y > h / 4 && y < h / 4 + 8 && x % 12 < 8 && x / 12 <= page) {
					rgb = 0x202020;
				} else if (y > h - h / 8 && x < w * (k + 1) / 4) {
					rgb = 0x909090;
				}
				if (links != null) {
					for (int[] l : links) {
						boolean inside = x >= l[1] && x < l[1] + l[3] && y >= l[2] && y < l[2] + l[4];
						boolean edge = x == l[1] || x == l[1] + l[3] - 1 || y == l[2] || y == l[2] + l[4] - 1;
						if (l[0] == page && inside && edge) {
							rgb = 0x2040E0;
						}
					}
				}
				buf.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) 0xFF);
			}
		}
		return buf.array();
	}

	private static StringBuilder meta(StringBuilder sb, String name, String value) {
		if (value != null) {
			sb.append(name).append('=').append(value.replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
		}
		return sb;
	}

	// ---- reading, for the shadows ----

	/** Reads the metadata text at off/len of the fixed header. */
	static Map<String, String> readMeta(byte[] text) {
		Map<String, String> meta = new LinkedHashMap<>();
		for (String line : new String(text, StandardCharsets.UTF_8).split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				StringBuilder value = new StringBuilder();
				for (int i = eq + 1; i < line.length(); i++) {
					char c = line.charAt(i);
					if (c == '\\' && i + 1 < line.length()) {
						c = line.charAt(++i) == 'n' ? '\n' : line.charAt(i);
					}
					value.append(c);
				}
				meta.put(line.substring(0, eq), value.toString());
			}
		}
		return meta;
	}

	/** len bytes at pos of an asset's bytes, or of the file at path when asset is null. */
	static byte[] read(String path, byte[] asset, long pos, int len) throws IOException {
		byte[] buf = new byte[len];
		if (asset != null) {
			if (pos < 0 || pos + len > asset.length) {
				throw new EOFException();
			}
			System.arraycopy(asset, (int) pos, buf, 0, len);
		} else {
			try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
				f.seek(pos);
				f.readFully(buf);
			}
		}
		return buf;
	}

	static int get32(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	static boolean starts(byte[] b, String text) {
		return new String(b, 0, Math.min(b.length, text.length()), StandardCharsets.US_ASCII).equals(text);
	}

	private static void put32(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
		b[at + 2] = (byte) (v >> 16);
		b[at + 3] = (byte) (v >> 24);
	}

	private static void write32(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}
}
