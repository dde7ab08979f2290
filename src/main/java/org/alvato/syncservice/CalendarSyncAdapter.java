/*
 * Runs the calendar sync for one account. Each run reads the stored "sync" period from the
 * Sync_Info preferences and two values from the default preferences, and uses them to pick one of
 * three cases. If instantSynchro is on, it registers a periodic sync every 60 seconds. Otherwise,
 * if the stored period is non-zero, it registers one every listprefCal seconds. Otherwise it
 * removes the periodic sync. In every case the current request is then handed to
 * CalendarSyncAdapterService.performSync, which does the actual data transfer.
 */
package org.alvato.syncservice;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import org.alvato.ObscuredSharedPreferences;

public class CalendarSyncAdapter extends AbstractThreadedSyncAdapter{


	private static final String SYNC_INFO = "Sync_Info";
	private static ContentResolver mContentResolver =null;
	
	private CalendarSyncAdapterService calendarService = new CalendarSyncAdapterService();
	private Context context;
	
	private static String p,dbName, login, pass, address, connectionType, context_lang;
	private static int port ;
    private static final String ACCESS_INFO = "OpenERP_Access";
    /**
     * Static, so it is shared by every adapter instance and overwritten at the start of each sync.
     */
    private static long period;
    
	public CalendarSyncAdapter(Context context, boolean autoInitialize){
		super(context,autoInitialize);
		
	}

	@Override
	public void onPerformSync(Account account, Bundle extras,
			String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		Log.i("Synchro", "Debut synchro calendrier");
		context = getContext();
		mContentResolver = context.getContentResolver();
		SharedPreferences settings = new ObscuredSharedPreferences(context, context.getSharedPreferences(SYNC_INFO, Context.MODE_APPEND));
	
		System.out.println("bundle : "+extras.toString());
		// This reads 0 until SettingsPreferences.saveFrequency has stored a value, and 0 selects
		// the branch that removes the periodic sync.
		period = settings.getLong("sync", 0);
		System.out.println("periode : "+period);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		boolean instant = prefs.getBoolean("instantSynchro", false);

		// The value is in seconds and stored as a string. It is parsed with Long.valueOf in the
		// second branch, and a non-numeric value would throw NumberFormatException, which the
		// catch below does not handle.
		String syncFreq = prefs.getString("listprefCal", "86400");

		try {
			if(instant){
				
				Bundle params = new Bundle();
				params.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, false);
				// When a periodic sync already exists for the same account, authority and extras,
				// ContentResolver updates its frequency instead of adding a second one. That is
				// why registering again on every run does not pile up schedules.
				ContentResolver.addPeriodicSync(account, authority, params, 60);
				System.out.println("params : "+params.toString());	
				calendarService.performSync(context, account, extras, authority, provider, syncResult);

				
			}
			else if( period != 0){
				
				Bundle params = new Bundle();
				params.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, false);
				ContentResolver.addPeriodicSync(account, authority, params, Long.valueOf(syncFreq));
				System.out.println("params : "+params.toString());	
				calendarService.performSync(context, account, extras, authority, provider, syncResult);

				
				
			}else{		
				
				Bundle params = new Bundle();
				params.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
				params.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, false);
				// removePeriodicSync matches on account, authority and extras, so this bundle is
				// built with exactly the same keys and values as the ones added in the other
				// branches.
				ContentResolver.removePeriodicSync(account, authority, params);
				System.out.println("params : "+params.toString());	
				calendarService.performSync(context, account, extras, authority, provider, syncResult);
				
			}

		} catch (OperationCanceledException e) {
			e.printStackTrace();
		}
	}
	
}
