/*
 * Robolectric tests of the account set-up flow: the authenticator's add-account intent,
 * LoginActivity, and the sync settings screen. addAccount builds the login intent the way the
 * system's account settings would get it, and the tests start LoginActivity with it. Without
 * stored settings, login falls back to the connection screen. With settings stored, login first
 * starts SettingsPreferences, then finishes once the account exists. Saving the settings turns on
 * automatic sync for the contacts and calendar authorities.
 */
package org.alvato.syncservice;

import static org.alvato.ServerSupport.storeSettings;
import static org.alvato.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.alvato.ConnectionInfoActivity;
import org.alvato.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {

	/**
	 * Authority of the app's calendar content provider, for which the settings screen turns on
	 * automatic sync.
	 */
	private static final String CALENDAR_AUTHORITY = "org.alvato.syncservice.FakeCalendarContentProvider";

	/** Android's "add account" for the app's type, as the account settings call it. */
	static Intent addAccount() throws Exception {
		// Calls the authenticator directly for account type org.alvato.account, with null
		// response, token type, features and options. It returns the intent stored under
		// KEY_INTENT in the result bundle.
		return new AuthenticatorService.Authenticator(RuntimeEnvironment.getApplication())
				.addAccount(null, "org.alvato.account", null, null, null).getParcelable(AccountManager.KEY_INTENT);
	}

	@Test
	public void withoutStoredUserAsksForTheConnection() throws Exception {
		// No settings are stored, so login shows the authentificationfail toast, opens
		// ConnectionInfoActivity and finishes.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, addAccount()).setup().get();
		assertEquals(activity.getString(R.string.authentificationfail), ShadowToast.getTextOfLatestToast());
		assertEquals(ConnectionInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsWithoutAccountStillClose() throws Exception {
		// With no account, saving with both boxes checked still closes the screen. So does
		// pressing Back.
		SettingsPreferences saved = Robolectric.buildActivity(SettingsPreferences.class).setup().get();
		((CheckBox) saved.findViewById(R.id.checkBoxContact)).setChecked(true);
		((CheckBox) saved.findViewById(R.id.checkBoxCalendar)).setChecked(true);
		saved.findViewById(R.id.savePrefButton).performClick();
		assertTrue(saved.isFinishing());

		SettingsPreferences left = Robolectric.buildActivity(SettingsPreferences.class).setup().get();
		((CheckBox) left.findViewById(R.id.checkBoxContact)).setChecked(true);
		left.onBackPressed();
		assertTrue(left.isFinishing());
	}

	@Test
	public void createsTheAccountThenSettingsSetAutomaticSync() throws Exception {
		// Settings: port 8069, database v7, user admin (set by storeSettings), password admin.
		storeSettings(8069, "v7", "admin");
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, addAccount()).setup().get();
		// The settings screen is started at once, while account creation finishes later, so the
		// test waits for login to finish.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsPreferences.class.getName(), settings.getComponent().getClassName());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		Account[] accounts = AccountManager.get(activity).getAccountsByType("org.alvato.account");
		assertEquals(1, accounts.length);
		// The account name is built from the stored user and database: admin and v7 give
		// admin(v7).
		assertEquals("admin(v7)", accounts[0].name);
		// The new account is syncable, value 1, for contacts and for the platform calendar
		// authority.
		assertEquals(1, ContentResolver.getIsSyncable(accounts[0], ContactsContract.AUTHORITY));
		assertEquals(1, ContentResolver.getIsSyncable(accounts[0], CalendarContract.AUTHORITY));

		SettingsPreferences preferences = Robolectric.buildActivity(SettingsPreferences.class, settings).setup().get();
		assertEquals(4, ((ListView) preferences.findViewById(android.R.id.list)).getAdapter().getCount());
		// Automatic sync for the app's calendar authority stays off until the settings are saved.
		assertFalse(ContentResolver.getSyncAutomatically(accounts[0], CALENDAR_AUTHORITY));
		((CheckBox) preferences.findViewById(R.id.checkBoxContact)).setChecked(true);
		((CheckBox) preferences.findViewById(R.id.checkBoxCalendar)).setChecked(true);
		// Saving with both boxes checked turns on automatic sync for the contacts authority and
		// for the app's calendar authority, then closes the screen.
		preferences.findViewById(R.id.savePrefButton).performClick();
		assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));
		assertTrue(ContentResolver.getSyncAutomatically(accounts[0], CALENDAR_AUTHORITY));
		assertTrue(preferences.isFinishing());
	}
}
