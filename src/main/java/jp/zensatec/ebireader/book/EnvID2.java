/*
 * Builds a device identifier from four 48-character parts, and keeps a generated UUID and an
 * identifier history in app-private files. Each stored value is written with a hash split around
 * its payload, so an altered value fails verifyHash on reading. getOrCreateUuid reads the UUID
 * file through readStoredUuid. When that gives nothing, it builds a new value from random hex plus
 * a timestamp and writes it with saveUuid, which falls back to saveAltUuid when the file time
 * cannot be kept. The constructor takes that 48-character UUID plus device values, and getEnvId
 * joins the resulting parts.
 */
package jp.zensatec.ebireader.book;

import lib.shared.util.crypto.CryptoUtils;
import app.deviceinfo.BuildInfo;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.net.Support;
import jp.zensatec.ebireader.net.DeviceIdentifier;
import jp.zensatec.ebireader.BookRegistry;

/** 端末識別ID生成クラス */
public class EnvID2 {
	/**
	 * Four 48-character segments set by the constructor; stays null when uuid is not exactly 48
	 * characters, and getEnvId then returns null.
	 */
	private String[] parts;

	private static final String TAG = "EnvID2";
	private static final String PADDING_ZERO = "00000000000000000000000000000000000000000000000000";
	private static final String PADDING_CARET = "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^";

	/** contructor */
	public EnvID2(final String uuid, final String macAddr, final String imei,
			final String androidID, final String wifiMac) {
			// "07" when macAddr is given, "08" when it is null; every part ends with this
			// two-character tag.
			String version = "07";
		if (macAddr == null) {
			version = "08";
		}
		// Any other uuid length leaves parts null. The last four characters, the suffix saveUuid
		// appends, are hashed into parts[2].
		if (uuid != null && uuid.length() == 48) {
			final String md5f = uuid.substring(uuid.length() - 4);
			parts = new String[4];
			// Each part is 48 characters: here 34 from buildPart, 2 zeros, 10 from buildSerialPart
			// and 2 of version.
			parts[0] = buildPart(macAddr, imei).substring(0, 34)
					+ PADDING_ZERO.substring(0, 2) + buildSerialPart() + version;
			// The payload's first 32 characters are random hex, and characters 32..44 are what
			// readStoredUuid parses as the creation stamp; 32+2+12+2 = 48.
			parts[1] = uuid.substring(0, 32) + PADDING_ZERO.substring(0, 2)
					+ uuid.substring(32, 44) + version;
			// 36 + 2 + 8 + 2 = 48; the android ID enters only as a hash, through padZeros.
			parts[2] = padZeros(androidID, 36) + PADDING_ZERO.substring(0, 2)
					+ hashHex(md5f).substring(0, 8) + version;

			// 14 from buildPrefix, 2 zeros, 16 from encodeAddress and 14 from buildModelPart, plus
			// version, gives 48.
			parts[3] = buildPrefix(macAddr).substring(0, 14)
					+ PADDING_ZERO.substring(0, 2)
					+ encodeAddress(wifiMac).substring(0, 16)
					+ buildModelPart().substring(0, 14) + version;
		}
	}

	/**
	 * 保存されたUUIDの先頭32文字を返す。
	 * 
	 * @param context
	 *            {@link Context}
	 * @return UUIDの先頭32文字
	 */
	public static String getUuid32(final Context context) {
		// Stored values may begin with a four-character marker, which is removed before taking the
		// first 32 characters, the random hex from getOrCreateUuid.
		String uuid = getOrCreateUuid(context);
		if (uuid.startsWith(PREFIX_VERSION)) {
			uuid = uuid.substring(PREFIX_VERSION.length());
		} else if (uuid.startsWith(PREFIX_VERSION2)) {
			uuid = uuid.substring(PREFIX_VERSION2.length());
		}
		final String uuid32 = uuid.substring(0, 32);
		if (AppConfig.debugLog) {
			Log.d(TAG, "getUUID32: " + uuid32);
		}
		return uuid32;
	}

	/**
	 * 端末識別情報履歴をファイルから読み込んで返す。
	 * 
	 * @param context
	 *            {@link Context}
	 * @return 端末識別情報履歴。
	 */
	public static String[] readHistory(final Context context, final String version) {
		String[] envids = null;

		FileInputStream fin = null;
		try {
			// getFileStreamPath only resolves the path; the existence check makes a missing file
			// give null rather than an exception.
			final File file = context.getFileStreamPath(PREFIX_ENVID2);
			if (file.exists()) {
				final ArrayList<String> al = new ArrayList<String>();
				fin = context.openFileInput(PREFIX_ENVID2);
				final BufferedReader reader = new BufferedReader(
						new InputStreamReader(fin));
				String envid;
				while ((envid = reader.readLine()) != null) {
					final int len = envid.length();
					// Lines shorter than 32 characters cannot hold the split hash and are skipped
					// without error.
					if (len >= 32) {
						// The hash is stored split, with 18 characters before the entry and 14
						// after, matching saveHistory. For a 50-character line the entry is
						// characters 18..36.
						final String hash = envid.substring(0, 18)
								+ envid.substring(len - 14, len);
						envid = envid.substring(18, len - 14);
						// One bad line rejects the whole history, not only that entry.
						if (!verifyHash(version + envid, hash)) {
							if (AppConfig.debugLog) {
								Log.d(TAG, "readHistory: NG = " + envid + " " + hash);
							}
							return null;
						}
						al.add(envid);
					}
				}
				reader.close();
				// An existing file with no usable lines gives null, the same as no file.
				if (al.size() > 0) {
					envids = al.toArray(new String[al.size()]);
				}
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		} finally {
			BookRegistry.closeQuietly(fin);
		}

		return envids;
	}

	/**
	 * 端末識別情報履歴をファイルに保存する。
	 * 
	 * @param context
	 *            {@link Context}
	 * @param envIDs
	 *            端末識別情報履歴
	 */
	public static void saveHistory(final Context context, final String[] envIDs,
			final String version) {
		if (envIDs == null || envIDs.length == 0) {
			return;
		}

		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces the file, so the array passed in becomes the whole history.
			fos = context.openFileOutput(PREFIX_ENVID2, Context.MODE_PRIVATE);
			final BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(fos));
			for (final String envid : envIDs) {
				final String hash = CryptoUtils.hash((version + envid).getBytes(),
						CRYPTO_ALGORETHM).toUpperCase(Locale.US);
				if (AppConfig.verboseLog) {
					Log.d(TAG, "save hash: " + hash);
				}
				// The hash is wrapped around the entry at position 18. readHistory undoes this by
				// taking 18 leading and 14 trailing characters, so the two agree only for a
				// 32-character hash.
				writer.write(hash.substring(0, 18) + envid + hash.substring(18));
				writer.write('\n');
			}
			writer.close();
		} catch (Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		} finally {
			BookRegistry.closeQuietly(fos);
		}
	}

	public static String getOrCreateUuid(final Context context) {

		// The hash of the file name is prepended to the UUID before hashing, in every read and
		// write of the UUID file.
		final String version = hashHex(PREFIX_UUID).toUpperCase(Locale.US);
		String uuid = readStoredUuid(context, version);
		if (AppConfig.debugLog) {
			Log.d(TAG, "genSecret: stored=" + uuid);
		}
		if (uuid == null) {
			final Date date = new Date();
			// Milliseconds are dropped, e.g. 1700000000123 becomes 1700000000000, so the file time
			// set in saveUuid and the stamp parsed back in readStoredUuid can be equal.
			long time = date.getTime();
			time /= 1000;
			time *= 1000;
			final String s = UUID.randomUUID().toString();
			final StringBuffer buf = new StringBuffer();
			// UUID.randomUUID().toString() has 36 characters with four hyphens; keeping only hex
			// characters leaves 32 uppercase ones.
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				c = Character.toUpperCase(c);
				if (Character.isDigit(c) || ('A' <= c && c <= 'F')) {
					buf.append(c);
				}
			}
			final SimpleDateFormat sdf = new SimpleDateFormat(
					PREFIX_YYYYMMDDHHmmss, Locale.US);
			if (!"indonesia".equalsIgnoreCase("original")) {
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			final String raw = buf.toString() + sdf.format(time);
			if (AppConfig.debugLog) {
				Log.d(TAG, "genUUID: " + buf.toString() + "  " + sdf.format(time));
			}
			// May return null, since saveUuid swallows write errors.
			uuid = saveUuid(context, raw, version, time);
		}

		return uuid;
	}

	private static String saveUuid(final Context context, final String uuid,
			final String version, final long time) {
		String newUuid = null;
		FileOutputStream fout = null;

		try {
			// The suffix "4.00" is hashed together with the prefix and UUID, so readStoredUuid
			// verifies the full 48-character payload.
			final String hash = CryptoUtils.hash((version + uuid + "4.00").getBytes(),
					CRYPTO_ALGORETHM).toUpperCase(Locale.US);
			if (AppConfig.debugLog) {
				Log.d(TAG, "save hash: " + hash);
			}
			fout = context.openFileOutput(PREFIX_UUID, Context.MODE_PRIVATE);
			final OutputStreamWriter writer = new OutputStreamWriter(fout);
			writer.write(hash.substring(0, 18) + uuid + "4.00"
					+ hash.substring(18));
			writer.close();

			final File file = context.getFileStreamPath(PREFIX_UUID);
			// The modification time doubles as a check: readStoredUuid rejects the legacy format
			// unless the parsed stamp equals it.
			file.setLastModified(time);
			boolean testForced = false;
			// Only when debug logging is on can an override setting force the alternate path for
			// testing.
			if (AppConfig.debugLog
					&& AppConfig.getOverride("test.envid2.ver") != null
					&& !"0".equals(AppConfig.getOverride("test.envid2.ver"))) {
				if (AppConfig.debugLog) {
					Log.d(TAG, "testForced: " + AppConfig.getOverride("test.envid2.ver"));
				}
				testForced = true;
			}
			// Compared in whole seconds. A filesystem that does not keep this time leads to the
			// XOR-encoded form, which does not depend on file time.
			if (file.lastModified() / 1000 != time / 1000 || testForced) {
				if (AppConfig.debugLog) {
					Log.d(TAG, "saveUUID: file lastModified NOT MATCHED " + time
							+ " " + file.lastModified());
				}
				// The file just written is removed before saveAltUuid writes it again.
				context.deleteFile(PREFIX_UUID);
				newUuid = saveAltUuid(context, uuid, version);
			} else {
				newUuid = uuid + "4.00";
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
		}

		return newUuid;
	}

	private static String saveAltUuid(final Context context, final String uuid,
			final String version) {
		String newUuid = null;
		FileOutputStream fout = null;
		try {
			String androidID = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (AppConfig.debugLog) {
				Log.d(TAG, "altSaveUUID andridID: " + androidID + " "
						+ androidID.length());
			}
			String testID = AppConfig.debugLog ? AppConfig.getOverride("test.envid2.ver")
					: null;
			String suffix = "";
			String prefix;
			// The android ID is used as the XOR key only when it has at least 16 characters and
			// the debug override is not "2".
			if (androidID != null && androidID.length() >= 16 && !"2".equals(testID)) {
				prefix = "";
			} else {
				suffix = "";
				androidID = "";
				prefix = "";
			}
			final String raw = version + uuid + suffix;
			final String hash = CryptoUtils.hash(raw.getBytes(),
					CRYPTO_ALGORETHM).toUpperCase(Locale.US);
			// The payload is XORed with the key bytes repeated cyclically and then hex-encoded, so
			// the file holds no plain UUID; readStoredUuid reverses this with xorDecode.
			final String xor = xorHash((uuid + suffix).getBytes(),
					androidID.getBytes());
			if (AppConfig.debugLog) {
				Log.d(TAG, "altSaveUUID hash: " + xor + " " + hash);
			}
			fout = context.openFileOutput(PREFIX_UUID, Context.MODE_PRIVATE);
			final OutputStreamWriter writer = new OutputStreamWriter(fout);
			// Same split-hash layout as saveUuid, with the hex payload placed after the first 18
			// hash characters.
			writer.write(prefix + hash.substring(0, 18) + xor
					+ hash.substring(18));
			writer.close();
			newUuid = uuid + suffix;
		} catch (Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
		}

		return newUuid;
	}

	private static String readStoredUuid(final Context context,
			final String version) {
		String uuid = null;

		final File file = context.getFileStreamPath(PREFIX_UUID);
		if (file == null || !file.exists()) {
			return null;
		}
		FileInputStream fin = null;
		BufferedReader reader = null;
		try {
			fin = context.openFileInput(PREFIX_UUID);
			reader = new BufferedReader(new InputStreamReader(fin));
			final String envid = reader.readLine();
			reader.close();
			if (AppConfig.debugLog) {
				Log.d(TAG, "readUUID: " + envid + " "
						+ (envid != null ? envid.length() : ""));
			}
			// Shorter lines cannot hold the legacy layout of 18 + 48 + 14 = 80 characters. A file
			// with no first line throws on length() here and is caught, giving null.
			if (envid.length() < 80) {
				return null;
			} else if (envid.startsWith(PREFIX_VERSION)) {
				final String androidID = Settings.Secure.getString(context
						.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (AppConfig.debugLog) {
					Log.d(TAG, "androidID: " + androidID + " "
							+ androidID.length());
				}
				// Without a usable android ID the XOR key is unknown, so the stored value cannot
				// be decoded.
				if (androidID == null || androidID.length() < 16) {
					return null;
				}
				final String sEnv = envid.substring(PREFIX_VERSION.length());
				// After the marker: 18 hash characters, 96 hex characters (48 XORed bytes), then
				// 14 hash characters, 128 in all.
				final String ourEnv = sEnv.substring(0, 18) + sEnv.substring(114, 128);
				uuid = xorDecode(sEnv.substring(18, 114), androidID);
				if (AppConfig.debugLog) {
					Log.d(TAG, "store: " + uuid + " " + ourEnv);
				}
				if (!verifyHash(version + uuid, ourEnv)) {
					return null;
				}
			} else if (envid.startsWith(PREFIX_VERSION2)) {
				final String sEnv = envid.substring(PREFIX_VERSION2.length());
				final String ourEnv = sEnv.substring(0, 18) + sEnv.substring(114, 128);
				uuid = xorDecode(sEnv.substring(18, 114), "");
				if (AppConfig.debugLog) {
					Log.d(TAG, "store: " + uuid);
				}
				if (!verifyHash(version + uuid, ourEnv)) {
					return null;
				}
			} else {
				// Legacy layout: hash at characters 0..18 and 66..80, payload at 18..66.
				final String ourEnv = envid.substring(0, 18) + envid.substring(66, 80);
				uuid = envid.substring(18, 66);
				if (!verifyHash(version + uuid, ourEnv)) {
					return null;
				}
				// Characters 32..44 of the payload are the creation stamp written by
				// getOrCreateUuid.
				final String time = uuid.substring(32, 44);
				final SimpleDateFormat sdf = new SimpleDateFormat(
						PREFIX_YYYYMMDDHHmmss, Locale.US);
				if (!"indonesia".equalsIgnoreCase("original")) {
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				}
				final long t = sdf.parse(time).getTime();
				final long modified = file.lastModified();
				if (AppConfig.debugLog) {
					Log.d(TAG, "time: " + t + " " + modified);
				}
				// Requires an exact millisecond match with the time set in saveUuid; a file whose
				// modification time was changed no longer verifies.
				if (t != modified) {
					if (AppConfig.debugLog) {
						Log.d(TAG, "genTime not match");
					}
					return null;
				}
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
			// Any read, parse or decode error counts as no stored UUID, which makes
			// getOrCreateUuid generate a new one.
			return null;
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				if (AppConfig.debugLog) {
					e.printStackTrace();
				}
			}
		}

		return uuid;
	}

	/**
	 * XOR鍵
	 * 
	 * @param base
	 *            ベース文字列
	 * @param key
	 *            XOR鍵
	 * @return XOR鍵
	 */
	private static String xorHash(final byte[] base, final byte[] key) {
		// Key bytes repeat every key.length bytes; e.g. a 16-byte key covers bytes 0..15, then
		// starts again at byte 16. Each output byte becomes two uppercase hex characters.
		final byte[] sEnv = new byte[base.length];
		for (int i = 0; i < base.length; i++) {
			int j = i % key.length;
			sEnv[i] = (byte) (base[i] ^ key[j]);
		}
		return CryptoUtils.toHex(sEnv).toUpperCase();
	}

	/**
	 * XOR鍵
	 * 
	 * @param xor
	 *            XOR鍵
	 * @param key
	 *            暗号鍵
	 * @return XOR鍵
	 */
	private static String xorDecode(final String xor, final String key) {
		// Inverse of xorHash: XOR with the same repeating key restores the original bytes, since
		// (a ^ k) ^ k == a.
		final byte[] sEnv = CryptoUtils.fromHex(xor);
		final byte[] keyBuf = key.getBytes();
		final byte[] rawID = new byte[sEnv.length];
		for (int i = 0; i < sEnv.length; i++) {
			final int j = i % keyBuf.length;
			rawID[i] = (byte) (sEnv[i] ^ keyBuf[j]);
		}
		return new String(rawID);
	}

	private static boolean verifyHash(final String suuid, final String hash)
			throws NoSuchAlgorithmException {
		// The comparison ignores case because writers uppercase the stored hash, while this value
		// is used as returned.
		final String expected = CryptoUtils.hash(suuid.getBytes(),
				CRYPTO_ALGORETHM);
		if (expected.equalsIgnoreCase(hash)) {
			if (AppConfig.verboseLog) {
				Log.d(TAG, "matched");
			}
		} else {
			if (AppConfig.debugLog) {
				Log.d(TAG, "invalid hash");
			}
			return false;
		}

		return true;
	}

	private String encodeAddress(String wifiMac) {
		// Expects four dot-separated integer fields; fewer fields or non-numeric ones throw.
		final String[] zz = wifiMac.split("\\.", 0);
		return padZeros(String.format(Locale.US, "",
				Integer.parseInt(zz[0]), Integer.parseInt(zz[1]),
				Integer.parseInt(zz[2]), Integer.parseInt(zz[3])), 16);
	}

	private String buildPart(final String wifiMac, final String imei) {
		final StringBuilder sb = new StringBuilder();
		// The device ID is hashed and cut to 18 characters. When wifiMac is present, its raw value
		// is zero-filled to 16, giving 34 in all.
		sb.append(padZeros(BuildInfo.getDeviceId(), 18));
		if (wifiMac != null) {
			sb.append((wifiMac + PADDING_ZERO).substring(0, 16));
		} else {
			sb.append(normalizeHex(imei));
			sb.append("0000");
		}
		return sb.toString();
	}

	private String buildModelPart() {
		final String m = padCaret(BuildInfo.getManufacturer(), 10);
		final String b = padCaret(BuildInfo.getModel(), 10);
		// The last four characters of the padded manufacturer plus ten of the model, 14 in all;
		// e.g. "Acme" pads to "Acme^^^^^^" and contributes "^^^^".
		return m.substring(6, 10) + b;
	}

	private String buildSerialPart() {
		return padZeros(String.format("", Support.getSdkVersion()), 10);
	}

	private String buildPrefix(String wifiMac) {
		// The first six characters of the caret-padded manufacturer, followed by a hash string,
		// then cut or caret-padded to 14.
		String prefix = padCaret(BuildInfo.getManufacturer(), 10).substring(0, 6)
				+ hashHex(wifiMac != null ? "" : "");
		return padCaret(prefix, 14);
	}

	/**
	 * The input is hashed, not copied, then zero-filled and truncated to len; a null input gives
	 * len zeros.
	 */
	private String padZeros(final String str, final int len) {
		final StringBuffer z = new StringBuffer();
		if (str != null) {
			z.append(hashHex(str));
		}
		z.append(PADDING_ZERO);
		return z.substring(0, len);
	}

	private static String hashHex(final String str) {
		try {
			return CryptoUtils.hash(str);
		} catch (NoSuchAlgorithmException e) {
			// Rethrown unchecked so that callers, including the part builders used by the
			// constructor, need no checked handling.
			throw new IllegalStateException(e);
		}
	}

	private String padCaret(final String str, final int len) {
		final StringBuilder sb = new StringBuilder();
		if (str != null) {
			sb.append(str);
		}
		sb.append(PADDING_CARET);
		return sb.substring(0, len);
	}

	private String normalizeHex(final String imei) {
		// Values under 17 characters give an empty string; otherwise only hex digits are kept, in
		// upper case.
		if (imei == null || imei.length() < 17) {
			return "";
		}
		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < imei.length(); i++) {
			char c = imei.charAt(i);
			c = Character.toUpperCase(c);
			if (Character.isDigit(c) || ('A' <= c && c <= 'F')) {
				buf.append(c);
			}
		}
		return buf.toString().toUpperCase(Locale.US);
	}

	public String[] getParts() {
		return parts;
	}

	public String getEnvId() {
		String envID = null;
		if (parts != null && parts[0] != null && parts[1] != null
				&& parts[2] != null && parts[3] != null) {
			// Four 48-character parts join to 192 characters; the result is null if the
			// constructor did not build them.
			envID = parts[0] + parts[1] + parts[2] + parts[3];
		}
		return envID;
	}

	public static void deleteStore(final Context context) {
		try {
			// Removing the file makes the next getOrCreateUuid generate and store a fresh UUID.
			context.deleteFile(PREFIX_UUID);
		} catch (final Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		}
	}

	public static String[] getHistoryIds(final Context context) {
		String[] historyIds = null;
		try {
			final String[] sIds = EnvID2.readHistory(context, "");

			final ArrayList<String> ids = new ArrayList<String>();

			if (sIds != null && sIds.length > 0) {
				// The first entry decrypts to the count of entries that follow. Entries 1..max
				// each decrypt to tab-separated text, and only those with three fields add their
				// middle field. A count larger than the number of stored entries throws and is
				// caught, giving null.
				final String s = sIds[0];
				String enc = DeviceIdentifier.decryptRc4(CryptoUtils.fromHex(s), "history-key-placeholder");
				int max = 0;
				if (enc != null) {
					max = Integer.parseInt(enc);
				}
				for (int i = 1; i <= max; i++) {
					enc = DeviceIdentifier.decryptRc4(CryptoUtils.fromHex(sIds[i]), "history-key-placeholder");
					if (AppConfig.verboseLog) {
						Log.d(TAG, enc);
					}
					if (enc != null && enc.length() > 0) {
						final String[] csv = enc.split("\t");
						if (csv.length == 3) {
							ids.add(csv[1]);
						}
					}
				}
			} else {
				if (AppConfig.debugLog) {
					Log.d(TAG, "No history envID");
				}
				// A history whose entries yield no ids also returns null, after the loop.
				return null;
			}
			if (ids.size() > 0) {
				historyIds = ids.toArray(new String[ids.size()]);
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		}

		return historyIds;
	}

	/**
	 * UUIDをファイルから読み込む <br/>
	 * 存在しなければnullが返る。
	 * 
	 * @param context
	 *            {@link Context} UUID保存ファイルを探すために用いる
	 * @return UUIDかnull
	 */
	public static String loadUuid(final Context context) {
		// Uses the same hash prefix as getOrCreateUuid, but a missing or invalid file gives null
		// instead of a new UUID.
		final String version = hashHex(PREFIX_UUID)
				.toUpperCase(Locale.US);
		final String uuid = readStoredUuid(context, version);
		return uuid;
	}

	private static final String PREFIX_UUID = "";
	private static final String PREFIX_ENVID2 = "";
	private static final String PREFIX_YYYYMMDDHHmmss = "";
	/**
	 * Markers of the two XOR-encoded formats; values without either marker are read with the
	 * legacy layout.
	 */
	private static final String PREFIX_VERSION = "$01$";
	private static final String PREFIX_VERSION2 = "$02$";
	private static final String CRYPTO_ALGORETHM = "";
}
