/*
 * Stand-in for the XML-RPC client library the app was written against (org.xmlrpc.android), which
 * no package registry serves. It keeps the members the app calls and hands the work to the served
 * aXMLRPC client: structs come back as HashMap, arrays as Object[], null goes out as <nil/>.
 */
package org.xmlrpc.android;

import java.net.URL;

public class XMLRPCClient {

	private final de.timroes.axmlrpc.XMLRPCClient client;

	public XMLRPCClient(URL url) {
		client = new de.timroes.axmlrpc.XMLRPCClient(url,
				de.timroes.axmlrpc.XMLRPCClient.FLAGS_NIL
						| de.timroes.axmlrpc.XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
	}

	/**
	 * Calls the remote method; any failure, a refused connection or a server fault included,
	 * comes out as an XMLRPCException.
	 */
	public Object call(String method, Object... params) throws XMLRPCException {
		try {
			return client.call(method, params);
		} catch (Exception e) {
			throw new XMLRPCException(e);
		}
	}
}
