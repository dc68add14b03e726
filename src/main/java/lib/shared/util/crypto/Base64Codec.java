package lib.shared.util.crypto;

import java.util.Base64;

public final class Base64Codec {
	private Base64Codec() {
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Line breaks in the text are ignored.
	 */
	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
