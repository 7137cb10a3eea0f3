package org.caltetec.android;

/**
 * A failed XML-RPC call: a fault from the server, whose code the message carries, or a transport
 * error.
 */
public class XMLRPCException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
