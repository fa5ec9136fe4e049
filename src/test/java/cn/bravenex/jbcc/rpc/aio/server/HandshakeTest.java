/*
 * Runs a real server on a free local port and drives its handshake from client peers. Step 1 sends
 * "hello" encrypted with the token and gets "hello;" plus an encrypted challenge, step 2 sends the
 * decrypted challenge back and gets the server key, and step 3 sends a certificate and a
 * connectId. Each Peer queues whatever reaches it, so every send can wait for the next reply or
 * close.
 */
package cn.bravenex.jbcc.rpc.aio.server;

import cn.bravenex.cipher.rsa.AesUtil;
import cn.bravenex.cipher.rsa.RsaUtil;
import cn.bravenex.jbcc.rpc.aio.engage.AioSessionCache;
import cn.bravenex.jbcc.rpc.aio.engage.ClientPiplineProcessor;
import cn.bravenex.jbcc.rpc.aio.engage.HandlerPipline;
import cn.bravenex.jbcc.rpc.aio.engage.StringProtocol;
import cn.bravenex.jbcc.rpc.aio.handler.InHandler;
import cn.bravenex.tdmsp.Msp;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.smartboot.socket.StateMachineEnum;
import org.smartboot.socket.transport.AioQuickClient;
import org.smartboot.socket.transport.AioSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HandshakeTest {
	private static final String TOKEN = "token";
	private static final String CLOSED = "closed";
	private static int port;
	private static String root;
	private static String peer;

	/**
	 * A peer whose pipeline queues what arrives, and CLOSED when its session closes.
	 */
	static class Peer extends ClientPiplineProcessor<String> implements InHandler<String> {
		/**
		 * Filled on the I/O thread and read on the test thread; poll lets send wait with a limit.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		final AioSession<String> session;

		Peer() throws Exception {
			// Added before the client connects, so nothing can arrive before this handler is in
			// place.
			pipline.addLast(this);
			session = new AioQuickClient<>("127.0.0.1", port, new StringProtocol(), this).start();
		}

		@Override
		public void process(AioSession<String> session, String msg) {
			pipline.process(session, msg);
		}

		@Override
		public void stateEvent(AioSession<String> session, StateMachineEnum state, Throwable throwable) {
			if (state == StateMachineEnum.SESSION_CLOSED) {
				// A close is queued as CLOSED, so a test can tell a refusal from silence, which
				// gives null.
				received.add(CLOSED);
			}
		}

		@Override
		public void channelRead(HandlerPipline.HandlerContext context, Object msg) {
			received.add((String) msg);
		}

		@Override
		public void exceptionCaught(HandlerPipline.HandlerContext context, Throwable cause) {
		}

		String send(String msg, long millis) throws Exception {
			session.write(msg);
			// Gives the next queued item, which may be an earlier message, or null once millis
			// pass.
			return received.poll(millis, TimeUnit.MILLISECONDS);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		root = AioRpcServer.readLine("src/test/resources/root.b64");
		peer = AioRpcServer.readLine("src/test/resources/peer.b64");
		// Binds port 0 to get a free port, then frees it for the server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// "serverKey" is the text step 2 must bring back.
		new AioRpcServer(port, TOKEN, new ServerKey("serverKey", root)).start();
	}

	/**
	 * Steps 1 and 2, then step 3; returns what step 3 brings within a second.
	 */
	private static String handshake(Peer client, String certificate, String connectId) throws Exception {
		// The reply splits on ";" into the echoed text and the encrypted challenge.
		String[] answer = client.send(AesUtil.encrypt("hello", TOKEN), 5000).split(";");
		assertEquals("hello", answer[0]);
		// A wrong answer gets neither a reply nor a close within 500 ms, so the right answer can
		// still follow.
		assertNull(client.send("not the challenge", 500));
		assertEquals("serverKey", client.send(AesUtil.decrypt(answer[1], TOKEN), 5000));
		// Certificate and connectId joined by ";"; null means the server stayed silent for a
		// second, CLOSED means it refused.
		return client.send(certificate + ";" + connectId, 1000);
	}

	private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 checks 20 ms apart, about two seconds, for work done on server threads.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void signedPeerIsAdmittedAndItsConnectIdHeld() throws Exception {
		Peer client = new Peer();
		assertNull(handshake(client, peer, "peer-1"));
		String peerKey = RsaUtil.getPublicKey(Msp.base64StringToCert(peer).getPublicKey());
		// The server keeps the peer certificate's key in the same Base64 form RsaUtil gives.
		assertTrue(AioRpcServer.getStringServerProcessor().getClientKeyMap().containsValue(peerKey));
		// the root certificate validates against itself, but has another key
		assertEquals(CLOSED, handshake(new Peer(), root, "peer-1"));
		client.session.close();
		// The key leaves the map only after the close is handled on a server thread.
		assertTrue(eventually(() -> !AioRpcServer.getStringServerProcessor().getClientKeyMap().containsValue(peerKey)));
	}

	@Test
	public void wrongTokenOrLeavingPeerLeavesNoHandshakeState() throws Exception {
		// A hello encrypted with the wrong token closes the session.
		assertEquals(CLOSED, new Peer().send(AesUtil.encrypt("hello", "wrong"), 5000));
		Peer leaving = new Peer();
		assertTrue(leaving.send(AesUtil.encrypt("hello", TOKEN), 5000).startsWith("hello;"));
		leaving.session.close();
		// A peer leaving after step 1 must leave no entry in the handshake cache.
		assertTrue(eventually(AioSessionCache.getCmap()::isEmpty));
	}

	@Test
	public void certificateNotSignedByRootIsRefused() throws Exception {
		// Arguments swapped: root is not signed by the peer's key, so validation fails.
		assertFalse(Msp.validateCert(Msp.base64StringToCert(peer), Msp.base64StringToCert(root)));
	}
}
