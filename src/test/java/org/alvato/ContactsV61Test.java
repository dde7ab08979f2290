/*
 * Covers the address book screens on the "v61" database. These are the address list, the contact
 * list, the jobs at one address, partners with their addresses, and the details and edit screens.
 * Each test starts from a reset server and stored settings. It drives the activities with
 * Robolectric and then checks both the rows shown and the records read back from the server
 * through StartContact.getConnection(). Several tests hold the server's monitor while a screen
 * starts a load and is stopped. This checks that late answers still reach the screen after it
 * restarts. Helpers build screens and wait for their progress bars. They also simulate
 * context-menu picks, confirm dialogs and type into edit forms.
 */
package org.alvato;

import static org.alvato.ServerSupport.loaded;
import static org.alvato.ServerSupport.openAddressBook;
import static org.alvato.ServerSupport.rowNames;
import static org.alvato.ServerSupport.scrollToEnd;
import static org.alvato.ServerSupport.storeSettings;
import static org.alvato.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsV61Test extends ServerSupport {

	@Before
	public void connect() throws Exception {
		// The reset comes first so records created or deleted by an earlier test do not shift the
		// expected rows.
		server.reset();
		storeSettings(server.getPort(), "v61", "admin");
		openAddressBook(new Activity[1]);
	}

	private static void idle() {
		// Runs tasks posted to the main looper, such as work queued by a dialog button click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ContactList contactList(int fromView, int idAddress) throws Exception {
		// In these tests fromView 0 lists addresses, 2 lists contacts, and 1 with an idAddress
		// lists the jobs at that address.
		Intent intent = new Intent().putExtra("fromView", fromView).putExtra("idAddress", idAddress);
		ContactList activity = Robolectric.buildActivity(ContactList.class, intent).setup().get();
		loaded(activity, R.id.pbLoadContact);
		return activity;
	}

	private static void search(Activity activity, String text) throws Exception {
		((EditText) activity.findViewById(R.id.etSearchContact)).setText(text);
		activity.findViewById(R.id.btSearchContact).performClick();
		loaded(activity, R.id.pbLoadContact);
	}

	private static void contextItem(Activity activity, final int itemId, final int position) {
		final ListView list = (ListView) activity.findViewById(R.id.lvContact);
		// A real long press is not simulated. The RoboMenuItem carries the item id and a menu info
		// pointing at the chosen row. In these tests item 0 opens editing and item 1 deletes.
		activity.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The row position doubles as the row id.
				return new AdapterView.AdapterContextMenuInfo(list, position, position);
			}
		});
	}

	private static void confirmDialog() {
		// Clicks the positive button of the most recent alert dialog, then idles so the work that
		// click posts actually runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static ContactDetails details(Intent intent, final int filledId) throws Exception {
		final ContactDetails details = Robolectric.buildActivity(ContactDetails.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both conditions are required: the chosen field has text and pbLoadDetails is
				// hidden.
				return ((TextView) details.findViewById(filledId)).getText().length() > 0
						&& details.findViewById(R.id.pbLoadDetails).getVisibility() == View.GONE;
			}
		});
		return details;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the edit screen, types the values (view id, text pairs), saves, returns the screen. */
	private static ContactEdition edit(Intent intent, Object... values) throws Exception {
		final ContactEdition edition = Robolectric.buildActivity(ContactEdition.class, intent).setup().get();
		dialogClosed();
		// Values come in pairs: even index is a view id, odd index its text. For example,
		// (R.id.etName, "Martyn", R.id.etWebsite, "") fills two fields. An odd count throws on the
		// missing text.
		for (int i = 0; i < values.length; i += 2) {
			((EditText) edition.findViewById((Integer) values[i])).setText((String) values[i + 1]);
		}
		edition.findViewById(R.id.btValidate).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// isFinishing becoming true is taken as the save having completed.
				return edition.isFinishing();
			}
		});
		return edition;
	}

	private static HashMap<String, Object> record(String model, int id, String... fields) {
		// get(0) assumes the id exists; a missing record throws here rather than returning null.
		return StartContact.getConnection().read(model, new Integer[] {id}, fields, null).get(0);
	}

	@Test
	public void addressesListSearchAndDelete() throws Exception {
		ContactList activity = contactList(0, 0);
		ListView list = (ListView) activity.findViewById(R.id.lvContact);
		assertEquals(Arrays.asList("Agrolait Head Office", "Agrolait Shop", "Agrolait Warehouse", "Camptocamp", "Delta PC"), rowNames(list));

		// Item 1 on position 4 deletes the fifth and last of the five rows above.
		contextItem(activity, 1, 4);
		confirmDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowAlertDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals(4, list.getCount());
		// As asserted, search gives null rather than an empty array when nothing matches.
		assertNull(StartContact.getConnection().search("res.partner.address", new Object[] {new Object[] {"name", "=", "Delta PC"}}));

		search(activity, "shop");
		assertEquals(Arrays.asList("Agrolait Shop"), rowNames(list));
	}

	@Test
	public void contactsEditThroughContextMenu() throws Exception {
		ContactList activity = contactList(2, 0);
		ListView list = (ListView) activity.findViewById(R.id.lvContact);
		assertEquals(Arrays.asList("Lambert Julie", "Martin Paul", "Zimmer Anna"), rowNames(list));
		search(activity, "mart");
		assertEquals(Arrays.asList("Martin Paul"), rowNames(list));

		contextItem(activity, 0, 0);
		Intent editIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(2, editIntent.getIntExtra("fromView", -1));
		ContactEdition edition = edit(editIntent, R.id.etName, "Martyn", R.id.etWebsite, "");
		assertEquals("Martyn", record("res.partner.contact", 2, "name").get("name"));
		// A field cleared in the form is stored as false, the server's empty value.
		assertEquals(false, record("res.partner.contact", 2, "website").get("website"));
		// The edit result is fed back by hand. The row now combines the new name with the
		// unchanged first name, so "Martin Paul" becomes "Martyn Paul".
		shadowOf(activity).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edition).getResultIntent());
		assertEquals("Martyn Paul", rowNames(list).get(0));
	}

	@Test
	public void jobsOfAnAddressDetailsEditAndDelete() throws Exception {
		ContactList activity = contactList(1, 1);
		ListView list = (ListView) activity.findViewById(R.id.lvContact);
		// Rows in the jobs list show only the contact's name part, without the first name.
		assertEquals(Arrays.asList("Lambert", "Martin"), rowNames(list));

		shadowOf(list).performItemClick(0);
		Intent detailsIntent = shadowOf(activity).getNextStartedActivity();
		ContactDetails details = details(detailsIntent, R.id.tvContact);
		assertEquals("Lambert Julie", text(details, R.id.tvContact));
		assertEquals("+32 10 588 559", text(details, R.id.tvPhone));
		assertEquals("+32 475 11 22 33", text(details, R.id.tvMobile));

		shadowOf(details).clickMenuItem(0);
		Intent editIntent = shadowOf(details).getNextStartedActivity();
		edit(editIntent, R.id.etMobile, "+32 475 00 00 00", R.id.etPhone, "+32 10 000 000");
		assertEquals("+32 475 00 00 00", record("res.partner.contact", 1, "mobile").get("mobile"));
		// One save writes to two models: mobile on res.partner.contact 1 and phone on
		// res.partner.job 1.
		assertEquals("+32 10 000 000", record("res.partner.job", 1, "phone").get("phone"));

		search(activity, "lam");
		assertEquals(Arrays.asList("Lambert"), rowNames(list));
		// a contact that matches but has no job at this address
		search(activity, "zim");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNothing).getVisibility());
		search(activity, "lam");

		// Deleting the job on row 0 leaves one of the two jobs at address 1. The wait polls the
		// server until that count is reached.
		contextItem(activity, 1, 0);
		confirmDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StartContact.getConnection().search("res.partner.job", new Object[] {new Object[] {"address_id", "=", 1}}).length == 1;
			}
		});
	}

	@Test
	public void partnersAndTheirAddresses() throws Exception {
		final PartnerActivity partners = Robolectric.buildActivity(PartnerActivity.class).setup().get();
		final ListView partnerList = (ListView) partners.findViewById(R.id.lvPartner);
		loaded(partners, R.id.pbLoadPartner);
		assertEquals("Agrolait", ((Partner) partnerList.getAdapter().getItem(0)).getNom());
		assertEquals(3, partnerList.getCount());

		shadowOf(partnerList).performItemClick(0);
		Intent addressIntent = shadowOf(partners).getNextStartedActivity();
		// Partner 1 is the first row, so its id travels as idPartner.
		assertEquals(1, addressIntent.getIntExtra("idPartner", 0));
		AddressActivity addresses = Robolectric.buildActivity(AddressActivity.class, addressIntent).setup().get();
		loaded(addresses, R.id.pbLoadContact);
		final ListView addressList = (ListView) addresses.findViewById(R.id.lvContact);
		assertEquals(Arrays.asList("1000", "1300", "5000"), zips(addressList));

		shadowOf(addressList).performItemClick(1);
		Intent jobs = shadowOf(addresses).getNextStartedActivity();
		assertEquals(ContactList.class.getName(), jobs.getComponent().getClassName());
		assertEquals(1, jobs.getIntExtra("fromView", 0));
		assertEquals(1, jobs.getIntExtra("idAddress", 0));

		// A long click opens details rather than the jobs list, and marks the intent with fromView
		// 3.
		addressList.getOnItemLongClickListener().onItemLongClick(addressList, null, 0, 0);
		Intent detailsIntent = shadowOf(addresses).getNextStartedActivity();
		ContactDetails details = details(detailsIntent, R.id.tvStreet);
		assertEquals(3, detailsIntent.getIntExtra("fromView", 0));
		assertEquals("12 rue du Port", text(details, R.id.tvStreet));
		assertEquals("Dock 4", text(details, R.id.tvStreet2));
		assertEquals("1000 Brussels", text(details, R.id.tvZipCity));

		shadowOf(details).clickMenuItem(0);
		Intent editIntent = shadowOf(details).getNextStartedActivity();
		edit(editIntent, R.id.etZip, "9000", R.id.etCity, "Ghent");
		shadowOf(details).receiveResult(editIntent, Activity.RESULT_OK, null);
		// Details sets a result intent once it has reacted to the edit. Waiting for it avoids
		// passing a null result on to the address list.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(details).getResultIntent() != null;
			}
		});
		assertEquals("9000", record("res.partner.address", 2, "zip").get("zip"));
		shadowOf(addresses).receiveResult(detailsIntent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
		// The address moved from zip 1000 to 9000, so it drops from first to last place.
		assertEquals(Arrays.asList("1300", "5000", "9000 Ghent"), zips(addressList));

		((EditText) addresses.findViewById(R.id.etSearchContact)).setText("13");
		addresses.findViewById(R.id.btSearchContact).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return addressList.getCount() == 1;
			}
		});
		assertEquals(Arrays.asList("1300"), zips(addressList));

		addressList.getOnItemLongClickListener().onItemLongClick(addressList, null, 0, 0);
		detailsIntent = shadowOf(addresses).getNextStartedActivity();
		// Result code 6 with no data is what this step sends back. The test then expects the one
		// remaining row to vanish and no zip "1300" address to remain on the server.
		shadowOf(addresses).receiveResult(detailsIntent, 6, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return addressList.getCount() == 0;
			}
		});
		assertNull(StartContact.getConnection().search("res.partner.address", new Object[] {new Object[] {"zip", "=", "1300"}}));

		((EditText) partners.findViewById(R.id.etSearchPartner)).setText("camp");
		partners.findViewById(R.id.btSearchPartner).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return partnerList.getCount() == 1;
			}
		});
		assertEquals("Camptocamp", ((Partner) partnerList.getAdapter().getItem(0)).getNom());
	}

	/** Creates records on the server, as its other users would. */
	private static void create(String model, int count, String field, String value, String... more) {
		for (int i = 0; i < count; i++) {
			HashMap<String, Object> values = new HashMap<String, Object>();
			// Each record gets the value plus a letter from 'a': with count 25, "Zz" becomes "Zza"
			// through "Zzy". Above 26, the suffix runs past 'z'.
			values.put(field, value + (char) ('a' + i));
			// Extra fields also come in name/value pairs.
			for (int j = 0; j < more.length; j += 2) {
				values.put(more[j], more[j + 1]);
			}
			// Every created record is tied to partner 1, whatever the model.
			values.put("partner_id", 1);
			StartContact.getConnection().create(model, values, null);
		}
	}

	@Test
	public void pagingGoesOnAfterTheScreenStops() throws Exception {
		create("res.partner.contact", 25, "name", "Zz");
		create("res.partner", 25, "name", "Zz");
		ActivityController<ContactList> contacts = Robolectric.buildActivity(ContactList.class,
				new Intent().putExtra("fromView", 2).putExtra("idAddress", 0)).setup();
		ActivityController<PartnerActivity> partners = Robolectric.buildActivity(PartnerActivity.class).setup();
		loaded(contacts.get(), R.id.pbLoadContact);
		loaded(partners.get(), R.id.pbLoadPartner);
		final ListView contactRows = (ListView) contacts.get().findViewById(R.id.lvContact);
		final ListView partnerRows = (ListView) partners.get().findViewById(R.id.lvPartner);
		// With 3 fixture rows plus 25 created, the first page stops at 24 of the 28.
		assertEquals(24, contactRows.getCount());
		assertEquals(24, partnerRows.getCount());

		// the next page starts loading, then the user leaves (the server holds its answer) and
		// comes back
		synchronized (server) {
			// Both scrolls and both stops happen while this thread holds the server's monitor, so
			// the page answers can only arrive after the screens are stopped.
			scrollToEnd(contactRows);
			scrollToEnd(partnerRows);
			contacts.pause().stop();
			partners.pause().stop();
		}
		contacts.restart().start().resume();
		partners.restart().start().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// 28 is 3 fixture rows plus the 25 created, so the page requested before the stop
				// must have been appended after the restart.
				return contactRows.getCount() == 28 && partnerRows.getCount() == 28;
			}
		});
		assertEquals(View.GONE, contacts.get().findViewById(R.id.pbLoadContact).getVisibility());
		assertEquals(View.GONE, partners.get().findViewById(R.id.pbLoadPartner).getVisibility());
	}

	@Test
	public void addressPagesFollowTheIdsReadNotTheRowsShown() throws Exception {
		// addresses without a zip come first and are not shown
		create("res.partner.address", 4, "street", "Rue ", "city", "Wavre");
		// The suffixes give zips "20a" to "20z". The 4 addresses created above have no zip and sit
		// first among the ids read.
		create("res.partner.address", 26, "zip", "20", "street", "Rue", "city", "Wavre");
		AddressActivity addresses = Robolectric.buildActivity(AddressActivity.class, new Intent().putExtra("idPartner", 1)).setup().get();
		loaded(addresses, R.id.pbLoadContact);
		ListView list = (ListView) addresses.findViewById(R.id.lvContact);
		// The first page holds 20 rows.
		assertEquals(20, list.getCount());
		scrollToEnd(list);
		loaded(addresses, R.id.pbLoadContact);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < list.getCount(); i++) {
			ids.add(((Address) list.getAdapter().getItem(i)).getIdAddress());
		}
		// 29 shown rows are the 3 fixture addresses with a zip plus the 26 created. Equal set and
		// list sizes prove no address was shown twice across the two pages.
		assertEquals(29, new HashSet<Integer>(ids).size());
		assertEquals(29, ids.size());
	}

	@Test
	public void detailsLoadAfterTheScreenStopsAndDropWhatAnEditCleared() throws Exception {
		Intent intent = new Intent().putExtra("idOERP", 2).putExtra("fromView", 0);
		ActivityController<ContactDetails> controller;
		// The details screen is built and stopped while the server's monitor is held, so its load
		// answers only after the restart.
		synchronized (server) {
			controller = Robolectric.buildActivity(ContactDetails.class, intent).setup();
			controller.pause().stop();
		}
		controller.restart().start().resume();
		final ContactDetails details = controller.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(details, R.id.tvStreet2).length() > 0;
			}
		});
		assertEquals("Dock 4", text(details, R.id.tvStreet2));
		assertEquals("1000 Brussels", text(details, R.id.tvZipCity));

		shadowOf(details).clickMenuItem(0);
		Intent editIntent = shadowOf(details).getNextStartedActivity();
		// The same edit intent is reused. Clearing the zip empties tvZipCity. Clearing the street
		// further down replaces tvStreet with the noAddress text and empties tvStreet2.
		edit(editIntent, R.id.etZip, "");
		shadowOf(details).receiveResult(editIntent, Activity.RESULT_OK, null);
		loaded(details, R.id.pbLoadDetails);
		assertEquals("", text(details, R.id.tvZipCity));

		edit(editIntent, R.id.etStreet, "");
		shadowOf(details).receiveResult(editIntent, Activity.RESULT_OK, null);
		loaded(details, R.id.pbLoadDetails);
		assertEquals(details.getString(R.string.noAddress), text(details, R.id.tvStreet));
		assertEquals("", text(details, R.id.tvStreet2));
	}

	@Test
	public void saveDuringRotationReachesTheNewScreen() throws Exception {
		Intent intent = new Intent().putExtra("idOERP", 2).putExtra("fromView", 2);
		ActivityController<ContactEdition> controller = Robolectric.buildActivity(ContactEdition.class, intent).setup();
		dialogClosed();
		((EditText) controller.get().findViewById(R.id.etName)).setText("Martyn");
		// saveDuringRotation returns the screen that finally holds the result. The name typed
		// before the rotation must reach it joined with the first name.
		ContactEdition edition = saveDuringRotation(controller);
		assertEquals("Martyn Paul", shadowOf(edition).getResultIntent().getStringExtra("name"));
	}

	private static List<String> zips(ListView list) {
		List<String> zips = new ArrayList<String>();
		// Reads through the adapter, one zip per row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			zips.add(((Address) list.getAdapter().getItem(i)).getZipCode());
		}
		return zips;
	}
}
