package org.alvato;

import static org.junit.Assert.assertEquals;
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
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConnectionInfoActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startWithServerOpensModuleGrid() {
		Context context = RuntimeEnvironment.getApplication();
		new ObscuredSharedPreferences(context, context.getSharedPreferences("OpenERP_Access", Context.MODE_PRIVATE))
				.edit().putString("serverAddress", "127.0.0.1").commit();
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ModuleListActivity.class.getName(), next.getComponent().getClassName());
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
