/*
 * Frames strings for smart-socket: decode returns null until a whole frame is buffered, and encode
 * writes the length prefix then the bytes.
 */
package cn.bravenex.jbcc.rpc.aio.engage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.smartboot.socket.Protocol;
import org.smartboot.socket.transport.AioSession;

/**
 * A frame is a 4-byte big-endian length, then that many bytes of UTF-8 text.
 */
public class StringProtocol implements Protocol<String> {
	@Override
	public String decode(ByteBuffer readBuffer, AioSession<String> session) {
		// Not even the length is here yet; wait for more bytes.
		if (readBuffer.remaining() < Integer.BYTES) {
			return null;
		}
		readBuffer.mark();
		byte[] bytes = new byte[readBuffer.getInt()];
		if (readBuffer.remaining() < bytes.length) {
			// For example, length 10 with 6 bytes left: go back to the length so the next call
			// reads the whole frame again.
			readBuffer.reset();
			return null;
		}
		readBuffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public ByteBuffer encode(String msg, AioSession<String> session) {
		byte[] bytes = msg.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES + bytes.length);
		buffer.putInt(bytes.length).put(bytes);
		// Flip so the buffer is read from the length prefix to the last written byte.
		buffer.flip();
		return buffer;
	}
}
