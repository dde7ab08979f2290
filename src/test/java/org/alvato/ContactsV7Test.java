/*
 * Tests the "v7" partner list ContactListv7 with its details and edit screens against the local
 * stub. Before each test the server is reset and the settings stored. The list is then built and
 * the test waits until it shows rows, leaving the controller, activity and list in fields for the
 * test. Expected order comes from allNames, which reads every res.partner name from the server.
 * Other checks cover the filter buttons, search, editing with a rotation in the middle, and a
 * delete the server refuses before one that succeeds.
 */
package org.alvato;

import static org.alvato.ServerSupport.loaded;
import static org.alvato.ServerSupport.openAddressBook;
import static org.alvato.ServerSupport.rowNames;
import static org.alvato.ServerSupport.scrollToEnd;
import static org.alvato.ServerSupport.storeSettings;
import static org.alvato.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsV7Test extends ServerSupport {

	/**
	 * Kept so tests can pause, stop and restart the same list screen.
	 */
	private ActivityController<ContactListv7> controller;
	private ContactListv7 activity;
	private ListView list;

	@Before
	public void openList() throws Exception {
		server.reset();
		storeSettings(server.getPort(), "v7", "admin");
		Intent intent = openAddressBook(new Activity[1]);
		controller = Robolectric.buildActivity(ContactListv7.class, intent).setup();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.lvContact);
		// Tests may assume at least one row is loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() > 0;
			}
		});
	}

	private static List<String> allNames() {
		List<String> names = new ArrayList<String>();
		// Reads every partner id and name straight from the server. The names are sorted
		// case-insensitively, the order the list is expected to show.
		for (HashMap<String, Object> row : StartContact.getConnection().read("res.partner",
				StartContact.getConnection().search("res.partner"), new String[] {"name"}, null)) {
			names.add((String) row.get("name"));
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	@Test
	public void firstPageInNameOrderThenTheRestOnScroll() throws Exception {
		List<String> all = allNames();
		assertTrue(all.size() > 24);
		// The first page is the first 24 names in that order.
		assertEquals(all.subList(0, 24), rowNames(list));

		// the next page starts loading, then the user leaves (the server holds its answer) and
		// comes back
		synchronized (server) {
			scrollToEnd(list);
			controller.pause().stop();
		}
		controller.restart().start().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() > 24;
			}
		});
		// After the restart the late page is appended and the whole list matches the server in
		// order.
		assertEquals(all, rowNames(list));
	}

	@Test
	public void filtersAndSearchNarrowTheList() throws Exception {
		activity.findViewById(R.id.btCompagny).performClick();
		loaded(activity, R.id.pbLoadContact);
		// btCompagny narrows the list to 15 rows.
		assertEquals(15, list.getCount());
		assertEquals("Agrolait", rowNames(list).get(0));

		activity.findViewById(R.id.btContact).performClick();
		loaded(activity, R.id.pbLoadContact);
		assertEquals(16, list.getCount());
		assertEquals("Administrator", rowNames(list).get(0));

		// btContact is clicked a second time before the customer filter, which then yields 18
		// rows. btSupplier narrows that to 4.
		activity.findViewById(R.id.btContact).performClick();
		loaded(activity, R.id.pbLoadContact);
		activity.findViewById(R.id.btCustomer).performClick();
		loaded(activity, R.id.pbLoadContact);
		assertEquals(18, list.getCount());
		activity.findViewById(R.id.btSupplier).performClick();
		loaded(activity, R.id.pbLoadContact);
		// The row names are passed as the failure message to show which rows were listed.
		assertEquals(rowNames(list).toString(), 4, list.getCount());

		((EditText) activity.findViewById(R.id.etSearchContact)).setText("agro");
		activity.findViewById(R.id.btSearchContact).performClick();
		loaded(activity, R.id.pbLoadContact);
		assertEquals("[Agrolait]", rowNames(list).toString());

		activity.findViewById(R.id.btSupplier).performClick();
		loaded(activity, R.id.pbLoadContact);
		((EditText) activity.findViewById(R.id.etSearchContact)).setText("Global Solutions ");
		activity.findViewById(R.id.btSearchContact).performClick();
		loaded(activity, R.id.pbLoadContact);
		assertEquals("[Global Solutions]", rowNames(list).toString());

		((EditText) activity.findViewById(R.id.etSearchContact)).setText("nobody");
		activity.findViewById(R.id.btSearchContact).performClick();
		loaded(activity, R.id.pbLoadContact);
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNothing).getVisibility());

		EditText search = (EditText) activity.findViewById(R.id.etSearchContact);
		search.setText("agro");
		// The keyboard search action must behave like the search button.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		loaded(activity, R.id.pbLoadContact);
		assertEquals("[Agrolait]", rowNames(list).toString());
	}

	@Test
	public void editKeepsTheAddressOfARecordWithoutStreetAndSurvivesARotation() throws Exception {
		OpenErpConnect admin = StartContact.getConnection();
		// The cast gives the null a String type, so the map is typed for the street field. Partner
		// 3 then has no street.
		admin.write("res.partner", new Integer[] {3}, Collections.singletonMap("street", (String) null), null);
		ActivityController<ContactEdition7> edit = Robolectric.buildActivity(ContactEdition7.class,
				new Intent().putExtra("idOERP", 3));
		edit.setup();
		dialogClosed();
		// Zip 75001 must still load although the street is empty.
		assertEquals("75001", ((EditText) edit.get().findViewById(R.id.etZip)).getText().toString());
		((EditText) edit.get().findViewById(R.id.etName)).setText("Agrolait SA");
		ContactEdition7 edition = saveDuringRotation(edit);
		assertEquals("Agrolait SA", shadowOf(edition).getResultIntent().getStringExtra("name"));
		HashMap<String, Object> saved = admin.read("res.partner", new Integer[] {3}, new String[] {"zip", "city"}, null).get(0);
		// Saving the name must leave zip and city untouched despite the missing street.
		assertEquals("75001", saved.get("zip"));
		assertEquals("Paris", saved.get("city"));
	}

	@Test
	public void detailsEditAndDelete() throws Exception {
		// The row is found by name, so the test does not depend on where that partner sorts.
		final int position = rowNames(list).indexOf("Agrolait");
		shadowOf(list).performItemClick(position);
		Intent detailsIntent = shadowOf(activity).getNextStartedActivity();
		final ContactDetailsv7 details = Robolectric.buildActivity(ContactDetailsv7.class, detailsIntent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) details.findViewById(R.id.tvContact)).getText().length() > 0;
			}
		});
		assertEquals("Agrolait", ((TextView) details.findViewById(R.id.tvContact)).getText().toString());
		assertEquals("+33 1 40 00 00 10", ((TextView) details.findViewById(R.id.tvPhone)).getText().toString());
		assertEquals("www.company0.example", ((TextView) details.findViewById(R.id.tvWebsite)).getText().toString());
		assertEquals("75001 Paris", ((TextView) details.findViewById(R.id.tvZipCity)).getText().toString());

		shadowOf(details).clickMenuItem(0);
		Intent editIntent = shadowOf(details).getNextStartedActivity();
		final ContactEdition7 edition = Robolectric.buildActivity(ContactEdition7.class, editIntent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((EditText) edition.findViewById(R.id.etName)).getText().length() > 0;
			}
		});
		((EditText) edition.findViewById(R.id.etName)).setText("Agrolait SA");
		((EditText) edition.findViewById(R.id.etPhone)).setText("");
		edition.findViewById(R.id.btValidate).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edition.isFinishing();
			}
		});
		HashMap<String, Object> saved = StartContact.getConnection().read("res.partner",
				new Integer[] {detailsIntent.getIntExtra("idOERP", 0)}, new String[] {"name", "phone"}, null).get(0);
		assertEquals("Agrolait SA", saved.get("name"));
		// A cleared phone is stored as false.
		assertEquals(false, saved.get("phone"));

		shadowOf(details).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edition).getResultIntent());
		// Results are passed back by hand: edit to details, then details to the list, with the
		// details result code.
		shadowOf(activity).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		assertEquals("Agrolait SA", rowNames(list).get(position));

		// a delete that the server refuses keeps the row
		OpenErpConnect admin = StartContact.getConnection();
		// Changing the admin password makes the app's stored credentials fail, so the next delete
		// is refused.
		admin.write("res.users", new Integer[] {1}, Collections.singletonMap("password", "changed"), null);
		shadowOf(list).performItemClick(position);
		Intent refusedIntent = shadowOf(activity).getNextStartedActivity();
		ContactDetailsv7 refused = Robolectric.buildActivity(ContactDetailsv7.class, refusedIntent).setup().get();
		shadowOf(refused).clickMenuItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).receiveResult(refusedIntent, shadowOf(refused).getResultCode(), null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getString(R.string.impossibleDeleteContact).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The refused delete leaves the row in place under its new name.
		assertEquals("Agrolait SA", rowNames(list).get(position));
		// A connection with the changed password and uid 1 sets the password back to "admin", so
		// the last delete can succeed.
		new OpenErpConnect("http", "127.0.0.1", server.getPort(), "v7", "admin", "changed", 1)
				.write("res.users", new Integer[] {1}, Collections.singletonMap("password", "admin"), null);

		shadowOf(list).performItemClick(position);
		detailsIntent = shadowOf(activity).getNextStartedActivity();
		ContactDetailsv7 second = Robolectric.buildActivity(ContactDetailsv7.class, detailsIntent).setup().get();
		shadowOf(second).clickMenuItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the delete closes the details screen.
		assertTrue(second.isFinishing());
		shadowOf(activity).receiveResult(detailsIntent, shadowOf(second).getResultCode(), null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !rowNames(list).contains("Agrolait SA");
			}
		});
		assertNull(StartContact.getConnection().search("res.partner", new Object[] {new Object[] {"name", "=", "Agrolait SA"}}));
		// Only the deleted row is gone; the rest of the list stays.
		assertFalse(rowNames(list).isEmpty());
	}
}
