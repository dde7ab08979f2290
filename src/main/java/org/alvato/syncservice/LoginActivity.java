/*
 * Adds the app's Android account. onCreate reads the saved user, password and database name from
 * the OpenERP_Access preferences, resets the sync counters, opens SettingsPreferences and starts
 * LoginTask. LoginTask runs in the background and creates an account named "user(database)", marks
 * it syncable for contacts and calendar, asks for a first contacts sync, and hands the account
 * name and type back as the authenticator result. If no user is stored, loadUserSettings throws
 * EmptyFileException, and the activity shows a toast and opens ConnectionInfoActivity instead. The
 * fields textUser and dataBase, set in onCreate, are read later by LoginTask.
 */
package org.alvato.syncservice;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import org.alvato.ConnectionInfoActivity;
import org.alvato.ObscuredSharedPreferences;
import org.alvato.R;

public class LoginActivity extends AccountAuthenticatorActivity {


	private static final String SYNC_INFO = "OpenERP_Sync";
	private SharedPreferences syncinfo;
	private int nbSync = 0;
    private static String tableChoix  = "" ;
	private String textPass, textUser;
    private static final String AUTHENTIFICATION_EXCEPTION = "An authentification to \"OpenERP\" application is required";
    private static final String ACCESS_INFO = "OpenERP_Access";
    private String dataBase;
    private SharedPreferences settings;

	  @Override 
	  public void onCreate(Bundle savedInstanceState) { 
		  
		  super.onCreate(savedInstanceState); 
		  settings = new ObscuredSharedPreferences(this, this.getSharedPreferences(ACCESS_INFO, MODE_PRIVATE));
		  
			syncinfo = new ObscuredSharedPreferences(this, this.getSharedPreferences(SYNC_INFO, MODE_PRIVATE));

			
		  AccountManager am =AccountManager.get(this);
			//instanciation de la variable utilise pour l'activation de la  synchro periodique
			SharedPreferences pre = new ObscuredSharedPreferences(this, this.getSharedPreferences("Sync_Info", Context.MODE_APPEND));
			Log.i("nnnnnnnnn",""+pre.getInt("nbSync", 123));
			SharedPreferences.Editor edi=pre.edit();
			edi.putInt("nbSync", 0);
			edi.commit();

	    try {
	    //Recuperation du mot de passe et login la base a utilise
		textUser = loadUserSettings(settings);
		textPass = settings.getString("password", "");
		dataBase = settings.getString("databaseName","");
	  
		tableChoix = "partner";
		// Stores "partner" under key "0", together with nbSync, in the OpenERP_Sync preferences.
		enregistrement(tableChoix);

			// Both branches do the same thing: open the settings screen and start the login task,
			// whatever the number of existing accounts.
			if( am.getAccountsByType("org.alvato.account").length==0)
			 {
					Intent intentPropertiesSync = new Intent(this, SettingsPreferences.class);
									startActivity(intentPropertiesSync);
									// The constructor shows the progress dialog at once, so the
									// task has to be created on the UI thread.
									LoginTask loginthread = new LoginTask(this);
									loginthread.execute(new String[] {textUser, textPass});
			 }else{
				Intent intentPropertiesSync = new Intent(this, SettingsPreferences.class);
									startActivity(intentPropertiesSync);
				LoginTask loginthread = new LoginTask(this);
				loginthread.execute(new String[] {textUser, textPass});
			} 
	
		} catch (EmptyFileException e) {
				Toast.makeText(this, R.string.authentificationfail, Toast.LENGTH_LONG).show();

				Intent intent = new Intent(this, ConnectionInfoActivity.class);
				startActivity(intent);
				finish();
			
		}
	  
	}
	  
	  private void enregistrement(String tableChoix) {

			SharedPreferences.Editor spe = syncinfo.edit();
			spe.putString("0", tableChoix);
			spe.putInt("nbSync", nbSync);
			spe.commit();
			
		}

/**
 * Returns the stored user name. An absent or empty "user" value throws EmptyFileException carrying
 * AUTHENTIFICATION_EXCEPTION.
 */
public String loadUserSettings(SharedPreferences settings)
throws EmptyFileException
{
//Si le nom d'utilisateur est vide, une exception est levee
		if( "".equals(settings.getString("user", "")) ) 
		{
			throw new EmptyFileException(AUTHENTIFICATION_EXCEPTION);
		}else{
			String usr = settings.getString("user", "");
		    return usr ;
		}
}	    
  private class LoginTask extends AsyncTask<String, Void, Boolean> {
	  
        ProgressDialog mDialog;
        Context mContext;
       
        LoginTask(Context context) {
           
            mContext = context;
            mDialog = ProgressDialog.show(context, "", getString(R.string.authenticating), true, false);
            mDialog.setCancelable(true);
        }

        @Override
        // Fonction d >authentification en tache de fond
        public Boolean doInBackground(String... params) {

            // Only the user name is used here, even though the password is also passed in.
            String user = params[0];

               
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
                
            // This builds the "(database)" suffix of the account name. For example, user "admin"
            // and database "prod" give the account name "admin(prod)".
            String concatenation = "(";
        	concatenation += dataBase;
        	concatenation +=")";
                
            // Creation du compte avec l'AccountManager
                    AccountManager am = AccountManager.get(mContext);
                    final Account account = new Account(user+concatenation, mContext.getString(R.string.ACCOUNT_TYPE));
                    
                    // Marking the account syncable for both authorities happens before it is
                    // added.
                    ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
                    ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);


		    				am.getAccounts();
		        			Bundle params1 = new Bundle(); 
		        			// DO_NOT_RETRY is true, so a failed first sync is not rescheduled
		        			// automatically.
		        			params1.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
		        			params1.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF, false);
		        			params1.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, false);
		        			params1.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
		        			params1.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
		        			params1.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, false);

		    				// SYNC_INFO here is this class's "OpenERP_Sync" file. nbSync is
		    				// written again, and it is still 0 because nothing in this class
		    				// changes it.
		    				SharedPreferences sp = new ObscuredSharedPreferences(mContext, mContext.getSharedPreferences(SYNC_INFO, Context.MODE_APPEND));
		    				SharedPreferences.Editor pe =sp.edit();

		    				pe.putLong("nbSync", nbSync);
		    				pe.commit();
		    				
		    				// addAccountExplicitly returns false if the account already exists,
		    				// and the task then returns false without requesting a sync. On
		    				// success only the contacts sync is requested; the calendar sync is
		    				// not started here.
		    				if(am.addAccountExplicitly(account, null, null))
                    {
                            // the first sync, once the account exists
                            ContentResolver.requestSync(account,ContactsContract.AUTHORITY, params1);
                            Bundle result = new Bundle();
                            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                            // AccountAuthenticatorActivity passes this bundle back to whoever
                            // asked to add the account once the activity finishes.
                            setAccountAuthenticatorResult(result);
                            return true;
                    } else {
                            // The account already exists
                    	return false;
                            }
        }
        
        //Fonction de post execution de la tache de fond d>authentification
        
        @Override
        public void onPostExecute(Boolean result) {
            
    		// The activity finishes whether or not the account was added.
    		mDialog.dismiss();
    		finish();
        }

	}
	



 }
