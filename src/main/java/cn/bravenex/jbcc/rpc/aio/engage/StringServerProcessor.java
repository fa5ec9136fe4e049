/*
 * Server-side processor for String messages that runs each non-null message through the inherited
 * handle method and prints any failure instead of rethrowing it. A new session gets the
 * authentication handler, and a closed session has its handshake entry and its client public key
 * removed from the shared maps. Each state event is printed only when console output is switched
 * on.
 */
package cn.bravenex.jbcc.rpc.aio.engage;

import cn.bravenex.jbcc.SoutUtil;
import cn.bravenex.jbcc.rpc.aio.handler.AioAuthServerHandler;
import cn.bravenex.jbcc.rpc.aio.server.AioRpcServer;

import org.smartboot.socket.StateMachineEnum;
import org.smartboot.socket.transport.AioSession;

public class StringServerProcessor extends ServerPiplineProcessor<String> {
	private AioRpcServer aioRpcServer;


	@Override
	public void process(AioSession<String> session, String msg) {
		if (msg != null) {
			try {
				handle(session, msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void stateEvent(AioSession<String> session, StateMachineEnum stateMachineEnum, Throwable throwable) {
		switch (stateMachineEnum) {
			case NEW_SESSION:
				addLastHandler(session, AioAuthServerHandler.class);
				break;
			case SESSION_CLOSED:
				// Both entries are keyed by session, so they must be dropped here or they stay
				// after the connection ends.
				AioSessionCache.getCmap().remove(session);
				getClientKeyMap().remove(session);
				break;
			default:
				break;
		}
		String name = "default";
		if (stateMachineEnum != null) {
			name = stateMachineEnum.name().toUpperCase();
		}
		if (SoutUtil.isOpenSout()) {
			System.out.println("StateMachineEnum." + name);
		}
	}


	public AioRpcServer getAioRpcServer() {
		return aioRpcServer;
	}

	public void setAioRpcServer(AioRpcServer aioRpcServer) {
		this.aioRpcServer = aioRpcServer;
	}

}
