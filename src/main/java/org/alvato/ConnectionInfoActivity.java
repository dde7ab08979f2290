/*
 * Lets the user enter or pick the connection settings for an XML-RPC ERP server, checks them by
 * logging in, and stores them. onCreate wires up the views, then loadUserSettings restores the
 * saved values. When the address or port field loses focus, FillDatabaseName asks the server's
 * /xmlrpc/db endpoint for its database names and fills the spinner; if that call fails, it shows a
 * manual database field instead. The confirm button checks the form with allFill, then runs
 * TestInformation off the main thread; on success that task saves the settings, broadcasts the
 * reset intent and opens StartActivity. A demo checkbox hides the form and uses a fixed server and
 * account, and the steps share state through the activity fields and the ACCESS_INFO preferences.
 */
package org.alvato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

public class ConnectionInfoActivity extends Activity implements View.OnClickListener,
		View.OnFocusChangeListener {

	// Constants
	private static final String ACCESS_INFO = "OpenERP_Access";
	/**
	 * Written only by the Version task's background thread; version_openERP reads it just to log
	 * it.
	 */
	private static String versionAsync;

	// Views
	private Button btValider;
	private EditText etServerAddress;
	private EditText etUser;
	private EditText etPassword;
	private TextView tvPort;
	private EditText etPort;
	private RadioButton rbHttps;
	private RadioButton rbHttp;
	private TextView tvServerAddress;
	private TextView tvDatabaseName;
	private EditText edbmanual;
	private Spinner spDatabase;
	private CheckBox cbDemo;
	private TextView tvLoadDatabase;
	private ProgressBar pbLoadDatabase;
	private TextView tvTestConnection;
	private ProgressBar pbTestConnection;
	private TextView tvUser;
	private TextView tvPassword;
	private TextView tvDataBaseName;
	private TextView tvIncorrectServer;
	private TextView tvInfoDemo;
	private TextView tvInfoDemoBhc;

	/**
	 * Backs the database spinner. Its emptiness decides whether losing focus starts a new fetch
	 * and whether allFill accepts the spinner.
	 */
	ArrayAdapter<String> spinnerArrayAdapter;
	/**
	 * The most recent database-list fetch. A task it replaces is detached and cancelled first.
	 */
	FillDatabaseName task;
	TestInformation task_connection;
	Version task_version;
	/**
	 * Holds the names from the last fetch in the same order they are added to the adapter, so an
	 * index here is also a spinner position.
	 */
	private ArrayList<String> nameBase = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.connectioninfos);
		tvDataBaseName = (TextView) findViewById(R.id.tvDatabaseName);
		tvIncorrectServer = (TextView) findViewById(R.id.tvIncorrectServer);
		tvIncorrectServer.setVisibility(View.GONE);

		// Starts from an empty ArrayList rather than an array, so the later clear() and add()
		// calls can change its contents.
		spinnerArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_singlechoice, new ArrayList<String>());

		btValider = (Button) findViewById(R.id.btConfirm);
		btValider.setOnClickListener(this);

		etServerAddress = (EditText) findViewById(R.id.etServerAddress);
		etServerAddress.setOnFocusChangeListener(this);

		etUser = (EditText) findViewById(R.id.etUser);

		etPassword = (EditText) findViewById(R.id.etPassword);

		tvPort = (TextView) findViewById(R.id.tvPort);
		etPort = (EditText) findViewById(R.id.etPort);

		rbHttps = (RadioButton) findViewById(R.id.rbHttps);
		rbHttp = (RadioButton) findViewById(R.id.rbHttp);

		tvServerAddress = (TextView) findViewById(R.id.tvServerAddress);
		tvDatabaseName = (TextView) findViewById(R.id.tvDatabaseName);

		edbmanual = (EditText) findViewById(R.id.edbmanual);
		spDatabase = (Spinner) findViewById(R.id.spDatabase);
		spDatabase.setAdapter(spinnerArrayAdapter);
		// Stays disabled until a fetch returns at least one name.
		spDatabase.setEnabled(false);

		cbDemo = (CheckBox) findViewById(R.id.cbDemo);

		tvLoadDatabase = (TextView) findViewById(R.id.tvloadDatabase);
		tvLoadDatabase.setVisibility(View.GONE);

		pbLoadDatabase = (ProgressBar) findViewById(R.id.pbLoadDatabase);
		pbLoadDatabase.setVisibility(View.GONE);

		tvTestConnection = (TextView) findViewById(R.id.tvTestConnection);
		tvTestConnection.setVisibility(View.GONE);

		pbTestConnection = (ProgressBar) findViewById(R.id.pbTestConnection);
		pbTestConnection.setVisibility(View.GONE);

		tvUser = (TextView) findViewById(R.id.tvUser);
		tvPassword = (TextView) findViewById(R.id.tvPassword);

		tvInfoDemo = (TextView) findViewById(R.id.tvInfoDemo);

		tvInfoDemoBhc = (TextView) findViewById(R.id.tvInfoDemoBhc);
		// Opens the demo information link, taken from a string resource, in a browser.
		tvInfoDemoBhc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse(getString(R.string.demobhc)));
				startActivity(intent);
			}
		});

		// Leaving the port field fetches only while no names are loaded and an address is typed.
		// onFocusChange below also refetches when the address has changed.
		etPort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					if (spinnerArrayAdapter.isEmpty() && etServerAddress.getText().length() > 0) {
						// The old task is detached and cancelled, so only the newest fetch fills
						// the spinner.
						if (task != null) {
							task.detach();
							task.cancel(true);
						}

						task = new FillDatabaseName(ConnectionInfoActivity.this);
						task.execute();
					}
				}
			}
		});

		cbDemo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Demo mode hides every server, credential and database field and shows the demo
				// information instead.
				if (isChecked) {
					Log.i("V7", "V7 ici");

					tvPort.setVisibility(View.GONE);
					etPort.setVisibility(View.GONE);
					rbHttp.setVisibility(View.GONE);
					rbHttps.setVisibility(View.GONE);
					tvDatabaseName.setVisibility(View.GONE);
					tvLoadDatabase.setVisibility(View.GONE);
					spDatabase.setVisibility(View.GONE);
					tvServerAddress.setVisibility(View.GONE);
					etServerAddress.setVisibility(View.GONE);
					etUser.setVisibility(View.GONE);
					etPassword.setVisibility(View.GONE);
					tvUser.setVisibility(View.GONE);
					tvPassword.setVisibility(View.GONE);
					edbmanual.setVisibility(View.GONE);

					tvInfoDemo.setVisibility(View.VISIBLE);
					tvInfoDemoBhc.setVisibility(View.VISIBLE);
					// Calls the activity's own onFocusChange as if a field had lost focus; the
					// fetch still depends on the address text, even though that field is hidden.
					onFocusChange(null, false);
				} else {
					tvInfoDemo.setVisibility(View.GONE);
					tvInfoDemoBhc.setVisibility(View.GONE);
					edbmanual.setVisibility(View.GONE);
					tvPort.setVisibility(View.VISIBLE);
					etPort.setVisibility(View.VISIBLE);
					rbHttp.setVisibility(View.VISIBLE);
					rbHttps.setVisibility(View.VISIBLE);
					tvDatabaseName.setVisibility(View.VISIBLE);
					spDatabase.setVisibility(View.VISIBLE);
					tvServerAddress.setVisibility(View.VISIBLE);
					etServerAddress.setVisibility(View.VISIBLE);
					tvUser.setVisibility(View.VISIBLE);
					etUser.setVisibility(View.VISIBLE);
					tvPassword.setVisibility(View.VISIBLE);
					etPassword.setVisibility(View.VISIBLE);
					// Unchecking demo resets the form to blank credentials, port 8069 and plain
					// http, and empties the spinner.
					etServerAddress.setText("");
					etUser.setText("");
					etPassword.setText("");
					spinnerArrayAdapter.clear();
					spDatabase.setEnabled(false);
					etPort.setText("8069");
					rbHttp.setChecked(true);
				}
			}
		});
		// loadUserSettings may check the demo box from the saved "demo" flag, which fires the
		// listener above, so the listener must be installed first.
		loadUserSettings();
		SharedPreferences settings =
				new ObscuredSharedPreferences(
						ConnectionInfoActivity.this,
						ConnectionInfoActivity.this
								.getSharedPreferences(ACCESS_INFO, Context.MODE_PRIVATE));

		// With no saved server address, the screen opens in demo mode.
		if (settings.getString("serverAddress", "").equals("")) {
			cbDemo.setChecked(true);
		}

	}

	/**
	 * Registered on the address field. When it loses focus, the database fetch restarts if the
	 * address is non-empty, the port is non-empty, and the address differs from the saved one, no
	 * names are loaded yet, or a fetch task already exists. task is not reset to null in this
	 * class, so once any fetch has started, the last condition holds. For example, a saved address
	 * with a filled spinner still refetches after loadUserSettings started a task.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		SharedPreferences settings =
				new ObscuredSharedPreferences(
						ConnectionInfoActivity.this,
						ConnectionInfoActivity.this
								.getSharedPreferences(ACCESS_INFO, Context.MODE_PRIVATE));
		if (hasFocus == false) {
			// Hides any error message left from an earlier attempt.
			if (tvIncorrectServer.isShown()) {
				tvIncorrectServer.setVisibility(View.GONE);
			}

			if (etServerAddress.getText().length() != 0
					&& (!etServerAddress.getText().toString()
							.equals(settings.getString("serverAddress", "")) || spinnerArrayAdapter
							.isEmpty() || task != null)) {

				if (etPort.getText().length() > 0) {
					if (task != null) {
						task.detach();
						task.cancel(true);
					}
					task = new FillDatabaseName(ConnectionInfoActivity.this);
					task.execute();
				}
			}
		}
	}

	/**
	 * Confirm button handler. The dialog is built up front but shown only when allFill rejects the
	 * form; setCancelable(false) makes the user press OK.
	 */
	public void onClick(View v) {

		AlertDialog ad = (new AlertDialog.Builder(this)).create();
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		if (allFill()) {
			// allFill has checked that the port field is non-empty before it is parsed here.
			int port = Integer.parseInt(etPort.getText().toString());
			String connectionType;

			if (rbHttps.isChecked()) {
				connectionType = "https";
			} else {
				connectionType = "http";
			}

			// Demo mode ignores the form and tests the fixed https server on port 443.
			if (cbDemo.isChecked()) {
				
				testConnection("https", "demo.erp-provider.example", 443, "Demo", "demo", "demo");
			} else {
				// The spinner's visibility decides whether the database name comes from the
				// spinner selection or from the manual text field.
				if (spDatabase.getVisibility() == View.VISIBLE) {
					Log.i("V7", "v7 db auto");
					testConnection(connectionType, etServerAddress.getText().toString(), port,
							spDatabase.getSelectedItem().toString(),
							etUser.getText().toString(), etPassword.getText().toString());

				} else {
					testConnection(connectionType, etServerAddress.getText().toString(), port,
							edbmanual.getText().toString(), etUser.getText().toString(),
							etPassword.getText().toString());
				}
			}

		} else {
			ad.setMessage(getString(R.string.fillInformation));
			ad.show();
		}

	}

	/**
	 * Packs the arguments as strings in a fixed order (protocol, host, port, database, user,
	 * password). TestInformation.doInBackground reads them back by index 0 to 5 and parses the
	 * port again.
	 */
	public void testConnection(String connexionType, String serverAddress, int port,
			String databaseName, String User, String password) {

		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add(connexionType);
		arguments.add(serverAddress);
		arguments.add("" + port);
		arguments.add(databaseName);
		arguments.add(User);
		arguments.add(password);

		task_connection = new TestInformation();
		task_connection.execute(arguments);
	}

	/**
	 * Restores the saved settings into the form. The port defaults to 8069, and the scheme is http
	 * unless "https" was stored. A fetch starts as soon as a restored address is non-empty.
	 */
	public void loadUserSettings() {

		SharedPreferences settings =
				new ObscuredSharedPreferences(
						ConnectionInfoActivity.this,
						ConnectionInfoActivity.this
								.getSharedPreferences(ACCESS_INFO, Context.MODE_PRIVATE));
		etServerAddress.setText(settings.getString("serverAddress", ""));

		etPort.setText("" + settings.getInt("port", 8069));
		if (settings.getString("connectionType", "").equals("https")) {
			rbHttps.setChecked(true);
		} else {
			rbHttp.setChecked(true);
		}

		if (etServerAddress.getText().length() != 0) {
			task = new FillDatabaseName(ConnectionInfoActivity.this);
			task.execute();
		}

		etUser.setText(settings.getString("user", ""));
		etPassword.setText(settings.getString("password", ""));

		cbDemo.setChecked(settings.getBoolean("demo", false));

		// A stored dbman of 1 shows the manual field with the saved name. Otherwise the spinner is
		// shown unless demo mode is on.
		if (settings.getInt("dbman", 0) == 1) {
			edbmanual.setVisibility(View.VISIBLE);
			spDatabase.setVisibility(View.GONE);
			edbmanual.setText(settings.getString("databaseName", ""));
		} else {
			edbmanual.setVisibility(View.GONE);
			if (!cbDemo.isChecked()) {
				spDatabase.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Writes the form, or the fixed demo values, to the ACCESS_INFO preferences. From Honeycomb
	 * on, MODE_MULTI_PROCESS is added, a flag defined only from that API level.
	 */
	public void saveUserSettings(int port, String connectionType, String context_lang) {
		SharedPreferences settings;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			settings =
					new ObscuredSharedPreferences(
							ConnectionInfoActivity.this,
							ConnectionInfoActivity.this
									.getSharedPreferences(ACCESS_INFO,
											Context.MODE_PRIVATE));
		} else {
			settings =
					new ObscuredSharedPreferences(
							ConnectionInfoActivity.this,
							ConnectionInfoActivity.this
									.getSharedPreferences(ACCESS_INFO,
											Context.MODE_PRIVATE
													| Context.MODE_MULTI_PROCESS));
		}

		SharedPreferences.Editor editor = settings.edit();
		// Demo mode stores the fixed server, database, account, port 443, https and an empty
		// language.
		if (cbDemo.isChecked()) {

			editor.putString("serverAddress", "demo.erp-provider.example");
			editor.putString("databaseName", "Demo");
			editor.putString("user", "demo");
			editor.putString("password", "demo");
			editor.putInt("port", 443);
			editor.putString("connectionType", "https");
			editor.putString("context_lang", "");
			editor.putBoolean("demo", cbDemo.isChecked());
		} else {

			editor.putString("serverAddress", etServerAddress.getText().toString());
			// Only the manual branch writes dbman = 1; the spinner branch leaves any earlier dbman
			// value as it is.
			if (spDatabase.getVisibility() == View.VISIBLE) {
				editor.putString("databaseName", spDatabase.getSelectedItem().toString());
			} else {
				editor.putString("databaseName", edbmanual.getText().toString());
				editor.putInt("dbman", 1);
			}
			editor.putString("user", etUser.getText().toString());
			editor.putString("password", etPassword.getText().toString());
			editor.putInt("port", port);
			editor.putString("connectionType", connectionType);
			editor.putString("context_lang", context_lang);
			editor.putBoolean("demo", cbDemo.isChecked());
		}

		// commit() writes synchronously, so the settings are already stored when the broadcast
		// below is received.
		editor.commit();
		Intent broadcast_intent = new Intent(getString(R.string.intent_reset));
		sendBroadcast(broadcast_intent);

	}

	/**
	 * Returns "https" only when the https radio is checked; every other state gives "http".
	 */
	public String checkConnectionType() {
		String connectionType;

		if (rbHttps.isChecked()) {
			connectionType = "https";
		} else {
			connectionType = "http";
		}

		return connectionType;
	}

	/**
	 * Demo mode always passes. Otherwise the address, user, password and port must be non-empty. A
	 * visible spinner needs at least one entry, and a hidden spinner needs a non-empty manual
	 * name. For example, with the spinner hidden and the manual field empty, the result is false.
	 */
	public boolean allFill() {
		if (cbDemo.isChecked()) {
			return true;
		}
		if (etServerAddress.getText().length() != 0 && etUser.getText().length() != 0
				&& etPassword.getText().length() != 0 && etPort.getText().length() != 0
				&& (spinnerArrayAdapter.getCount() != 0 || spDatabase.getVisibility() != View.VISIBLE)
				&& (edbmanual.getText().length() != 0 || spDatabase.getVisibility() == View.VISIBLE)) {

			return true;
		}

		return false;
	}

	/**
	 * Static task that holds the activity through attach and detach. detach clears the reference
	 * when a newer fetch replaces this one.
	 */
	private static class FillDatabaseName extends AsyncTask<Void, Void, Vector<String>> {

		ConnectionInfoActivity activity = null;

		public FillDatabaseName(ConnectionInfoActivity activity) {
			attach(activity);
		}

		public void attach(ConnectionInfoActivity activity) {
			this.activity = activity;
		}

		public void detach() {
			activity = null;
		}

		@Override
		protected Vector<String> doInBackground(Void... params) {
			Vector<String> res = new Vector<String>();
			try {

				URL url = new URL(activity.checkConnectionType(), activity.etServerAddress
						.getText().toString(), Integer.parseInt(activity.etPort.getText()
						.toString()), "/xmlrpc/db");
				XMLRPCClient xmlrpc_db = new XMLRPCClient(url);

				Vector<Object> parameters = new Vector<Object>();
				// Calls "list" with no parameters and keeps only the String items of the returned
				// array.
				Object result = xmlrpc_db.call("list", parameters);
				Object[] items = (Object[]) result;
				int i;
				for (i = 0; i < items.length; i++) {
					if (items[i] instanceof String) {

						res.addElement((String) items[i]);
					}
				}

				// nameBase is rebuilt only after a successful call; a failure leaves the previous
				// list in place.
				activity.nameBase.clear();

				for (i = 0; i < res.size(); i++) {
					activity.nameBase.add(res.get(i));
				}

			} catch (MalformedURLException e) {
				// Any of these failures returns null, which onPostExecute treats as a server with
				// no list and switches to manual entry.
				res = null;
			} catch (IllegalArgumentException e) {
				res = null;
			} catch (XMLRPCException e) {
				res = null;
			}

			return res;
		}

		@Override
		protected void onPreExecute() {
			// Shows the loading indicator and hides the manual field while the fetch runs.
			activity.pbLoadDatabase.setVisibility(View.VISIBLE);
			activity.tvLoadDatabase.setVisibility(View.VISIBLE);
			activity.edbmanual.setVisibility(View.GONE);

		}

		@Override
		protected void onPostExecute(Vector<String> result) {
			// remove previous database names
			activity.spinnerArrayAdapter.clear();
			activity.pbLoadDatabase.setVisibility(View.GONE);
			activity.tvLoadDatabase.setVisibility(View.GONE);
			activity.tvIncorrectServer.setVisibility(View.GONE);

			// On success, the spinner is shown (unless in demo mode), the manual field is hidden
			// and cleared, and the new names replace the old ones.
			if (result != null) {

				if (!activity.cbDemo.isChecked()) {
					activity.spDatabase.setVisibility(View.VISIBLE);
				}
				activity.edbmanual.setVisibility(View.GONE);
				activity.edbmanual.setText("");

				for (int i = 0; i < result.size(); i++)
					activity.spinnerArrayAdapter.add(result.get(i));

			} else {

				// On failure, the manual field replaces the spinner, but stays hidden in demo
				// mode.
				if (!activity.cbDemo.isChecked()) {

					activity.edbmanual.setVisibility(View.VISIBLE);

				}
				activity.spDatabase.setVisibility(View.GONE);
			}

			activity.spinnerArrayAdapter.notifyDataSetChanged();
			// The spinner is enabled only when at least one name arrived.
			if (activity.spinnerArrayAdapter.isEmpty()) {
				activity.spDatabase.setEnabled(false);
			} else {
				activity.spDatabase.setEnabled(true);
			}
			SharedPreferences settings =
					new ObscuredSharedPreferences(
							activity,
							activity.getSharedPreferences(ACCESS_INFO,
									Context.MODE_PRIVATE));
			// Reselects the saved database by its index in nameBase. If the name appears more than
			// once, the last match wins; for example, a saved "sales" with the list [a, sales]
			// selects position 1.
			String base = settings.getString("databaseName", "");
			if (!base.equals("")) {
				for (int i = 0; i < activity.nameBase.size(); i++) {
					if (base.equals(activity.nameBase.get(i))) {
						activity.spDatabase.setSelection(i);
					}
				}
			}
		}

	}

	/**
	 * Inner, non-static task, so it can use the activity's views, getString and runOnUiThread
	 * directly.
	 */
	private class TestInformation extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		@SuppressWarnings("unchecked")
		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... params) {
			ArrayList<String> result = new ArrayList<String>();
			ArrayList<Integer> id = new ArrayList<Integer>();
			ArrayList<String> arguments = params[0];
			String context_lang = "";
			try {

				// Reads the arguments by index, in the order testConnection packed them.
				URL logUrl = new URL(arguments.get(0), arguments.get(1), Integer.parseInt(arguments
						.get(2)), "/xmlrpc/common");

				XMLRPCClient client = new XMLRPCClient(logUrl);
				// A login reply that is not an Integer fails this cast and lands in the
				// ClassCastException handler, which reports wrong user information.
				id.add((Integer) client.call("login", arguments.get(3), arguments.get(4),
						arguments.get(5)));

				OpenErpConnect connect =
						new OpenErpConnect(arguments.get(0), arguments.get(1),
								Integer.parseInt(arguments.get(2)), arguments.get(3),
								arguments.get(4), arguments.get(5), id.get(0));

				// "00" skips the language lookup and leaves context_lang empty. "70" reads the
				// language from the user's partner record, and any other version reads the
				// context_lang field of res.users.
				String version = version_openERP(connect);
				if (!version.equals("00")) {
					if (version.equals("70")) {
						List<HashMap<String, Object>> names =
								connect.read("res.users", new Integer[] {connect.mUserId},
										new String[] {"partner_id"}, null);

						// An entry whose partner_id is not an array stays null, because the
						// exception is swallowed. Only the first entry is used below.
						Integer[] part_ids = new Integer[names.size()];
						int i = 0;

						for (HashMap<String, Object> map : names) {
							try {
								part_ids[i] = (Integer) ((Object[]) map.get("partner_id"))[0];
							} catch (Exception e) {

							}
							i++;
						}
						List<HashMap<String, Object>> part_row =
								connect.read("res.partner", new Integer[] {part_ids[0],}, new String[] {"lang"}, null);
						// a user with no language reads false
						context_lang = part_row.get(0).get("lang") instanceof String ? (String) part_row.get(0).get("lang") : "";
					} else {
						List<HashMap<String, Object>> listLanguage =
								connect.read("res.users", new Integer[] {connect.mUserId},
										new String[] {"context_lang"}, null);
						context_lang = listLanguage.get(0).get("context_lang") instanceof String ? (String) listLanguage.get(0).get("context_lang") : "";
					}
				}

			} catch (MalformedURLException e) {
				// A failure gives two entries, "False" and a message. Success below adds a third
				// entry, the language.
				result.add("False");
				result.add(getString(R.string.errorProtocol));
			} catch (ClassCastException e) {

				result.add("False");
				result.add(getString(R.string.incorrectUserInformation));
			} catch (XMLRPCException e) {

				result.add("False");
				if (cbDemo.isChecked()) {
					result.add(getString(R.string.incorrectServerDemo));
				} else {
					result.add(getString(R.string.incorrectServerInformation));
				}
			}

			// An empty list means no handler ran, so login and the lookups succeeded.
			if (result.size() == 0) {
				result.add("True");
				result.add(getString(R.string.connectionSuccess));
				result.add(context_lang);
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			// Hides the confirm button so no second test can start while this one runs.
			btValider.setVisibility(View.GONE);

			tvTestConnection.setVisibility(View.VISIBLE);
			pbTestConnection.setVisibility(View.VISIBLE);

		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {

			btValider.setVisibility(View.VISIBLE);
			tvTestConnection.setVisibility(View.GONE);
			pbTestConnection.setVisibility(View.GONE);

			// On failure, only the message at index 1 is shown, and the form stays as it is.
			if (!result.get(0).equals("True")) {
				Toast.makeText(getApplicationContext(), result.get(1), Toast.LENGTH_SHORT).show();

			} else {
				// Saves the port and scheme read again from the form, plus the language at index
				// 2. In demo mode, saveUserSettings writes the fixed demo values instead.
				saveUserSettings(Integer.parseInt(etPort.getText().toString()),
						checkConnectionType(), result.get(2));
				Toast.makeText(getApplicationContext(), getString(R.string.connectionSuccess), Toast.LENGTH_LONG)
						.show();
				Intent next = new Intent(ConnectionInfoActivity.this, StartActivity.class);
				// CLEAR_TOP together with finish() leaves StartActivity without this screen behind
				// it.
				next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(next);
				finish();
			}

		}

		/**
		 * Reads latest_version of the "process" module and reduces it to two characters. A
		 * non-String value gives "60", and a missing row or a short value gives "00". A null value
		 * shows a dialog on the UI thread, starts a Version task and also returns "00".
		 */
		private String version_openERP(final OpenErpConnect connect) {
			String version = null;

			Integer[] idsvers =
					connect.search("ir.module.module", new Object[] {new Object[] {"name", "=",
							"process"}});

			List<HashMap<String, Object>> list =
					connect.read("ir.module.module", idsvers, new String[] {"latest_version"},
							connect.getContextLang());
			try {
				version = (String) list.get(0).get("latest_version");
				// Keeps the first and third characters of the module version, so "7.0.1" becomes
				// "70" and "6.1" becomes "61"; a value shorter than three characters gives "00".
				version = version.charAt(0) + "" + version.charAt(2) + "";
			} catch (ClassCastException e) {
				// Reached when latest_version holds something other than a String.
				version = "60";
			} catch (IndexOutOfBoundsException e) {
				// An empty result list, with no module row, also lands here.
				version = "00";
			} catch (NullPointerException e) {
				// runs on the main thread: this method runs in doInBackground
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder alertDialogBuilder =
								new AlertDialog.Builder(ConnectionInfoActivity.this);
						alertDialogBuilder.setTitle(getString(R.string.supportsendTitle));
						alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialogBuilder.show();

						task_version = new Version();
						task_version.execute(connect);
					}
				});
				// Logs whatever an earlier Version run stored; the task just posted has not run
				// yet.
				Log.i("v7", "v7 versionAsync " + versionAsync);
				version = "00";

			}

			return version;
		}
	}

	/**
	 * Static task that repeats the module search and read for the given connection, then stores
	 * its outcome in versionAsync and returns it.
	 */
	private static class Version extends AsyncTask<OpenErpConnect, Void, String> {

		@Override
		protected String doInBackground(OpenErpConnect... params) {
			OpenErpConnect connect = params[0];

			Integer[] idsvers =
					connect.search("ir.module.module", new Object[] {new Object[] {"name", "=",
							"process"}});

			connect.read("ir.module.module", idsvers, new String[] {"latest_version"},
					connect.getContextLang());

			try {
				versionAsync = null;
				versionAsync = versionAsync.charAt(0) + "" + versionAsync.charAt(2) + "";
			} catch (ClassCastException e) {
				versionAsync = "60";
			} catch (NullPointerException e) {
				versionAsync = "00";
			}
			// Logs the value this run left in versionAsync.
			Log.i("v7", "v7 versionAsync in async " + versionAsync);
			return versionAsync;

		}

		protected void onPostExecute(ContentResolver cr) {

		}
	}

}
