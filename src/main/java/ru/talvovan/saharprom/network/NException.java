/*
 * Checked exception for network failures, carrying a wrapped cause or a message with a numeric
 * error code.
 */
package ru.talvovan.saharprom.network;

public class NException extends Exception {
	public int errorCode;
	public NException(Throwable ex) { initCause(ex); }
	public NException(String msg,int error) { super(msg); errorCode=error; }
}
