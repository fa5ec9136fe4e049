/*
 * Base server processor that gives each session its own HandlerPipline, made on first use and kept
 * as the session's attachment. handle sends each message through that session's pipeline, and
 * addLastHandler and removeHandler change only that pipeline. clientKeyMap belongs to the
 * processor instance.
 */
package cn.bravenex.jbcc.rpc.aio.engage;

import cn.bravenex.jbcc.rpc.aio.handler.InHandler;

import java.util.concurrent.ConcurrentHashMap;

import org.smartboot.socket.MessageProcessor;
import org.smartboot.socket.transport.AioSession;

public abstract class ServerPiplineProcessor<T> implements MessageProcessor<T> {
	/**
	 * session -> 客户端公钥
	 */
	private final ConcurrentHashMap<AioSession, String> clientKeyMap = new ConcurrentHashMap<>();

	/**
	 * Each session keeps its own pipeline as its attachment, so it goes with the session.
	 */
	private HandlerPipline getPipline(AioSession<?> session) {
		HandlerPipline pipline = session.getAttachment();
		// The first call for a session creates its pipeline; later calls reuse it.
		if (pipline == null) {
			pipline = new HandlerPipline();
			session.setAttachment(pipline);
		}
		return pipline;
	}

	public void handle(AioSession<String> session, String msg) {
		getPipline(session).process(session, msg);
	}

	public void addLastHandler(AioSession<?> session, Class<? extends InHandler> clazz) {
		try {
			// The handler class needs a no-argument constructor; reflection failures are rethrown
			// unchecked.
			getPipline(session).addLast(clazz.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public void removeHandler(AioSession<?> session, Class<? extends InHandler> clazz) {
		getPipline(session).remove(clazz);
	}

	/**
	 * Returns the live map, so changes made through it are seen by every user.
	 */
	public ConcurrentHashMap<AioSession, String> getClientKeyMap() {
		return clientKeyMap;
	}
}
