package cn.bravenex.cipher.rsa;

import java.security.PublicKey;
import java.util.Base64;

public class RsaUtil {
	/**
	 * @return the key's encoded bytes as Base64 text
	 */
	public static String getPublicKey(PublicKey publicKey) {
		return Base64.getEncoder().encodeToString(publicKey.getEncoded());
	}
}
