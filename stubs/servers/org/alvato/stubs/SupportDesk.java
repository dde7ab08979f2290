/*
 * Stand-in for the support desk's web form (https://www.supportdesk.example/contact/form.php),
 * which can't be had here: it keeps the fields of each form posted to it and answers "succes".
 * It serves https on 127.0.0.2, apart from the demo server, with the key and certificate of a
 * PKCS12 keystore.
 * The hosts file stubs/hosts points the desk's name at this machine.
 */
package org.alvato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupportDesk {

	/** The forms received, each a map of its fields. */
	public final List<Map<String, String>> received = new ArrayList<Map<String, String>>();
	private final HttpsServer server;

	public SupportDesk(int port, File keystore, String password) throws IOException {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.2", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(OpenErpServer.tlsContext(keystore, password)));
		server.createContext("/contact/form.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				// the form's charset, as the request's Content-Type names it, else HTTP/1.1's
				// default ISO-8859-1, in which httpclient encodes a form that names none
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).split(";")[0].trim() : "ISO-8859-1";
				Map<String, String> form = new HashMap<String, String>();
				for (String pair : body.toString(charset).split("&")) {
					String[] field = pair.split("=", 2);
					form.put(URLDecoder.decode(field[0], charset), field.length > 1 ? URLDecoder.decode(field[1], charset) : "");
				}
				synchronized (received) {
					received.add(form);
				}
				byte[] answer = "succes".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
