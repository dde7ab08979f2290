package org.alvato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.alvato.stubs.OpenErpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the tests that run the app against the OpenERP stand-in, which it starts for each
 * test class, and their helpers.
 */
public class ServerSupport {

	/**
	 * Shared by every test of a class and started once per class, so tests that change its data
	 * reset it first.
	 */
	protected static OpenErpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// With port 0 a free port is chosen; tests read it with getPort rather than assume one.
		server = new OpenErpServer(0).start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 400 rounds of 25 ms give about ten seconds of sleeping before the timeout.
		for (int i = 0; i < 400; i++) {
			// Runs what other threads posted to the main thread; without this the condition may
			// never change.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		// The final check makes a timeout fail with "timed out" instead of returning quietly.
		assertTrue("timed out", condition.call());
	}

	/** Waits until the latest dialog, such as an edit screen's loading dialog, is closed. */
	public static void dialogClosed() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A dialog must already have been shown; with none, getLatestDialog gives null and
				// this throws.
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	/**
	 * Saves an edit screen and rotates it while the server holds its answer; returns the new
	 * screen once the save has finished it.
	 */
	public static <T extends Activity> T saveDuringRotation(ActivityController<T> controller) throws Exception {
		// The server holds its answer while this thread holds its lock, so the rotation happens
		// before the save completes.
		synchronized (server) {
			controller.get().findViewById(R.id.btValidate).performClick();
			controller.recreate();
		}
		// After recreate the controller returns the new instance, which the save is expected to
		// finish.
		final T edition = controller.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edition.isFinishing();
			}
		});
		return edition;
	}

	/** Waits until the screen's loading indicator is gone. */
	public static void loaded(final Activity activity, final int progressId) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View progress = activity.findViewById(progressId);
				// A screen without the view counts as loaded.
				return progress == null || progress.getVisibility() == View.GONE;
			}
		});
	}

	/** A port nothing listens on. */
	public static int closedPort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		// The port stays readable after close, and nothing listens on it then.
		return socket.getLocalPort();
	}

	/** Stores connection settings as the connection screen does. */
	public static void storeSettings(int port, String database, String password) {
		Context context = RuntimeEnvironment.getApplication();
		// Same preferences file and keys as the app, written through ObscuredSharedPreferences so
		// the app can read them; commit writes before the next screen starts.
		new ObscuredSharedPreferences(context, context.getSharedPreferences("OpenERP_Access", Context.MODE_PRIVATE)).edit()
				.putString("serverAddress", "127.0.0.1").putInt("port", port).putString("connectionType", "http")
				.putString("databaseName", database).putString("user", "admin").putString("password", password)
				.putString("context_lang", "en_US").commit();
	}

	/** Opens the address book with the stored settings and returns the screen it starts. */
	public static Intent openAddressBook(final Activity[] started) throws Exception {
		final StartContact activity = Robolectric.buildActivity(StartContact.class).setup().get();
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				// Stops on whichever comes first: a started screen, the partner button, or the
				// connection problem message.
				return next[0] != null || activity.findViewById(R.id.btPartner) != null
						|| activity.findViewById(R.id.tvConnectionProblem).getVisibility() == View.VISIBLE;
			}
		});
		// The array carries the start screen back to the caller beside the returned intent.
		started[0] = activity;
		return next[0];
	}

	/** The names of the rows of a contact list. */
	public static java.util.List<String> rowNames(android.widget.ListView list) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Contact) list.getAdapter().getItem(i)).getNom());
		}
		return names;
	}

	/** Lays every row out, then tells the list that scrolling stopped, as at the end of a fling. */
	public static void scrollToEnd(android.widget.ListView list) {
		// An exact height of 100000 pixels lets every row be laid out at once.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 100000);
		// The app must have set a scroll listener on the list; with none this throws.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
