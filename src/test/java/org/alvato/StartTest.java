/*
 * Robolectric tests of start-up routing, of the obscured preferences wrapper and of the connection
 * screen's check for empty fields. Routing depends only on whether an obscured serverAddress is
 * stored in the OpenERP_Access preferences. With nothing stored, the start screen goes to
 * connection settings and finishes. With an address stored, it goes to the module grid.
 */
package org.alvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startWithoutServerOpensConnectionSettings() {
		// No settings are stored in this test, so the start screen sends the user to
		// ConnectionInfoActivity and closes.
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConnectionInfoActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startWithServerOpensModuleGrid() {
		Context context = RuntimeEnvironment.getApplication();
		// Storing only serverAddress, through the same obscuring wrapper the app uses, is enough
		// to route to the module grid.
		new ObscuredSharedPreferences(context, context.getSharedPreferences("OpenERP_Access", Context.MODE_PRIVATE))
				.edit().putString("serverAddress", "127.0.0.1").commit();
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ModuleListActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void obscuredIntReadsBackAsStringAndIsNotStoredPlain() {
		Context context = RuntimeEnvironment.getApplication();
		android.content.SharedPreferences raw = context.getSharedPreferences("OpenERP_Access", Context.MODE_PRIVATE);
		// The int 8069 written by putInt reads back both as the string "8069" and as an int. The
		// raw preferences hold the port key, but no value in them contains 8069 in plain text.
		new ObscuredSharedPreferences(context, raw).edit().putInt("port", 8069).commit();
		assertEquals("8069", new ObscuredSharedPreferences(context, raw).getString("port", ""));
		assertEquals(8069, new ObscuredSharedPreferences(context, raw).getInt("port", 0));
		assertTrue(raw.contains("port"));
		assertFalse(raw.getAll().toString().contains("8069"));
	}

	@Test
	public void confirmWithEmptyFieldsShowsDialog() {
		ConnectionInfoActivity activity = Robolectric.buildActivity(ConnectionInfoActivity.class).setup().get();
		((android.widget.CheckBox) activity.findViewById(R.id.cbDemo)).setChecked(false);
		activity.findViewById(R.id.btConfirm).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.fillInformation),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}
}
