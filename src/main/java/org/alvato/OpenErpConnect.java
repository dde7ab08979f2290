package org.alvato;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

/**
 * Connection to an OpenERP server: login through /xmlrpc/common, then the ORM methods of a model
 * through execute on /xmlrpc/object. The model calls return null when the call fails.
 */
public class OpenErpConnect {

	private final String mConnectionType;
	private final String mServer;
	private final int mPort;
	private final String mDatabase;
	private final String mPassword;
	public Integer mUserId;
	private String mContextLang;

	public OpenErpConnect(String connectionType, String server, int port, String database,
			String userName, String password, Integer userId) {
		mConnectionType = connectionType;
		mServer = server;
		mPort = port;
		mDatabase = database;
		mPassword = password;
		mUserId = userId;
	}

	/**
	 * Logs in; a wrong password makes the server answer false, which throws ClassCastException.
	 */
	public static OpenErpConnect login(String connectionType, String server, int port,
			String database, String userName, String password) throws MalformedURLException,
			XMLRPCException {
		XMLRPCClient client = new XMLRPCClient(new URL(connectionType, server, port, "/xmlrpc/common"));
		Integer id = (Integer) client.call("login", database, userName, password);
		return new OpenErpConnect(connectionType, server, port, database, userName, password, id);
	}

	public String getContextLang() {
		return mContextLang;
	}

	public void setContextLang(String contextLang) {
		mContextLang = contextLang;
	}

	private Object execute(String model, String method, Object... args) throws MalformedURLException,
			XMLRPCException {
		Object[] params = new Object[args.length + 5];
		params[0] = mDatabase;
		params[1] = mUserId;
		params[2] = mPassword;
		params[3] = model;
		params[4] = method;
		System.arraycopy(args, 0, params, 5, args.length);
		XMLRPCClient client = new XMLRPCClient(new URL(mConnectionType, mServer, mPort, "/xmlrpc/object"));
		return client.call("execute", params);
	}

	private static Map<String, Object> context(String lang) {
		Map<String, Object> context = new HashMap<String, Object>();
		if (lang != null) {
			context.put("lang", lang);
		}
		return context;
	}

	public Integer[] search(String model) {
		return search(model, new Object[0]);
	}

	public Integer[] search(String model, Object[] domain) {
		return search(model, false, 0, null, domain);
	}

	/**
	 * Ids of the records matching the domain, in the given order from the offset on; null when
	 * nothing matches or the call fails. With count, the one element is the number of matches.
	 */
	public Integer[] search(String model, boolean count, Integer offset, String order, Object[] domain) {
		try {
			Object result = execute(model, "search", domain, offset == null ? 0 : offset, 0,
					order == null ? Boolean.FALSE : order, context(mContextLang), count);
			if (result instanceof Integer) {
				return new Integer[] {(Integer) result};
			}
			Object[] found = (Object[]) result;
			if (found.length == 0) {
				return null;
			}
			Integer[] ids = new Integer[found.length];
			for (int i = 0; i < found.length; i++) {
				ids[i] = (Integer) found[i];
			}
			return ids;
		} catch (Exception e) {
			return null;
		}
	}

	public List<HashMap<String, Object>> read(String model, Integer[] ids, String[] fields, String lang) {
		if (ids == null) {
			return null;
		}
		return records(model, "read", ids, fields, context(lang));
	}

	/**
	 * Creation and last write of the records (create_uid, create_date, write_uid, write_date).
	 */
	public List<HashMap<String, Object>> perm_read(String model, Integer[] ids, String[] fields, String lang) {
		return records(model, "perm_read", ids, context(lang));
	}

	@SuppressWarnings("unchecked")
	private List<HashMap<String, Object>> records(String model, String method, Object... args) {
		try {
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			for (Object record : (Object[]) execute(model, method, args)) {
				list.add((HashMap<String, Object>) record);
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/** A null value clears the field. */
	public Boolean write(String model, Integer[] ids, Map<String, ?> values, String lang) {
		try {
			return (Boolean) execute(model, "write", ids, values, context(lang));
		} catch (Exception e) {
			return false;
		}
	}

	public Integer create(String model, Map<String, ?> values, String lang) {
		try {
			return (Integer) execute(model, "create", values, context(lang));
		} catch (Exception e) {
			return null;
		}
	}

	public Boolean unlink(String model, Integer[] ids) {
		try {
			return (Boolean) execute(model, "unlink", (Object) ids);
		} catch (Exception e) {
			return false;
		}
	}
}
