/*
 * Stand-in for the exception of the XML-RPC client library the app was written against
 * (org.xmlrpc.android); see XMLRPCClient.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLRPCException(Throwable cause) {
		super(cause);
	}
}
