/*
 * Encrypts and decrypts UTF-8 text with AES-GCM, taking the 32-byte AES key from the SHA-256 of
 * the key text. encrypt and decrypt both build their Cipher through the same helper, so both sides
 * derive the same key and tag length.
 */
package cn.bravenex.cipher.rsa;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM keyed with the SHA-256 of the key text: decrypting with another key always throws.
 * Cipher text: Base64 of a random 12-byte IV, the encrypted bytes and their tag.
 */
public class AesUtil {
	/**
	 * GCM's usual nonce size; decrypt relies on it to split the IV off the front of the input.
	 */
	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String content, String key) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV on each call, so the same text and key give different output each time.
		RANDOM.nextBytes(iv);
		byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(content.getBytes(StandardCharsets.UTF_8));
		// copyOf makes the output IV plus data long, with the IV already in its first 12 bytes;
		// for "hello" the data is 5 + 16 tag bytes, out is 33 bytes, 44 Base64 characters.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + data.length);
		System.arraycopy(data, 0, out, IV_LENGTH, data.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public static String decrypt(String content, String key) throws GeneralSecurityException {
		byte[] in = Base64.getDecoder().decode(content);
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH));
		// The rest is cipher text plus tag; doFinal checks the tag before giving back any text.
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The 32-byte digest gives AES-256; 128 is the tag length in bits.
		cipher.init(mode, new SecretKeySpec(digest, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
