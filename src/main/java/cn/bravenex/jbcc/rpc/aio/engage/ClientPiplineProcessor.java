/*
 * Abstract message processor that owns one handler pipeline per processor instance and exposes it
 * through a getter.
 */
package cn.bravenex.jbcc.rpc.aio.engage;

import org.smartboot.socket.MessageProcessor;

public abstract class ClientPiplineProcessor<T> implements MessageProcessor<T> {
	public final HandlerPipline pipline = new HandlerPipline();

	public HandlerPipline getPipline() {
		return pipline;
	}
}
