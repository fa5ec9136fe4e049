/*
 * Contract for pipeline handlers: one call per inbound message and one call per failure, each
 * given the handler's own context.
 */
package cn.bravenex.jbcc.rpc.aio.handler;

import cn.bravenex.jbcc.rpc.aio.engage.HandlerPipline;

public interface InHandler<T> {
	void channelRead(HandlerPipline.HandlerContext context, Object msg) throws Exception;

	void exceptionCaught(HandlerPipline.HandlerContext context, Throwable cause);

}
