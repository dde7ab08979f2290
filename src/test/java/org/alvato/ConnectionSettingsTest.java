/*
 * Drives the connection form through Robolectric against two stubs: the shared local server from
 * the parent class, and a TLS demo stub on port 443 created once for the whole class. Each test
 * builds a fresh ConnectionInfoActivity. The `form` helper fills the manual fields and waits for
 * the database list. The `confirm` helper types a password, clicks confirm and waits for the
 * attempt to end. The tests then check the saved settings, the next started activity or the toast
 * shown.
 */
package org.alvato;

import static org.alvato.ServerSupport.closedPort;
import static org.alvato.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.alvato.stubs.OpenErpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest extends ServerSupport {

	private static OpenErpServer demo;

	@BeforeClass
	public static void startDemoServer() throws Exception {
		// Started once for every test in the class so the demo checkbox has a TLS endpoint on 443;
		// the keystore file must already exist under target.
		demo = OpenErpServer.tls(443, new File("target/demo-server.p12"), "changeit").start();
	}

	@AfterClass
	public static void stopDemoServer() {
		demo.stop();
	}

	/** The connection screen with the demo box unticked and the address and port typed in. */
	private static ConnectionInfoActivity form(int port) throws Exception {
		final ConnectionInfoActivity activity = Robolectric.buildActivity(ConnectionInfoActivity.class).setup().get();
		((CheckBox) activity.findViewById(R.id.cbDemo)).setChecked(false);
		((EditText) activity.findViewById(R.id.etServerAddress)).setText("127.0.0.1");
		((EditText) activity.findViewById(R.id.etPort)).setText("" + port);
		((EditText) activity.findViewById(R.id.etUser)).setText("admin");
		// Leaving a field with focus lost is what the form reacts to; the wait below uses the
		// hidden pbLoadDatabase bar as the sign that the database list is filled.
		activity.onFocusChange(null, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.pbLoadDatabase).getVisibility() == View.GONE;
			}
		});
		return activity;
	}

	private static void confirm(final ConnectionInfoActivity activity, String password) throws Exception {
		((EditText) activity.findViewById(R.id.etPassword)).setText(password);
		// Cleared first so the toast read afterwards can only come from this confirmation.
		ShadowToast.reset();
		activity.findViewById(R.id.btConfirm).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The attempt counts as finished once btConfirm is visible again.
				return activity.findViewById(R.id.btConfirm).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void databasesLoadAndConfirmStoresTheSettings() throws Exception {
		ConnectionInfoActivity activity = form(server.getPort());
		Spinner spinner = (Spinner) activity.findViewById(R.id.spDatabase);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			names.add((String) spinner.getItemAtPosition(i));
		}
		assertEquals(Arrays.asList("Demo", "v61", "v61plain", "v7"), names);

		// Index 3 is the fourth entry of the list asserted above, so "v7" is the database that
		// must end up stored.
		spinner.setSelection(3);
		confirm(activity, "admin");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		// Read through the same ObscuredSharedPreferences wrapper over "OpenERP_Access" so values
		// compare as the activity stored them.
		SharedPreferences settings = new ObscuredSharedPreferences(activity, activity.getSharedPreferences("OpenERP_Access", Context.MODE_PRIVATE));
		assertEquals("v7", settings.getString("databaseName", ""));
		assertEquals(server.getPort(), settings.getInt("port", 0));
		assertEquals("en_US", settings.getString("context_lang", ""));
	}

	@Test
	public void serverWithoutReadableVersionStillConnects() throws Exception {
		OpenErpConnect admin = OpenErpConnect.login("http", "127.0.0.1", server.getPort(), "v7", "admin", "admin");
		try {
			// a version string too short to read, then no process module at all
			admin.write("ir.module.module", new Integer[] {1}, Collections.singletonMap("latest_version", "7"), null);
			// First pass: module 1 carries the short version "7". After the unlink, the second
			// pass runs with the module gone. Both passes must still reach StartActivity.
			for (int i = 0; i < 2; i++) {
				ConnectionInfoActivity activity = form(server.getPort());
				((Spinner) activity.findViewById(R.id.spDatabase)).setSelection(3);
				confirm(activity, "admin");
				assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
				admin.unlink("ir.module.module", new Integer[] {1});
			}
			// At least one alert dialog must have appeared across the two passes.
			assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			// Restores the server data even when an assertion fails, so later tests see module 1
			// again.
			server.reset();
		}
	}

	@Test
	public void demoBoxConnectsToTheDemoServer() throws Exception {
		// No fields are typed here: the checkbox starts ticked and an empty password is enough to
		// reach the demo stub.
		ConnectionInfoActivity activity = Robolectric.buildActivity(ConnectionInfoActivity.class).setup().get();
		assertEquals(true, ((CheckBox) activity.findViewById(R.id.cbDemo)).isChecked());
		confirm(activity, "");
		assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences settings = new ObscuredSharedPreferences(activity, activity.getSharedPreferences("OpenERP_Access", Context.MODE_PRIVATE));
		assertEquals("demo.erp-provider.example", settings.getString("serverAddress", ""));
		assertEquals("Demo", settings.getString("databaseName", ""));
		assertEquals("demo", settings.getString("user", ""));
		assertEquals(443, settings.getInt("port", 0));
		assertEquals("https", settings.getString("connectionType", ""));
	}

	@Test
	public void wrongPasswordShowsToast() throws Exception {
		ConnectionInfoActivity activity = form(server.getPort());
		confirm(activity, "wrong");
		assertEquals(activity.getString(R.string.incorrectUserInformation), ShadowToast.getTextOfLatestToast());
		// Null means the wrong password started no activity.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void unreachableServerShowsManualDatabaseField() throws Exception {
		// Nothing listens on closedPort, so the list cannot load and the form shows the edbmanual
		// field in place of the spinner.
		ConnectionInfoActivity activity = form(closedPort());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edbmanual).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.spDatabase).getVisibility());
		((EditText) activity.findViewById(R.id.edbmanual)).setText("v7");
		confirm(activity, "admin");
		assertEquals(activity.getString(R.string.incorrectServerInformation), ShadowToast.getTextOfLatestToast());
	}
}
