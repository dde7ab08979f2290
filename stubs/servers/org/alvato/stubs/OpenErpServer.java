/*
 * Stand-in for an OpenERP server, which can't be had here: XML-RPC on loopback (port 8069 by
 * default) with the calls the app makes: db.list, common.login and object.execute with search,
 * read, write, create, unlink and perm_read, on records kept in memory. Each database is loaded
 * from a plain file stubs/data/<name>.txt, one record a line: "model id field=value; ..." where
 * True/False are booleans, #12 an integer, #1.5 a float, @3 the id of a many2one and any other
 * value a string; a field that is not given reads as false. tls() serves the same over https, as
 * the demo server does.
 */
package org.alvato.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ws.commons.util.NamespaceContextImpl;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.NullParser;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.apache.xmlrpc.webserver.WebServer;

public class OpenErpServer {

	/** The model a many2one field points to. */
	private static final Map<String, String> MANY2ONE = new HashMap<String, String>();
	static {
		MANY2ONE.put("user_id", "res.users");
		MANY2ONE.put("create_uid", "res.users");
		MANY2ONE.put("partner_id", "res.partner");
		MANY2ONE.put("contact_id", "res.partner.contact");
		MANY2ONE.put("address_id", "res.partner.address");
		MANY2ONE.put("title", "res.partner.title");
	}

	/** A many2one value: the id of a record of the field's model. */
	private static class Ref {
		final int id;

		Ref(int id) {
			this.id = id;
		}
	}

	/** database, model, id, record */
	private final Map<String, Map<String, TreeMap<Integer, Map<String, Object>>>> databases =
			new TreeMap<String, Map<String, TreeMap<Integer, Map<String, Object>>>>();
	private final WebServer web;

	public OpenErpServer(int port) throws IOException {
		this(new WebServer(port, InetAddress.getLoopbackAddress()));
	}

	protected OpenErpServer(WebServer web) throws IOException {
		this.web = web;
		reset();
		XmlRpcStreamServer server = web.getXmlRpcServer();
		server.setTypeFactory(new TypeFactoryImpl(server) {
			@Override
			public TypeParser getParser(XmlRpcStreamConfig config, NamespaceContextImpl context, String uri, String localName) {
				// Python's server, like OpenERP's, takes a plain <nil/>.
				return "nil".equals(localName) ? new NullParser() : super.getParser(config, context, uri, localName);
			}
		});
		server.setHandlerMapping(new XmlRpcHandlerMapping() {
			public XmlRpcHandler getHandler(String name) {
				return new XmlRpcHandler() {
					public Object execute(XmlRpcRequest request) throws XmlRpcException {
						Object[] params = new Object[request.getParameterCount()];
						for (int i = 0; i < params.length; i++) {
							params[i] = request.getParameter(i);
						}
						try {
							return call(request.getMethodName(), params);
						} catch (RuntimeException e) {
							throw new XmlRpcException(String.valueOf(e), e);
						}
					}
				};
			}
		});
	}

	/** The server over TLS, with the key and certificate of a PKCS12 keystore. */
	public static OpenErpServer tls(int port, final File keystore, final String password) throws IOException {
		return new OpenErpServer(new WebServer(port, InetAddress.getLoopbackAddress()) {
			@Override
			protected ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
				return tlsContext(keystore, password).getServerSocketFactory().createServerSocket(port, backlog, address);
			}
		});
	}

	/** A TLS context that serves the key and certificate of a PKCS12 keystore. */
	static SSLContext tlsContext(File keystore, String password) throws IOException {
		try {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(new FileInputStream(keystore), password.toCharArray());
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		new OpenErpServer(args.length > 0 ? Integer.parseInt(args[0]) : 8069).start();
	}

	public OpenErpServer start() throws IOException {
		web.start();
		return this;
	}

	public void stop() {
		web.shutdown();
	}

	public int getPort() {
		return web.getPort();
	}

	/** Loads every database again from its file, dropping the changes made since. */
	public synchronized void reset() throws IOException {
		databases.clear();
		for (File file : new File("stubs/data").listFiles()) {
			Map<String, TreeMap<Integer, Map<String, Object>>> models = new HashMap<String, TreeMap<Integer, Map<String, Object>>>();
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] parts = line.trim().split(" ", 3);
				if (parts.length < 2 || parts[0].startsWith("#")) {
					continue;
				}
				Map<String, Object> record = new HashMap<String, Object>();
				record.put("id", Integer.valueOf(parts[1]));
				for (String field : parts.length > 2 ? parts[2].split("; ") : new String[0]) {
					int equals = field.indexOf('=');
					record.put(field.substring(0, equals), parse(field.substring(equals + 1)));
				}
				table(models, parts[0]).put(Integer.valueOf(parts[1]), record);
			}
			databases.put(file.getName().replace(".txt", ""), models);
		}
	}

	private static Object parse(String value) {
		if (value.equals("True") || value.equals("False")) {
			return Boolean.valueOf(value);
		} else if (value.startsWith("@")) {
			return new Ref(Integer.parseInt(value.substring(1)));
		} else if (value.startsWith("#")) {
			return value.contains(".") ? (Object) Double.valueOf(value.substring(1)) : Integer.valueOf(value.substring(1));
		}
		return value;
	}

	private static TreeMap<Integer, Map<String, Object>> table(Map<String, TreeMap<Integer, Map<String, Object>>> models, String model) {
		if (!models.containsKey(model)) {
			models.put(model, new TreeMap<Integer, Map<String, Object>>());
		}
		return models.get(model);
	}

	private Map<String, TreeMap<Integer, Map<String, Object>>> database(Object name) {
		if (!databases.containsKey(name)) {
			throw new IllegalArgumentException("no database " + name);
		}
		return databases.get(name);
	}

	synchronized Object call(String method, Object[] params) {
		if (method.equals("list")) {
			return databases.keySet().toArray();
		} else if (method.equals("login")) {
			for (Map<String, Object> user : table(database(params[0]), "res.users").values()) {
				if (user.get("login").equals(params[1]) && user.get("password").equals(params[2])) {
					return user.get("id");
				}
			}
			return false;
		} else if (method.equals("execute")) {
			Map<String, TreeMap<Integer, Map<String, Object>>> models = database(params[0]);
			Map<String, Object> user = table(models, "res.users").get(params[1]);
			// Only the password is checked here, while OpenERP also enforces each user's access
			// rights on models and records.
			if (user == null || !user.get("password").equals(params[2])) {
				throw new SecurityException("AccessDenied");
			}
			Object[] args = new Object[8];
			System.arraycopy(params, 5, args, 0, params.length - 5);
			return execute(models, (String) params[3], (String) params[4], (Integer) params[1], args);
		}
		throw new IllegalArgumentException("no method " + method);
	}

	@SuppressWarnings("unchecked")
	private Object execute(Map<String, TreeMap<Integer, Map<String, Object>>> models, String model,
			String method, Integer uid, Object[] args) {
		TreeMap<Integer, Map<String, Object>> table = table(models, model);
		if (method.equals("search")) {
			return search(models, model, (Object[]) args[0], args[1], args[2], args[3], Boolean.TRUE.equals(args[5]));
		} else if (method.equals("read") || method.equals("perm_read")) {
			List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
			for (Object id : (Object[]) args[0]) {
				Map<String, Object> record = table.get(id);
				if (record == null) {
					continue;
				}
				Map<String, Object> read = new HashMap<String, Object>();
				read.put("id", id);
				if (method.equals("perm_read")) {
					// OpenERP's perm_read also returns create_date, write_uid and write_date; this
					// stub gives only id and create_uid, and falls back to user 1 when the record
					// names none.
					read.put("create_uid", value(models, "create_uid", record.containsKey("create_uid") ? record.get("create_uid") : new Ref(1)));
				} else {
					// With no field list, OpenERP returns every field of the model and gives unset
					// ones as false; this stub returns only the fields the record holds.
					Object[] fields = args[1] instanceof Object[] && ((Object[]) args[1]).length > 0 ? (Object[]) args[1] : record.keySet().toArray();
					for (Object field : fields) {
						read.put((String) field, value(models, (String) field, record.get(field)));
					}
				}
				records.add(read);
			}
			return records.toArray();
		} else if (method.equals("write")) {
			for (Object id : (Object[]) args[0]) {
				store(table.get(id), (Map<String, Object>) args[1]);
			}
			return true;
		} else if (method.equals("create")) {
			// Ids follow the highest one present, so unlinking the last record lets its id be
			// handed out again, unlike OpenERP's database sequences, which never reuse one.
			Integer id = table.isEmpty() ? 1 : table.lastKey() + 1;
			Map<String, Object> record = new HashMap<String, Object>();
			record.put("id", id);
			record.put("create_uid", new Ref(uid));
			store(record, (Map<String, Object>) args[0]);
			table.put(id, record);
			return id;
		} else if (method.equals("unlink")) {
			for (Object id : (Object[]) args[0]) {
				table.remove(id);
			}
			return true;
		}
		// Only the methods above are served, while OpenERP models offer others such as
		// name_search, name_get and fields_get.
		throw new IllegalArgumentException("no method " + method + " on " + model);
	}

	/** Writes the values; a nil clears the field, an id on a many2one field points it there. */
	private static void store(Map<String, Object> record, Map<String, Object> values) {
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				record.remove(entry.getKey());
			} else {
				record.put(entry.getKey(), MANY2ONE.containsKey(entry.getKey()) && value instanceof Integer ? new Ref((Integer) value) : value);
			}
		}
	}

	/** The value as read sends it: false when not set, [id, name] for a many2one. */
	private Object value(Map<String, TreeMap<Integer, Map<String, Object>>> models, String field, Object value) {
		if (value == null) {
			return false;
		} else if (value instanceof Ref) {
			Map<String, Object> target = table(models, MANY2ONE.get(field)).get(((Ref) value).id);
			return new Object[] {((Ref) value).id, target == null ? "" : target.get("name")};
		}
		return value;
	}

	/** The text a field is matched and ordered on: a many2one's name, "" when not set. */
	private String text(Map<String, TreeMap<Integer, Map<String, Object>>> models, String field, Object value) {
		Object read = value(models, field, value);
		if (read instanceof Object[]) {
			return String.valueOf(((Object[]) read)[1]);
		}
		return Boolean.FALSE.equals(read) ? "" : String.valueOf(read);
	}

	private static boolean truth(Object value) {
		return Boolean.TRUE.equals(value) || "True".equals(value) || "1".equals(value) || Integer.valueOf(1).equals(value);
	}

	private Object search(final Map<String, TreeMap<Integer, Map<String, Object>>> models, String model,
			Object[] domain, Object offset, Object limit, Object order, boolean count) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> record : table(models, model).values()) {
			boolean matches = true;
			// Each term is taken as a triple and every term must hold; any operator but ilike is
			// read as equality, whereas OpenERP also handles operators such as !=, < and in, and
			// the | and ! prefixes.
			for (Object term : domain) {
				Object[] triple = (Object[]) term;
				String field = (String) triple[0];
				Object value = record.get(field);
				if (triple[1].equals("ilike")) {
					matches &= text(models, field, value).toLowerCase().contains(String.valueOf(triple[2]).toLowerCase());
				} else if (value instanceof Boolean || value == null) {
					matches &= truth(value) == truth(triple[2]);
				} else if (value instanceof Ref) {
					matches &= String.valueOf(((Ref) value).id).equals(String.valueOf(triple[2]));
				} else {
					matches &= String.valueOf(value).equals(String.valueOf(triple[2]));
				}
			}
			if (matches) {
				found.add(record);
			}
		}
		if (!(order instanceof String && ((String) order).length() > 0) && model.equals("res.partner")) {
			// res.partner's default order; other models keep id order
			order = "name";
		}
		if (order instanceof String && ((String) order).length() > 0) {
			final String field = ((String) order).split(" ")[0];
			Collections.sort(found, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					return text(models, field, a.get(field)).compareToIgnoreCase(text(models, field, b.get(field)));
				}
			});
			if (((String) order).endsWith("desc")) {
				Collections.reverse(found);
			}
		}
		if (count) {
			return found.size();
		}
		int from = Math.min(offset instanceof Integer ? (Integer) offset : 0, found.size());
		int to = limit instanceof Integer && (Integer) limit > 0 ? Math.min(found.size(), from + (Integer) limit) : found.size();
		List<Object> ids = new ArrayList<Object>();
		for (Map<String, Object> record : found.subList(from, to)) {
			ids.add(record.get("id"));
		}
		return ids.toArray();
	}
}
