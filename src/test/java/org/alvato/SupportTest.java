/*
 * Robolectric tests of the support form against a local SupportDesk that records what it receives.
 * Each test fills the form through the form helper, which also presses send. The answer helper
 * polls until the app shows its result dialog. Each test that starts a desk stops it in a finally
 * block. Without that, a later desk could not open the same port.
 */
package org.alvato;

import static org.alvato.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.alvato.stubs.SupportDesk;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

	/**
	 * Fills the five fields and presses send. Email, company and phone are fixed, so only name and
	 * comment vary between tests.
	 */
	private Support form(String name, String comment) {
		Support activity = Robolectric.buildActivity(Support.class).setup().get();
		((EditText) activity.findViewById(R.id.etNameForm)).setText(name);
		((EditText) activity.findViewById(R.id.etEmailForm)).setText("ann@example.com");
		((EditText) activity.findViewById(R.id.etCompagnyForm)).setText("Agrolait");
		((EditText) activity.findViewById(R.id.etPhoneForm)).setText("+32 10 588 558");
		((EditText) activity.findViewById(R.id.etCommentForm)).setText(comment);
		activity.findViewById(R.id.btSendForm).performClick();
		return activity;
	}

	/**
	 * Polls the main looper until any alert dialog has been recorded, then returns the latest one.
	 */
	private static AlertDialog answer() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void nameAndCommentAreRequired() throws Exception {
		// The desk listens on port 443 with the key store at target/demo-server.p12.
		SupportDesk desk = new SupportDesk(443, new File("target/demo-server.p12"), "changeit");
		try {
			// A name of one space counts as empty, so the form shows the supportAlert toast
			// instead of sending.
			Support activity = form(" ", "Hello");
			assertEquals(activity.getString(R.string.supportAlert), ShadowToast.getTextOfLatestToast());
			form("Ann", "");
			// The sleep and the looper run give a send, had one started, time to reach the desk
			// and to post a dialog. Neither happens.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, desk.received.size());
			assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			desk.stop();
		}
	}

	@Test
	public void filledFormReachesTheDesk() throws Exception {
		SupportDesk desk = new SupportDesk(443, new File("target/demo-server.p12"), "changeit");
		try {
			Support activity = form("Ann", "The sync stopped");
			AlertDialog dialog = answer();
			assertEquals(activity.getString(R.string.supportsendSucces), shadowOf(dialog).getMessage().toString());
			Map<String, String> expected = new HashMap<String, String>();
			expected.put("name", "Ann");
			expected.put("email", "ann@example.com");
			expected.put("compagny", "Agrolait");
			expected.put("phone", "+32 10 588 558");
			expected.put("comment", "The sync stopped");
			// The desk records one map per request with these keys and the exact field text.
			assertEquals(expected, desk.received.get(0));

			// Confirming the success dialog clears the fields and finishes the form.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("", ((EditText) activity.findViewById(R.id.etNameForm)).getText().toString());
			assertEquals("", ((EditText) activity.findViewById(R.id.etCommentForm)).getText().toString());
			assertTrue(activity.isFinishing());
		} finally {
			desk.stop();
		}
	}

	@Test
	public void deskDownShowsTheFailure() throws Exception {
		// No desk is started here, so the send fails and the dialog shows supportsendFail.
		Support activity = form("Ann", "The sync stopped");
		assertEquals(activity.getString(R.string.supportsendFail), shadowOf(answer()).getMessage().toString());
	}
}
