/*
 * Keys for the per-session map that records handshake progress and exchanged values.
 */
package cn.bravenex.jbcc.rpc.aio.engage;

public enum HandShakeStatus {
	AUTH,
	TOKEN,
	SERVER_PUBLIC_KEY,
	CLIENT_PUBLIC_KEY,
	HAND_1,
	HAND_2,
	HAND_3
}
