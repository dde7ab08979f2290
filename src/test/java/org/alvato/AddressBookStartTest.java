package org.alvato;

import static org.alvato.ServerSupport.closedPort;
import static org.alvato.ServerSupport.openAddressBook;
import static org.alvato.ServerSupport.storeSettings;
import static org.alvato.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AddressBookStartTest extends ServerSupport {

	private final Activity[] start = new Activity[1];

	@Test
	public void version7OpensPartnerList() throws Exception {
		storeSettings(server.getPort(), "v7", "admin");
		assertEquals(ContactListv7.class.getName(), openAddressBook(start).getComponent().getClassName());
	}

	@Test
	public void version61WithBaseContactShowsPartnersAndContacts() throws Exception {
		storeSettings(server.getPort(), "v61", "admin");
		assertNull(openAddressBook(start));
		assertNotNull(start[0].findViewById(R.id.btPartner));
		start[0].findViewById(R.id.btContacts).performClick();
		Intent contacts = org.robolectric.Shadows.shadowOf(start[0]).getNextStartedActivity();
		assertEquals(ContactList.class.getName(), contacts.getComponent().getClassName());
		assertEquals(2, contacts.getIntExtra("fromView", -1));
	}

	@Test
	public void version61WithoutBaseContactOpensAddresses() throws Exception {
		storeSettings(server.getPort(), "v61plain", "admin");
		Intent next = openAddressBook(start);
		assertEquals(ContactList.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("fromView", -1));
	}

	@Test
	public void unreadableVersionOpensAddresses() throws Exception {
		storeSettings(server.getPort(), "v61", "admin");
		OpenErpConnect.login("http", "127.0.0.1", server.getPort(), "v61", "admin", "admin")
				.write("ir.module.module", new Integer[] {1}, Collections.singletonMap("latest_version", "6"), null);
		try {
			Intent next = openAddressBook(start);
			assertEquals(ContactList.class.getName(), next.getComponent().getClassName());
			assertEquals(0, next.getIntExtra("fromView", -1));
		} finally {
			server.reset();
		}
	}

	@Test
	public void noServerShowsConnectionProblem() throws Exception {
		storeSettings(closedPort(), "v7", "admin");
		assertNull(openAddressBook(start));
		assertEquals(View.VISIBLE, start[0].findViewById(R.id.tvConnectionProblem).getVisibility());
		// and again once the screen is rotated
		final ActivityController<StartContact> controller =
				Robolectric.buildActivity(StartContact.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return controller.get().findViewById(R.id.tvConnectionProblem).getVisibility() == View.VISIBLE;
			}
		});
		controller.recreate();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.tvConnectionProblem).getVisibility());
	}
}
