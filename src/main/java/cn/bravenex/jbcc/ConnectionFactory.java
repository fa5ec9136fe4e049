package cn.bravenex.jbcc;

public class ConnectionFactory {
	/**
	 * sout输出开关, off by default
	 */
	public static volatile boolean soutSwitch = false;
}
