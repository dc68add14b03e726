/*
 * Reads EBDL book lists in two ways. insertDownloadList fetches a list over HTTP and adds each
 * book not yet in the books content provider, and decodeEbdlUri turns an ebdlid URI into its
 * plain-text payload. The list is parsed as Shift_JIS text in groups of three lines (name,
 * hex-encoded book id, download URI), and countBookRows supplies the duplicate check.
 * decodeEbdlUri reads an 18-character header and, for versions 1 to 10, XORs the hex body against
 * an MD5 key built from a per-version string and that header.
 */
package jp.zensatec.ebireader.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import lib.shared.util.crypto.CryptoUtils;
import lib.shared.util.http.HttpMethod;
import lib.shared.util.http.HttpRequest;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.db.BookContract;

/**
 * ebdlファイルのダウンロードと解読を行う。
 */
public class EbdlDownloader {
	private static int countBookRows(Context context, String bookId) {
		Cursor curs = null;
		try {
			curs = context.getContentResolver().query(BookContract.booksUri,
					new String[] { "_id", "bookId" },
					"bookId =?", new String[] { bookId }, null);
			// Any exception, including one from a null cursor, yields 0, which lets the caller
			// insert the row.
			return curs.getCount();
		}
		catch (Exception ex) {
			if (AppConfig.debugLog) {
				ex.printStackTrace();
			}
			return 0;
		}
		finally {
			if (curs != null) {
				curs.close();
			}
		}
	}

	/**
	 * ebdlファイルを取得し、未登録の本をダウンロード対象として登録する。
	 *
	 * @return Number of Books in the EBDL.
	 */
	public static int insertDownloadList(Context context, String idFileId, String sDownloadURI) throws IOException {
		int nCount = 0;
		InputStreamReader fis;

		// The id is added with '&' or '?' depending on whether the URI already has a query, and
		// filetype is appended after it either way.
		if (sDownloadURI.contains("?")) {
			sDownloadURI += "&id=" + URLEncoder.encode(idFileId);
		} else {
			sDownloadURI += "?id=" + URLEncoder.encode(idFileId);
		}
		sDownloadURI += "&filetype=ebix";
		if (AppConfig.debugLog) {
			Log.d("EBDLDownloader", "createDLList: dlurl=[" + sDownloadURI + "]");
		}
		HttpRequest httpRequest = new HttpRequest(sDownloadURI, HttpMethod.GET, null, AppConfig.verboseNet);
		TrunkHttpClient.applyProxy(httpRequest);

		// The response is read as Shift_JIS. The reader is closed in the finally block below even
		// when parsing stops early.
		fis = new InputStreamReader(httpRequest.openStream(), "Shift_JIS");

		BufferedReader br = new BufferedReader(fis);
		String line;

		try {
		while ((line = br.readLine()) != null) {
			ContentValues values = new ContentValues();
			// A name line containing "Error" ends reading; the books found so far are kept and
			// counted.
			if (line.contains("Error")) {
				if (AppConfig.debugLog) {
					Log.d("EBDLDownloader", "EBDL contains Error:" + line);
				}
				break;
			}

			values.put("bookName", line);

			String bookIdString;
			String bookidLine = br.readLine();
			if (bookidLine == null) {
				break;
			}
			// Long id lines are stored whole as downloadData. Their first 80 characters are
			// hex-decoded, trimmed, and hex-decoded again to get the id.
			if (bookidLine.length() > 80) {
				values.put("downloadData", bookidLine);
				byte[] v = CryptoUtils.fromHex(bookidLine.substring(0, 80));
				v = CryptoUtils.fromHex(new String(v, "ASCII").trim());

				bookIdString = new String(v, "ASCII").trim();
			} else {
				bookIdString = new String(CryptoUtils.fromHex(bookidLine), "ASCII").trim();
			}
			values.put("bookId", bookIdString);
			String downloadURI = br.readLine();
			if (downloadURI == null) {
				break;
			}
			// The URI is stored only if it starts, case-insensitively, with http, xerr or xhttp;
			// otherwise the row has no downloadURI.
			if (downloadURI.toLowerCase(Locale.US).startsWith("http")
					|| downloadURI.toLowerCase(Locale.US).startsWith("xerr")
					|| downloadURI.toLowerCase(Locale.US).startsWith("xhttp")) {
				values.put("downloadURI", downloadURI);
			}
			values.put("folder_id", 2);
			values.put("launchReader", 1);
			values.put("flags", 1);
			if (AppConfig.debugLog) {
				Log.d("EBDLDownloader", "download values=" + values);
			}

			int rows = countBookRows(context, bookIdString);
			if (rows == 0) {
				context.getContentResolver().insert(BookContract.booksUri, values);
			}
			// Counted even when the book already existed, so the result is the number of entries
			// read, not the number of rows inserted.
			++nCount;
		}
		} finally {
			br.close();
		}
		return nCount;
	}

	/**
	 * Decode an EBDL file
	 *
	 * @param uri
	 *            a URI points to EBDL uri
	 * @return URI if decoded successfully, or null if not
	 */
	public static String decodeEbdlUri(Uri uri) throws IOException {
		String decoded = null;
		int ver = 0;
		int year;
		int month1;
		int day1;
		int hour;
		int day2;
		int minutes;

		// Skips the ':' and the two characters after it. The rest must be longer than 18
		// characters; otherwise null is returned.
		if (uri != null && uri.getScheme().startsWith("ebdlid")) {
			int cidx = uri.toString().indexOf(':');
			String ebdlFile = uri.toString().substring(cidx + 3);
			if (AppConfig.debugLog) {
				Log.d("EBDLDownloader", "decodingEBDL=" + ebdlFile);
			}

			if (ebdlFile.length() > 18) {
				// the first 18 characters are the header
				String header = ebdlFile.substring(0, 18);
				String ranId = header.substring(0, 4);
				// Non-numeric version or time digits throw NumberFormatException, which is not
				// caught here.
				ver = Integer.parseInt(header.substring(4, 6));
				String timestring = header.substring(6, 18);
				year = Integer.parseInt(timestring.substring(0, 2));
				month1 = Integer.parseInt(timestring.substring(2, 4));
				day1 = Integer.parseInt(timestring.substring(4, 6));
				hour = Integer.parseInt(timestring.substring(6, 8));
				minutes = Integer.parseInt(timestring.substring(8, 10));
				day2 = Integer.parseInt(timestring.substring(10, 12));
				String key;
				try {
					switch (ver) {
					case 0:
						// Version 0 carries the body as plain text; versions above 10 leave
						// decoded null.
						decoded = ebdlFile.substring(18);
						break;
					case 1:
						key = CryptoUtils.hash("SALT_V1_PLACEHOLDER" + header, "MD5");
						decoded = xorDecrypt(ebdlFile.substring(18), key);
						break;
					case 2:
						key = CryptoUtils.hash("SALT_V2_PLACEHOLDER" + header, "MD5");
						decoded = xorDecrypt(ebdlFile.substring(18), key);
						break;
					case 3:
						key = CryptoUtils.hash("SALT_V3_PLACEHOLDER" + header, "MD5");
						decoded = xorDecrypt(ebdlFile.substring(18), key);
						break;
					case 4:
						key = CryptoUtils.hash("SALT_V4_PLACEHOLDER" + header, "MD5");
						decoded = xorDecrypt(ebdlFile.substring(18), key);
						break;
					case 5:
						key = CryptoUtils.hash("SALT_V5_PLACEHOLDER" + header, "MD5");
						decoded = xorDecrypt(ebdlFile.substring(18), key);
						break;
					case 6:
						key = CryptoUtils.hash("SALT_V6_PLACEHOLDER" + header, "MD5");
						decoded = xorDecrypt(ebdlFile.substring(18), key);
						break;
					case 7:
						key = CryptoUtils.hash("SALT_V7_PLACEHOLDER" + header, "MD5");
						decoded = xorDecrypt(ebdlFile.substring(18), key);
						break;
					case 8:
						key = CryptoUtils.hash("SALT_V8_PLACEHOLDER" + header, "MD5");
						decoded = xorDecrypt(ebdlFile.substring(18), key);
						break;
					case 9:
						key = CryptoUtils.hash("SALT_V9_PLACEHOLDER" + header, "MD5");
						decoded = xorDecrypt(ebdlFile.substring(18), key);
						break;
					case 10:
						key = CryptoUtils.hash("SALT_V10_PLACEHOLDER" + header, "MD5");
						decoded = xorDecrypt(ebdlFile.substring(18), key);
						break;
					default:
						// ERROR
						break;
					}
					if (AppConfig.debugLog) {
						Log.d("EBDLDownloader", String.format("EBDL Header RAND[%4s] VER[%2s] TIME[%02d-%02d-%02d %02d:%02d:%02d]", ranId, ver, month1, hour, day2, minutes,
								day1, year));
						Log.d("EBDLDownloader", "decoded=" + decoded);
					}
				} catch (NoSuchAlgorithmException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
					return null;
				}
			}
		}
		return decoded;
	}

	private static String xorDecrypt(String string, String key) {
		StringBuffer decodedString = new StringBuffer();
		int indexEncrypted = 0, indexKey = 0;
		// Each pair of hex digits is one byte, XORed with the next key pair and wrapping to the
		// key's start. For example, body 41 with key pair 03 gives 0x42, 'B'. An odd-length body
		// throws StringIndexOutOfBoundsException.
		while (indexEncrypted < string.length()) {
			int charEnc = Integer.parseInt(string.substring(indexEncrypted, indexEncrypted + 2), 16);
			int charKey = Integer.parseInt(key.substring(indexKey, indexKey + 2), 16);

			int charDec = charEnc ^ charKey;

			decodedString.append(Character.toChars(charDec));

			indexEncrypted += 2;
			indexKey += 2;

			if (indexKey >= key.length()) {
				indexKey = 0;
			}
		}
		return decodedString.toString();
	}
}
