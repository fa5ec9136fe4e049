/*
 * Defines an enum with exactly two constants, IO and NIO.
 */
package cn.bravenex.jbcc.net;

public enum NetType {

    IO,NIO;
}
