/*
 * Checks HandlerPipline: a handler removed by class gets no message and can no longer be found,
 * and adding a second handler of a class already present throws.
 */
package cn.bravenex.jbcc.rpc.aio.engage;

import cn.bravenex.jbcc.rpc.aio.handler.InHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class HandlerPiplineTest {
	static class First implements InHandler<String> {
		final List<Object> read = new ArrayList<>();

		@Override
		public void channelRead(HandlerPipline.HandlerContext context, Object msg) {
			read.add(msg);
			// Passes the message on, so a later handler would receive it too.
			context.fireChannelRead(context, msg);
		}

		@Override
		public void exceptionCaught(HandlerPipline.HandlerContext context, Throwable cause) {
		}
	}

	/**
	 * A subclass of First, accepted next to First, so handlers are told apart by their exact
	 * class.
	 */
	static class Second extends First {
	}

	@Test
	public void removedHandlerIsSkippedAndDuplicateRefused() {
		HandlerPipline pipline = new HandlerPipline();
		First first = new First();
		Second second = new Second();
		pipline.addLast(first);
		pipline.addLast(second);
		pipline.remove(Second.class);
		// A null session is enough here because neither handler uses it.
		pipline.process(null, "msg");
		assertEquals(Collections.singletonList("msg"), first.read);
		assertTrue(second.read.isEmpty());
		assertNull(pipline.getHandler(Second.class));
		// First is still in the pipeline, so a second First is refused.
		assertThrows(RuntimeException.class, () -> pipline.addLast(new First()));
	}
}
