/*
 * Prints each message when SoutUtil reports output on, then passes it on; on an error it prints
 * the trace and closes the connection.
 */
package cn.bravenex.jbcc.rpc.aio.handler;

import cn.bravenex.jbcc.SoutUtil;
import cn.bravenex.jbcc.rpc.aio.engage.HandlerPipline;

/**
 * The handler of a session that passed the handshake.
 */
public class AioServerHandler implements InHandler<String> {
	@Override
	public void channelRead(HandlerPipline.HandlerContext context, Object msg) throws Exception {
		if (SoutUtil.isOpenSout()) {
			System.out.println(msg);
		}
		// Without this, later handlers never see the message.
		context.fireChannelRead(context, msg);
	}

	@Override
	public void exceptionCaught(HandlerPipline.HandlerContext context, Throwable cause) {
		//关闭链接
		cause.printStackTrace();
		context.close();
	}
}
