package cn.bravenex.jbcc.net;

import java.util.concurrent.ConcurrentHashMap;

import org.smartboot.socket.transport.AioSession;

/**
 * The public keys admitted by the handshake, by connectId; one instance for the whole server.
 */
public class ConnectionCount {
	private static final ConnectionCount INSTANCE = new ConnectionCount();
	private final ConcurrentHashMap<String, String> publicKeys = new ConcurrentHashMap<>();

	public static ConnectionCount newInstance() {
		return INSTANCE;
	}

	/**
	 * @return false when connectId is already recorded for another public key
	 */
	public boolean checkSingle(String connectId, String publicKey) {
		return publicKey.equals(publicKeys.getOrDefault(connectId, publicKey));
	}

	public void handleConnection(String connectId, String publicKey, String orgName, AioSession session) {
		publicKeys.put(connectId, publicKey);
	}
}
