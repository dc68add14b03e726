/*
 * Hashes strings or bytes with any MessageDigest algorithm, MD5 by default, and returns lower-case
 * hex with two digits per byte. fromHex turns such text back into bytes.
 */
package lib.shared.util.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests as lower-case hex, and hex conversion.
 */
public final class CryptoUtils {
	private CryptoUtils() {
	}

	/**
	 * MD5 of the text's UTF-8 bytes.
	 */
	public static String hash(String text) throws NoSuchAlgorithmException {
		return hash(text, "MD5");
	}

	public static String hash(String text, String algorithm) throws NoSuchAlgorithmException {
		try {
			return hash(text.getBytes("UTF-8"), algorithm);
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public static String hash(byte[] data) throws NoSuchAlgorithmException {
		return hash(data, "MD5");
	}

	public static String hash(byte[] data, String algorithm) throws NoSuchAlgorithmException {
		return toHex(MessageDigest.getInstance(algorithm).digest(data));
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The high nibble is written first and a leading zero is kept, so the byte 0x0F gives
			// "0f" and the byte -1 gives "ff".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	public static byte[] fromHex(String hex) {
		// With odd-length text the last character is ignored. A character that is not hex makes
		// parseInt throw.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// parseInt gives 0..255 and the cast wraps it, so "ff" gives 255, which is stored as
			// -1.
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}
}
