/*
 * Starts the TCP server: each instance keeps its port, token and server key and, on start, gives
 * itself to one static StringServerProcessor shared by all instances, then opens an AioQuickServer
 * with the length-prefixed string protocol. main reads the certificate files, takes the public key
 * from the server certificate and starts a server with it.
 */
package cn.bravenex.jbcc.rpc.aio.server;

import cn.bravenex.cipher.rsa.RsaUtil;
import cn.bravenex.jbcc.ConnectionFactory;
import cn.bravenex.jbcc.rpc.aio.engage.StringProtocol;
import cn.bravenex.jbcc.rpc.aio.engage.StringServerProcessor;
import cn.bravenex.tdmsp.Msp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.smartboot.socket.transport.AioQuickServer;

public class AioRpcServer {
	/**
	 * One processor for every instance, reachable through getStringServerProcessor without an
	 * instance.
	 */
	private static final StringServerProcessor stringServerProcessor = new StringServerProcessor();
	/**
	 * Step 3 sends a whole certificate, larger than smart-socket's default read buffer.
	 */
	private static final int READ_BUFFER_SIZE = 8192;
	private final int port;
	private final String token;
	private final ServerKey key;

	public AioRpcServer(int port, String token, ServerKey key) {
		this.port = port;
		this.token = token;
		this.key = key;
	}

	public void start() throws IOException {
		// Done before the server opens, so the processor holds this server before any connection
		// comes in.
		stringServerProcessor.setAioRpcServer(this);
		new AioQuickServer<>(port, new StringProtocol(), stringServerProcessor).setReadBufferSize(READ_BUFFER_SIZE).start();
	}

	public static StringServerProcessor getStringServerProcessor() {
		return stringServerProcessor;
	}

	public String getToken() {
		return token;
	}

	public ServerKey getKey() {
		return key;
	}

	/**
	 * @param args port, token, root certificate file, server certificate file (each one line of Base64 DER)
	 */
	public static void main(String[] args) throws Exception {
		// Turns on the switch ConnectionFactory describes as console output.
		ConnectionFactory.soutSwitch = true;
		// Only the server certificate's public key is kept, as Base64 of its encoded bytes.
		String publicKey = RsaUtil.getPublicKey(Msp.base64StringToCert(readLine(args[3])).getPublicKey());
		// The port comes from args[0] and fails on non-numeric text; the root certificate text
		// goes in unchanged.
		new AioRpcServer(Integer.parseInt(args[0]), args[1], new ServerKey(publicKey, readLine(args[2]))).start();
	}

	static String readLine(String file) throws IOException {
		// trim drops a trailing newline, which Base64's basic decoder would refuse.
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
	}
}
