/*
 * Encrypts or decrypts a whole byte array with AES in one doFinal call, building a new Cipher on
 * each call.
 */
package lib.shared.util.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 with a key made from the MD5 of the key text.
 */
public final class AesCipher {
	private AesCipher() {
	}

	public static byte[] encrypt(byte[] data, String key) throws GeneralSecurityException {
		return run(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decrypt(byte[] data, String key) throws GeneralSecurityException {
		return run(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] run(int mode, byte[] data, String key) throws GeneralSecurityException {
		// MD5 always gives 16 bytes, so the key is 128 bits whatever the length of the key text.
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
		return cipher.doFinal(data);
	}
}
