// Stands in for the native preview-book library behind EbiPre (its natives), reading the StandInBooks .ebipre format.
package jp.zensatec.ebireader.shadows;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import jp.zensatec.ebireader.book.EbiPre;

/** Opens an .ebipre only when the key bytes at 0x68 are {@link StandInBooks#key} of the book and the key given; else 8. */
@Implements(EbiPre.class)
public class ShadowEbiPre {
	private static final String[][] TEXT_FIELDS = {{"nvBookName", "bookName"}, {"nvBookNameK", "bookNameK"},
			{"nvWriterName", "writerName"}, {"nvWriterNameK", "writerNameK"}, {"nvPublisherName", "publisherName"},
			{"nvPublisherNameK", "publisherNameK"}, {"nvBookInfo", "bookInfo"}, {"nvStich", "stich"},
			{"nvBookID", "bookId"}, {"nvVolumeTitle", "volumeTitle"}, {"nvVolume", "volume"},
			{"nvContentUrl", "contentUrl"}};

	@RealObject
	private EbiPre realPre;
	private String path;
	private Map<String, String> meta;
	private int[] head;

	/** 0 when open; 2 when the file cannot be read, 3 when it is no .ebipre, 8 when the key does not fit. */
	@Implementation
	protected int openPre(String filePath, String userName) {
		path = filePath;
		try {
			byte[] fixed = StandInBooks.read(path, null, 0, StandInBooks.FIXED);
			if (!StandInBooks.starts(fixed, StandInBooks.EBIPRE_SIGNATURE)) {
				return 3;
			}
			head = new int[] {StandInBooks.get32(fixed, 0x10), StandInBooks.get32(fixed, 0x14),
					StandInBooks.get32(fixed, 0x18), StandInBooks.get32(fixed, 0x1C), StandInBooks.get32(fixed, 0x20),
					StandInBooks.get32(fixed, 0x24)};
			meta = StandInBooks.readMeta(StandInBooks.read(path, null, head[0], head[1]));
			byte[] key = Arrays.copyOfRange(fixed, StandInBooks.EBIPRE_KEY_OFFSET,
					StandInBooks.EBIPRE_KEY_OFFSET + StandInBooks.KEY_LENGTH);
			if (userName == null || !Arrays.equals(key, StandInBooks.keyBytes(meta.get("bookId"), userName))) {
				meta = null;
				return 8;
			}
		} catch (FileNotFoundException e) {
			return 2;
		} catch (IOException | RuntimeException e) {
			return 3;
		}
		ReflectionHelpers.setField(realPre, "peerHandle", System.identityHashCode(this));
		return 0;
	}

	@Implementation
	protected void getHeaderInfo() {
		for (String[] field : TEXT_FIELDS) {
			String value = meta.get(field[1]);
			ReflectionHelpers.setField(realPre, field[0], value == null ? null : value.getBytes(StandardCharsets.UTF_16LE));
		}
		ReflectionHelpers.setField(realPre, "nvTotalPages", number("totalPages"));
		ReflectionHelpers.setField(realPre, "nvTitleID", number("titleId"));
		ReflectionHelpers.setField(realPre, "nvVolumeIndex", number("volumeIndex"));
	}

	/** 0: first image, 1: cover. */
	@Implementation
	protected byte[] getSubImage(int control) {
		if (meta == null || control < 0 || control > 1) {
			return null;
		}
		try {
			return StandInBooks.read(path, null, head[2 + control * 2], head[3 + control * 2]);
		} catch (IOException e) {
			return null;
		}
	}

	@Implementation
	protected String[] getFontNames() {
		String fonts = meta == null ? null : meta.get("fonts");
		return fonts == null ? null : fonts.split(",");
	}

	/** The key bytes of the .ebipre as hex: what each page file gets at 0x80. */
	@Implementation
	protected String readEncodedHeader() {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : StandInBooks.read(path, null, StandInBooks.EBIPRE_KEY_OFFSET, StandInBooks.KEY_LENGTH)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IOException e) {
			return null;
		}
	}

	/** The page of font size fontSize holding position "a,b,c" in index indexName; -1 when there is none. */
	@Implementation
	protected int findPageIndex(String indexName, String fontSize, String position) {
		String index = meta == null ? null : meta.get("index." + indexName + "." + fontSize);
		try {
			int[] pos = triple(position);
			String[] pages = index.split(";");
			int found = 0;
			for (int i = 0; i < pages.length; i++) {
				int[] start = triple(pages[i]);
				int cmp = start[0] != pos[0] ? start[0] - pos[0] : start[1] != pos[1] ? start[1] - pos[1] : start[2] - pos[2];
				if (cmp <= 0) {
					found = i;
				}
			}
			return found;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	@Implementation
	protected String getUserIdString() {
		String userId = meta == null ? null : meta.get("userId");
		return userId == null ? "" : userId;
	}

	@Implementation
	protected void closePre() {
		meta = null;
		ReflectionHelpers.setField(realPre, "peerHandle", 0);
	}

	@Implementation
	protected static String getLibraryVersion() {
		return "StandIn-EBIPRE01 1.00";
	}

	private static int[] triple(String text) {
		String[] parts = text.split(",");
		return new int[] {Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim())};
	}

	private int number(String name) {
		try {
			return Integer.parseInt(meta.get(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
