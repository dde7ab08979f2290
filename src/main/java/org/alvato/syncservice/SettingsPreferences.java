/*
 * Preference screen where the user picks what syncs automatically. Pressing save or back enables
 * automatic contact sync when the contact box is checked. When the calendar box is checked, it
 * stores the frequency and enables automatic sync for the FakeCalendarContentProvider authority.
 * In both cases this applies only to the first account of ACCOUNT_TYPE, if one exists. The
 * Sync_Info values written here, "dateSync" and "sync", are read back by the sync side, and "sync"
 * is what decides whether CalendarSyncAdapter schedules its periodic sync.
 */
package org.alvato.syncservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.sql.Date;

import org.alvato.ObscuredSharedPreferences;
import org.alvato.R;

public class SettingsPreferences extends PreferenceActivity {
	private CheckBox calendarcheck;
	private CheckBox contactcheck;

	private Button save;
	private ListView pref ;
	private static final String SYNC_INFO = "Sync_Info";
	private SharedPreferences freqSync;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settingsprefs);
		setContentView(R.layout.settingspreferences);

		save = (Button) findViewById(R.id.savePrefButton);
		contactcheck = (CheckBox) findViewById(R.id.checkBoxContact);
		calendarcheck = (CheckBox) findViewById(R.id.checkBoxCalendar);
		
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AccountManager am = AccountManager.get(SettingsPreferences.this);
				// Automatic sync is set only once an account of this type exists.
				Account[] accounts = am.getAccountsByType(getString(R.string.ACCOUNT_TYPE));
				
				
				// freqSync must be set before saveFrequency runs, because that method writes
				// through this field.
				freqSync = new ObscuredSharedPreferences(SettingsPreferences.this, SettingsPreferences.this.getSharedPreferences(SYNC_INFO, Context.MODE_APPEND));
				
				if(contactcheck.isChecked()){
					// Sets the last contact sync date to one day before now, so the next sync starts
					// one day back.
					final java.sql.Date dateSynchro = new java.sql.Date(System.currentTimeMillis()-DateUtils.DAY_IN_MILLIS);
					
					SharedPreferences.Editor spe = freqSync.edit();
					//The last synchronisation date
					spe.putLong("dateSync", dateSynchro.getTime());
					spe.commit();
					// Only accounts[0] gets automatic sync. With no account, just the date is
					// saved.
					if(accounts.length > 0)
						ContentResolver.setSyncAutomatically(accounts[0], ContactsContract.AUTHORITY, true);
				}
				if(calendarcheck.isChecked()){
					saveFrequency();
					if(accounts.length > 0)
						ContentResolver.setSyncAutomatically(accounts[0],"org.alvato.syncservice.FakeCalendarContentProvider",true);
				}
				finish();
				
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		Log.i("backpress", "d");
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccountsByType(getString(R.string.ACCOUNT_TYPE));
		// Set here for the same reason as in the save handler: saveFrequency needs the field.
		freqSync = new ObscuredSharedPreferences(SettingsPreferences.this, SettingsPreferences.this.getSharedPreferences(SYNC_INFO, Context.MODE_APPEND));
		
		// Unlike the save button, the back key leaves "dateSync" unchanged.
		if(contactcheck.isChecked() && accounts.length > 0){
			ContentResolver.setSyncAutomatically(accounts[0], ContactsContract.AUTHORITY, true);
		}
		if(calendarcheck.isChecked()){
			saveFrequency();
			if(accounts.length > 0)
				ContentResolver.setSyncAutomatically(accounts[0],"org.alvato.syncservice.FakeCalendarContentProvider",true);
		}
		finish();
	}

	/**
	 * Stores the chosen calendar sync frequency (seconds) under "sync", where the calendar sync
	 * adapter reads whether to schedule its periodic sync.
	 */
	private void saveFrequency() {
		// The default "86400" is one day in seconds. A non-numeric value would make Long.valueOf
		// throw NumberFormatException.
		String syncFreq = PreferenceManager.getDefaultSharedPreferences(this).getString("listprefCal", "86400");
		SharedPreferences.Editor spe = freqSync.edit();
		spe.putLong("sync", Long.valueOf(syncFreq));
		spe.commit();
	}
}
