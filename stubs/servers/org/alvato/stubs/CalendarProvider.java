/*
 * Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric
 * lacks: calendars, events and reminders kept in SQLite, and the instances of the events that
 * overlap a time range (instances/when/<begin>/<end>). The tests and the start example register it.
 */
package org.alvato.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class CalendarProvider extends ContentProvider {

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
						+ " name TEXT, calendar_displayName TEXT, calendar_access_level INTEGER, ownerAccount TEXT, sync_events INTEGER)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
						+ " dtstart INTEGER, dtend INTEGER, allDay INTEGER, description TEXT, hasAlarm INTEGER, eventLocation TEXT,"
						+ " eventTimezone TEXT, eventStatus INTEGER)");
				db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER, minutes INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table a content URI names: calendars, events or reminders. */
	private static String table(Uri uri) {
		String table = uri.getPathSegments().get(0);
		if (!table.equals("calendars") && !table.equals("events") && !table.equals("reminders")) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		// Unlike Android's provider, which expands recurring events into their instances and gives
		// startDay as a Julian day number, this stub counts startDay in days since 1970.
		if (uri.getPathSegments().get(0).equals("instances")) {
			// Each event is one instance; startDay and startMinute are counted in UTC.
			String instances = "(SELECT _id, calendar_id, title, dtstart AS begin, dtend AS end, allDay, description,"
					+ " eventLocation, dtstart / 86400000 AS startDay, (dtstart % 86400000) / 60000 AS startMinute FROM events)";
			String where = "begin < ? AND end > ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
			return db.query(instances, projection, where, new String[] {uri.getPathSegments().get(3), uri.getPathSegments().get(2)},
					null, null, sortOrder);
		}
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Any values are inserted as given, while Android's provider throws
		// IllegalArgumentException when a new event lacks required columns such as calendar_id,
		// dtstart or eventTimezone.
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(),
				helper.getWritableDatabase().insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub, while Android's provider answers with a MIME type for its
		// event URIs.
		return null;
	}
}
