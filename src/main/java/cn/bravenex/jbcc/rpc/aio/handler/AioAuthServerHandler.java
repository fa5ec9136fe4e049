/*
 * Runs a three-step handshake on a server session, tracking each session's progress in the shared
 * AioSessionCache map. In step one, the client's message is decrypted with the server token, a
 * random UUID is stored under AUTH, and the server replies with the client data plus the encrypted
 * UUID. In step two, the client must echo that UUID in plain text, and the server then answers
 * with its public key. In step three, the client sends a certificate and a connect id; once both
 * pass their checks, the handler records the client key, swaps itself for AioServerHandler and
 * drops the session's handshake entry.
 */
package cn.bravenex.jbcc.rpc.aio.handler;

import cn.bravenex.cipher.rsa.AesUtil;
import cn.bravenex.cipher.rsa.RsaUtil;
import cn.bravenex.jbcc.net.ConnectionCount;
import cn.bravenex.jbcc.rpc.aio.engage.AioSessionCache;
import cn.bravenex.jbcc.rpc.aio.engage.HandShakeStatus;
import cn.bravenex.jbcc.rpc.aio.engage.HandlerPipline;
import cn.bravenex.jbcc.rpc.aio.engage.StringServerProcessor;
import cn.bravenex.jbcc.rpc.aio.server.AioRpcServer;
import cn.bravenex.tdmsp.Msp;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.smartboot.socket.transport.AioSession;

public class AioAuthServerHandler implements InHandler<String> {
	/**
	 * Shared map, also cleared on session close by StringServerProcessor.
	 */
	private ConcurrentHashMap<AioSession, Map<HandShakeStatus, String>> cmap = AioSessionCache.getCmap();

	@Override
	public void channelRead(HandlerPipline.HandlerContext context, Object msg) throws Exception {
		String str = (String) msg;
		// An empty or null message closes the session at any step.
		if (str == null || str.length() == 0) {
			context.close();
			return;
		}
		if (!cmap.containsKey(context.getAioSession())) {
			cmap.put(context.getAioSession(), new HashMap<>());
		}
		// Each step is chosen by the first missing HAND marker, so one message advances the
		// session by at most one step.
		Map<HandShakeStatus, String> handshakeMap = cmap.get(context.getAioSession());
		if (!handshakeMap.containsKey(HandShakeStatus.HAND_1)) {
			String clientData = AesUtil.decrypt(str, AioRpcServer.getStringServerProcessor().getAioRpcServer().getToken());
			String serverData = UUID.randomUUID().toString();
			String responseData = clientData + ";" + AesUtil.encrypt(serverData, AioRpcServer.getStringServerProcessor().getAioRpcServer().getToken());
			handshakeMap.put(HandShakeStatus.AUTH, serverData);
			handshakeMap.put(HandShakeStatus.HAND_1, HandShakeStatus.HAND_1.name());
			context.write(responseData);
			return;
		}
		// A mismatch leaves HAND_2 unset and sends nothing, so the next message is checked against
		// the same UUID again.
		if (!handshakeMap.containsKey(HandShakeStatus.HAND_2)) {
			String serverData = handshakeMap.get(HandShakeStatus.AUTH);
			//校验客户端服务端加密是否根本一致
			if (serverData.equals(str)) {
				handshakeMap.put(HandShakeStatus.HAND_2, HandShakeStatus.HAND_2.name());
				//write server public key to client
				context.write(AioRpcServer.getStringServerProcessor().getAioRpcServer().getKey().getPublicKey());
			}
			return;
		}
		if (!handshakeMap.containsKey(HandShakeStatus.HAND_3)) {
			// For "abc;id7" the certificate text is "abc" and the connect id is "id7"; a message
			// without ';' throws on splits[1], which closes the session through exceptionCaught.
			String[] splits = str.split(";");
			String clientCertBase64Str = splits[0];
			String connectId = splits[1];
			//验证证书合法性

			X509Certificate clientCert = Msp.base64StringToCert(clientCertBase64Str);
			boolean legal = Msp.validateCert(Msp.base64StringToCert(AioRpcServer.getStringServerProcessor().getAioRpcServer().getKey().getRootCertBase64String()), clientCert);
			if (!legal) {
				throw new RuntimeException("aio shake  failed! Illegal certificate.");
			}
			String clientPublicKey = RsaUtil.getPublicKey(clientCert.getPublicKey());
			// The key and HAND_3 are stored before the connection check, but a failed check throws
			// and closes the session anyway.
			handshakeMap.put(HandShakeStatus.CLIENT_PUBLIC_KEY, clientPublicKey);
			handshakeMap.put(HandShakeStatus.HAND_3, HandShakeStatus.HAND_3.name());
			String orgName = Msp.getOrganizationName(clientCert);
			// 处理干扰请求
			if (!ConnectionCount.newInstance().checkSingle(connectId, clientPublicKey)) {
				throw new RuntimeException("aio shake  failed! Illegal certificate. params");
			}
			ConnectionCount.newInstance().handleConnection(connectId, clientPublicKey, orgName, context.getAioSession());
		}

		// Reached in the same call as step three because that step does not return, so the swap
		// happens right after the certificate is accepted.
		if (handshakeMap.containsKey(HandShakeStatus.CLIENT_PUBLIC_KEY)) {
			StringServerProcessor stringServerProcessor = AioRpcServer.getStringServerProcessor();
			stringServerProcessor.getClientKeyMap().put(context.getAioSession(), handshakeMap.get(HandShakeStatus.CLIENT_PUBLIC_KEY));
			// Removal and addition go by class, leaving the server handler to process every later
			// message on this session.
			stringServerProcessor.removeHandler(context.getAioSession(), AioAuthServerHandler.class);
			stringServerProcessor.addLastHandler(context.getAioSession(), AioServerHandler.class);
			cmap.remove(context.getAioSession());
		}
	}


	@Override
	public void exceptionCaught(HandlerPipline.HandlerContext context, Throwable cause) {
		//关闭链接
		cause.printStackTrace();
		// Any failure during the handshake ends the connection.
		context.close();
	}

	public ConcurrentHashMap<AioSession, Map<HandShakeStatus, String>> getCmap() {
		return cmap;
	}
}
