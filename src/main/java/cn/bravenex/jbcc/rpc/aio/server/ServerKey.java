package cn.bravenex.jbcc.rpc.aio.server;

public class ServerKey {
	private final String publicKey;
	private final String rootCertBase64String;

	/**
	 * @param publicKey            服务端公钥, Base64
	 * @param rootCertBase64String 根证书, Base64 of its DER bytes
	 */
	public ServerKey(String publicKey, String rootCertBase64String) {
		this.publicKey = publicKey;
		this.rootCertBase64String = rootCertBase64String;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getRootCertBase64String() {
		return rootCertBase64String;
	}
}
