/*
 * Chains InHandler instances into a doubly linked list between two sentinel contexts, head and
 * tail, and pushes each inbound message through that chain. The handlerContexts list mirrors the
 * linked nodes so that handlers can be found or removed by their exact class, and at most one
 * handler of each class is allowed. process stores the session on head, then each fireChannelRead
 * copies the session onto the next context before that context's handler runs. A handler passes
 * the message further only by calling fireChannelRead with its own context.
 */
package cn.bravenex.jbcc.rpc.aio.engage;

import cn.bravenex.jbcc.rpc.aio.handler.InHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.smartboot.socket.transport.AioSession;

public class HandlerPipline {
	List<HandlerContext> handlerContexts = new ArrayList<>();
	private final HandlerContext head = new HandlerContext();
	private final HandlerContext tail = new HandlerContext();

	public HandlerPipline() {
		head.pipline = this;
		tail.pipline = this;
	}

	public synchronized void addLast(InHandler inHandler) {
		if (inHandler == null) {
			return;
		}
		// Duplicates are matched by exact runtime class, so a subclass of a registered handler
		// still counts as new; a match throws instead of replacing.
		boolean exists = handlerContexts.stream().anyMatch(h -> h.getHandler().getClass() == inHandler.getClass());
		if (exists) {
			throw new RuntimeException("已存在:" + inHandler.getClass().getName());
		}
		HandlerContext context = new HandlerContext();
		context.pipline = this;
		context.handler = inHandler;
		HandlerContext pre = tail.getPre();
		// pre is null only before the very first add, since head and tail start unlinked; after
		// later removals tail.pre points at head, and the second branch handles it.
		if (pre == null) {
			head.next = context;
			tail.pre = context;
			context.pre = head;
			context.next = tail;
			handlerContexts.add(context);
			return;
		}
		pre.next = context;
		context.pre = pre;
		context.next = tail;
		tail.pre = context;
		handlerContexts.add(context);
	}

	public void process(AioSession<String> session, String msg) {
		// Only the first session is kept on head; later calls with a different session still
		// propagate the first one.
		if (head.aioSession == null) {
			head.setAioSession(session);
		}
		head.fireChannelRead(head, msg);
	}

	public InHandler getHandler(Class clazz) {
		if (clazz == null) {
			return null;
		}
		Optional<HandlerContext> first = handlerContexts.stream().filter(h -> h.getHandler().getClass() == clazz)
				.findFirst();
		if (first.isPresent()) {
			return first.get().getHandler();
		}
		return null;
	}

	public synchronized void remove(InHandler inHandler) {
		if (inHandler == null) {
			return;
		}
		remove(inHandler.getClass());
	}

	public synchronized void remove(Class clazz) {
		if (clazz == null) {
			return;
		}
		// The loop breaks right after removing, which avoids a ConcurrentModificationException
		// from continuing to iterate the modified list; only the first match is unlinked.
		for (HandlerContext context : handlerContexts) {
			if (context.getHandler().getClass() == clazz) {
				if (context == tail || context == head) {
					continue;
				}
				HandlerContext pre = context.getPre();
				HandlerContext next = context.next;
				pre.next = next;
				next.pre = pre;
				handlerContexts.remove(context);
				break;
			}
		}
	}

	/**
	 * Node of the chain that wraps one handler and carries the session copied along during
	 * dispatch.
	 */
	public static class HandlerContext {
		/**
		 * 所属pipline
		 */
		private HandlerPipline pipline;
		private HandlerContext next;
		private HandlerContext pre;
		private AioSession aioSession;
		private InHandler handler;

		private HandlerContext() {
		}

		/**
		 * Forwards to the argument's next node, not this node's, so handlers must pass their own
		 * context.
		 */
		public void fireChannelRead(HandlerContext context, Object msg) {
			HandlerContext next = context.next;
			next.setAioSession(context.getAioSession());
			next.channelRead(next, msg);
		}

		/**
		 * An exception from a handler's channelRead goes back to that same handler's
		 * exceptionCaught, not further down the chain.
		 */
		private void channelRead(HandlerContext context, Object msg) {
			InHandler handler = context.getHandler();
			if (handler != null) {
				try {
					handler.channelRead(context, msg);
				} catch (Exception e) {
					handler.exceptionCaught(context, e);
				}
			}
		}

		/**
		 * Forwards a failure to the next handler's exceptionCaught, which is called here without
		 * its own try block.
		 */
		public void fireExceptionCaught(HandlerContext context, Exception e) {
			HandlerContext next = context.next;
			next.setAioSession(context.getAioSession());
			next.exceptionCaught(next, e);
		}

		public void exceptionCaught(HandlerContext context, Exception e) {
			InHandler handler = context.getHandler();
			if (handler != null) {
				handler.exceptionCaught(context, e);
			}
		}

		public HandlerPipline getPipline() {
			return pipline;
		}

		public void setPipline(HandlerPipline pipline) {
			this.pipline = pipline;
		}

		public HandlerContext getPre() {
			return pre;
		}

		public void setPre(HandlerContext pre) {
			this.pre = pre;
		}

		public InHandler getHandler() {
			return handler;
		}

		public void setHandler(InHandler handler) {
			this.handler = handler;
		}

		public AioSession getAioSession() {
			return aioSession;
		}

		public void setAioSession(AioSession aioSession) {
			this.aioSession = aioSession;
		}

		/**
		 * Does nothing when no session has been set, as does write.
		 */
		public void close() {
			if (aioSession != null) {
				aioSession.close();
			}
		}

		public void write(Object msg) throws IOException {
			if (aioSession != null) {
				aioSession.write(msg);
			}
		}
	}

}
