/*
 * Tests of CalendarSyncAdapter between the test server's crm.meeting records and a calendar
 * provider registered in the test. Each test resets the server, fixes the default zone, registers
 * the provider and stores settings for the server's port. It then drives sync() directly, running
 * one pass on the test thread. Results are checked from both sides: events() lists local events in
 * the device's zone, and serverMeetings() lists server meetings with their server date text. The
 * other tests cover creating the calendar and importing meetings, pushing local events and
 * deletions, the periodic sync period, and the error notification.
 */
package org.alvato.syncservice;

import static org.alvato.ServerSupport.closedPort;
import static org.alvato.ServerSupport.storeSettings;
import static org.alvato.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.alvato.ServerSupport;
import org.alvato.OpenErpConnect;
import org.alvato.R;
import org.alvato.stubs.CalendarProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The sync reads server dates in the device's zone plus that zone's offset, and sends local dates
 * back less that offset. The tests run at UTC+1 with no daylight saving (Etc/GMT-1): a meeting at
 * 08:00 on the server is at 09:00 on the device, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest extends ServerSupport {

	/**
	 * Authority passed to each sync pass and used to read the account's periodic syncs.
	 */
	private static final String AUTHORITY = "org.alvato.syncservice.FakeCalendarContentProvider";
	/**
	 * Served by the CalendarProvider that setUp registers under com.android.calendar.
	 */
	private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
	private static TimeZone zone;
	/**
	 * Same name and type as the account that login creates from the stored settings.
	 */
	private final Account account = new Account("admin(v7)", "org.alvato.account");
	private Context context;

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Before
	public void setUp() throws Exception {
		// The old zone must be saved before the override, or restoreZone would reinstate the test
		// zone.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-1"));
		// The server is started once per class, so each test clears what earlier tests wrote.
		server.reset();
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		storeSettings(server.getPort(), "v7", "admin");
	}

	private void sync() {
		// Runs one pass on the calling thread, with empty extras, a null provider client and a
		// fresh SyncResult.
		new CalendarSyncAdapter(context, true).onPerformSync(account, new Bundle(), AUTHORITY, null, new SyncResult());
	}

	private static long time(String local) throws Exception {
		// Parses in the default zone, which setUp fixes for the test.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(local).getTime();
	}

	/** Adds an event to the meetings calendar, as the user does. */
	private void insertEvent(String title, String begin, String end) throws Exception {
		ContentValues values = new ContentValues();
		// Calendar id 1 and allDay 0 make this a timed event in the first calendar.
		values.put("calendar_id", 1);
		values.put("title", title);
		values.put("dtstart", time(begin));
		values.put("dtend", time(end));
		values.put("allDay", 0);
		context.getContentResolver().insert(EVENTS, values);
	}

	/** The local events, as "title begin" in the device's zone. */
	private List<String> events() {
		List<String> events = new ArrayList<String>();
		// Sorted by start, then by title, so equal start times list in a stable order.
		Cursor cursor = context.getContentResolver().query(EVENTS, new String[] {"title", "dtstart"}, null, null, "dtstart, title");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		while (cursor.moveToNext()) {
			events.add(cursor.getString(0) + " " + format.format(cursor.getLong(1)));
		}
		cursor.close();
		return events;
	}

	private static OpenErpConnect connection() {
		// Connects with the same server, database and credentials as the stored settings.
		return new OpenErpConnect("http", "127.0.0.1", server.getPort(), "v7", "admin", "admin", 1);
	}

	private static List<String> serverMeetings() {
		List<String> meetings = new ArrayList<String>();
		OpenErpConnect connection = connection();
		// Searches all meetings, then reads only their name and raw date text.
		for (HashMap<String, Object> meeting : connection.read("crm.meeting", connection.search("crm.meeting"), new String[] {"name", "date"}, null)) {
			meetings.add(meeting.get("name") + " " + meeting.get("date"));
		}
		return meetings;
	}

	@Test
	public void firstRunCreatesTheCalendarAndImportsTheUsersMeetings() {
		// a daily meeting up to an end date, as the server's users enter it
		HashMap<String, Object> review = new HashMap<String, Object>();
		review.put("name", "Sprint review");
		review.put("user_id", 1);
		// Server time 09:00 repeats daily up to 2026-12-23, so locally it appears at 10:00 on the
		// 21st, 22nd and 23rd. The other expected entries are meetings the server already holds
		// after reset.
		review.put("date", "2026-12-21 09:00:00");
		review.put("date_deadline", "2026-12-21 10:00:00");
		review.put("duration", 1.0);
		review.put("rrule_type", "daily");
		review.put("end_type", "end_date");
		review.put("end_date", "2026-12-23");
		review.put("count", 0);
		review.put("interval", 1);
		connection().create("crm.meeting", review, null);
		sync();
		Cursor calendars = context.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
				new String[] {"name", "account_name"}, null, null, null);
		assertTrue(calendars.moveToFirst());
		assertEquals("OpenERP meetings", calendars.getString(0));
		assertEquals("admin(v7)", calendars.getString(1));
		calendars.close();

		List<String> expected = new ArrayList<String>();
		expected.add("Project kickoff 2026-12-20 09:00");
		expected.add("Daily standup 2026-12-21 08:00");
		expected.add("Sprint review 2026-12-21 10:00");
		expected.add("Daily standup 2026-12-22 08:00");
		expected.add("Sprint review 2026-12-22 10:00");
		expected.add("Daily standup 2026-12-23 08:00");
		expected.add("Sprint review 2026-12-23 10:00");
		expected.add("Budget review 2026-12-24 13:00");
		assertEquals(expected, events());

		// A second pass must leave the same eight events, with no duplicates of meetings already
		// imported.
		sync();
		assertEquals(expected, events());
	}

	@Test
	public void localEventGoesToTheServer() throws Exception {
		sync();
		// Inserted at 14:00 local time, the event reaches the server as 13:00:00.
		insertEvent("Dentist", "2026-12-22 14:00:00", "2026-12-22 15:00:00");
		sync();
		assertTrue(serverMeetings().toString(), serverMeetings().contains("Dentist 2026-12-22 13:00:00"));
		// The new meeting is read back as record 5. It must belong to user 1.
		HashMap<String, Object> created = connection().read("crm.meeting", new Integer[] {5}, new String[] {"user_id", "date_deadline"}, null).get(0);
		assertEquals(1, ((Object[]) created.get("user_id"))[0]);
		assertEquals("2026-12-22 14:00:00", created.get("date_deadline"));
	}

	@Test
	public void deletionsReachTheOtherSideOnTheNextRun() throws Exception {
		// A run compares with the local events read when the run before began, so the imported
		// events are known locally from the second run on.
		sync();
		// the user keeps a copy of the kickoff beside the imported one
		insertEvent("Project kickoff", "2026-12-20 09:00:00", "2026-12-20 10:00:00");
		// This second pass is the first to know the imported events locally, as the comment above
		// explains. The deletions below are made only after it.
		sync();
		connection().unlink("crm.meeting", new Integer[] {1});
		context.getContentResolver().delete(EVENTS, "title = ?", new String[] {"Budget review"});
		sync();
		// After the third pass, only the daily standups remain locally, and the server keeps only
		// the standup and Demo lunch.
		assertEquals("[Daily standup 2026-12-21 08:00, Daily standup 2026-12-22 08:00, Daily standup 2026-12-23 08:00]", events().toString());
		assertEquals("[Daily standup 2026-12-21 07:00:00, Demo lunch 2026-12-20 10:00:00]", serverMeetings().toString());
	}

	private List<PeriodicSync> periodicSyncs() {
		return ContentResolver.getPeriodicSyncs(account, AUTHORITY);
	}

	@Test
	public void periodicSyncFollowsTheSettings() throws Exception {
		sync();
		// Before any settings are saved, a pass registers no periodic sync.
		assertEquals(0, periodicSyncs().size());

		// Runs the login flow to create the account and opens the settings screen it starts.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, AccountSetupTest.addAccount()).setup().get();
		SettingsPreferences settings = Robolectric.buildActivity(SettingsPreferences.class, shadowOf(login).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		ListView preferences = (ListView) settings.findViewById(android.R.id.list);
		// After clicking row 1 of the settings list, the next pass registers a period of 60
		// seconds.
		shadowOf(preferences).performItemClick(1);
		sync();
		assertEquals(60, periodicSyncs().get(0).period);

		shadowOf(preferences).performItemClick(1);
		// Row 1 is clicked again, then row 2 opens a choice dialog and its first item is picked.
		// After saving with the calendar box checked, the period becomes 3600.
		shadowOf(preferences).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		((CheckBox) settings.findViewById(R.id.checkBoxCalendar)).setChecked(true);
		settings.findViewById(R.id.savePrefButton).performClick();
		sync();
		assertEquals(3600, periodicSyncs().get(0).period);
	}

	@Test
	public void unreachableServerOrRefusedLoginPostsTheErrorNotification() throws Exception {
		// A port with nothing listening makes the pass fail to connect, and it posts notification
		// 42.
		storeSettings(closedPort(), "v7", "admin");
		sync();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(42));

		// Clears that notification, so the next check sees only the one posted for the refused
		// password.
		notifications.cancelAll();
		storeSettings(server.getPort(), "v7", "wrong");
		sync();
		assertNotNull(shadowOf(notifications).getNotification(42));
	}
}
