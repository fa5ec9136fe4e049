/*
 * Holds one static map from each session to strings keyed by HandShakeStatus; getCmap returns that
 * same live map to every caller.
 */
package cn.bravenex.jbcc.rpc.aio.engage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.smartboot.socket.transport.AioSession;

public class AioSessionCache {
	private static final ConcurrentHashMap<AioSession, Map<HandShakeStatus, String>> cmap = new ConcurrentHashMap<>();

	public static ConcurrentHashMap<AioSession, Map<HandShakeStatus, String>> getCmap() {
		return cmap;
	}
}
