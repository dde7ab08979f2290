/*
 * Stand-in for the Android device: Robolectric plays the host. It starts the OpenERP stand-in on
 * 127.0.0.1:8069, registers the calendar provider stand-in, then StartActivity as the launcher would, follows the screens it opens and
 * prints the texts the last one shows. Given "server port database user password" as arguments
 * or in the system property "connect", it fills the connection screen with them and confirms first. Run through the README's start
 * command.
 */
package org.alvato.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.alvato.ConnectionInfoActivity;
import org.alvato.R;
import org.alvato.StartActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			// The test below runs in Robolectric's own class loader: a system property reaches it.
			System.setProperty("connect", String.join(" ", args));
		}
		OpenErpServer server = new OpenErpServer(8069).start();
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		Activity activity = follow(Robolectric.buildActivity(StartActivity.class).setup().get());
		String[] connection = System.getProperty("connect", "").split(" ");
		if (connection.length == 5 && activity instanceof ConnectionInfoActivity) {
			((CheckBox) activity.findViewById(R.id.cbDemo)).setChecked(false);
			((EditText) activity.findViewById(R.id.etServerAddress)).setText(connection[0]);
			((EditText) activity.findViewById(R.id.etPort)).setText(connection[1]);
			((EditText) activity.findViewById(R.id.etUser)).setText(connection[3]);
			((EditText) activity.findViewById(R.id.etPassword)).setText(connection[4]);
			((ConnectionInfoActivity) activity).onFocusChange(null, false);
			Spinner databases = (Spinner) activity.findViewById(R.id.spDatabase);
			while (activity.findViewById(R.id.pbLoadDatabase).getVisibility() == View.VISIBLE || !databases.isEnabled()) {
				idle();
			}
			for (int i = 0; i < databases.getCount(); i++) {
				if (databases.getItemAtPosition(i).equals(connection[2])) {
					databases.setSelection(i);
				}
			}
			activity.findViewById(R.id.btConfirm).performClick();
			while (!activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() == null) {
				idle();
			}
			activity = follow(activity);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * In Robolectric the main looper runs only when idled, unlike a device's; the sleep gives the
	 * app's background threads time between idles.
	 */
	private static void idle() throws InterruptedException {
		Thread.sleep(25);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screens each one opens, and returns the last. */
	private static Activity follow(Activity activity) throws Exception {
		Intent next = shadowOf(activity).getNextStartedActivity();
		while (next != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			activity = Robolectric.buildActivity(screen, next).setup().get();
			next = shadowOf(activity).getNextStartedActivity();
		}
		return activity;
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text instanceof EditText && text.length() == 0 && text.getHint() != null
					? "[" + text.getHint() + "]" : text.getText().toString();
			if (shown.length() > 0) {
				System.out.println(shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
