/*
 * Logs in to the server stored in the obscured preferences and opens a contact screen chosen from
 * what the server reports. onCreate shows a wait layout and starts or reattaches the
 * ConnectOpenERP task, which logs in and publishes the session in the static connection field. On
 * failure the task shows the error text. On success it calls adaptConfig, which runs
 * checkBaseContact once on a worker thread and then signals the handler. The handler reads
 * baseContactInstalled to open a two-button menu, ContactListv7 or ContactList.
 */
package org.alvato;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class StartContact extends Activity {

	private ConnectOpenERP taskConnect;

	private String serverAddress;
	private String databaseName;
	private String password;
	private String user;
	private String connectionType;
	private String context_lang;
	private int port;

	/**
	 * Static so other screens can read the session through getConnection, and each login and each
	 * attach overwrites it.
	 */
	private static OpenErpConnect connection;
	private static final String ACCESS_INFO = "OpenERP_Access";
	/**
	 * 6 means not yet checked. checkBaseContact sets it to 3 for version 70, 1 when the module
	 * query returns ids, and 0 otherwise. The handler treats 1 and 3 specially and any other value
	 * like 0.
	 */
	private int baseContactInstalled = 6;
	private Handler handler;


	private Button btPartner;
	private Button btContacts;
	private TextView tvImpossibleConnection;
	private TextView tvLoadConnection;
	private ProgressBar pbLoadConnection;

	{
		// The no-argument Handler binds to the looper of the thread that builds the activity, so
		// handleMessage may touch views although adaptConfig sends from a worker thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (baseContactInstalled == 1) {

					setContentView(R.layout.maincontact);
					btPartner = (Button) findViewById(R.id.btPartner);
					btContacts = (Button) findViewById(R.id.btContacts);
					btContacts.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent(StartContact.this,
									ContactList.class);
							// This path passes 2 and the direct path below passes 0.
							intent.putExtra("fromView", 2);
							startActivity(intent);
						}
					});
					btPartner.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							Intent intentPartner = new Intent(
									StartContact.this, PartnerActivity.class);
							startActivity(intentPartner);
						}
					});
				}else if (baseContactInstalled == 3){
					Intent intent = new Intent(StartContact.this,
							ContactListv7.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(StartContact.this,
							ContactList.class);
					intent.putExtra("fromView", 0);
					startActivity(intent);
					finish();
				}

			}
		};
	}

	@SuppressLint({ "NewApi", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets this thread make network calls without a StrictMode penalty, on API levels that
		// have the thread policy builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitNetwork().build();
			StrictMode.setThreadPolicy(policy);
		} 
		
		SharedPreferences settings = new ObscuredSharedPreferences(	this, this.getSharedPreferences(ACCESS_INFO	, Context.MODE_PRIVATE));

		serverAddress = settings.getString("serverAddress", "");
		databaseName = settings.getString("databaseName", "");
		user = settings.getString("user", "");
		password = settings.getString("password", "");
		connectionType = settings.getString("connectionType", "");
		port = settings.getInt("port", 0);
		context_lang = settings.getString("context_lang", "");

		setContentView(R.layout.waitlayout);
		tvImpossibleConnection = (TextView) findViewById(R.id.tvConnectionProblem);
		tvImpossibleConnection.setVisibility(View.GONE);
		tvLoadConnection = (TextView)findViewById(R.id.tvWait);
		pbLoadConnection = (ProgressBar)findViewById(R.id.pbWait);
	
		// After a rotation the retained array holds the task at index 0 and the state at index 1.
		// On a fresh start it is null and a new login begins.
		Object[] sauvegarde = (Object[]) getLastNonConfigurationInstance();
		
		if(sauvegarde != null){
			baseContactInstalled = (Integer)sauvegarde[1];
			taskConnect = (ConnectOpenERP) sauvegarde[0];
		}

		if(taskConnect != null){
			taskConnect.attach(this);
		}else{
			taskConnect = new ConnectOpenERP(this);
			taskConnect.execute();
		}


	}

public Object onRetainNonConfigurationInstance() {
	// Dropping the old activity before it is destroyed lets the same task and state pass to the
	// next instance.
	taskConnect.detach();
	return new Object[]{taskConnect, baseContactInstalled};
}


public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean answer; 

	if (keyCode == KeyEvent.KEYCODE_BACK) {
		Intent intent = new Intent(this, ModuleListActivity.class);
		startActivity(intent);
		finish();
		answer = true;
	} else {
		answer = super.onKeyDown(keyCode, event);
	}

	return answer;
}
public void adaptConfig(){
			new Thread(new Runnable() {
			    public void run() {
					// Only an unchecked state triggers the network check, so a restored instance
					// reuses the earlier result and just reruns the handler.
					if (baseContactInstalled == 6)
						checkBaseContact();
					
					handler.sendEmptyMessage(0);
				}
			}).start();
	}



public boolean checkBaseContact() {
	boolean answer = true;

	try {
		
			Integer version = getVersionOpenERP();
			if(version == 70){
				baseContactInstalled = 3;
			}else{
				Integer[] ids = connection.search("ir.module.module",
						new Object[] { new Object[] { "name", "=", "base_contact" },
						new Object[] { "state", "=", "installed" }, });
				// Only a null id array counts as not installed, so an empty array still sets 1.
				if (ids == null) {
					baseContactInstalled = 0;
					answer = false;
				} else {
					baseContactInstalled = 1;
				}
			}
		
	} catch (NullPointerException | IndexOutOfBoundsException | NumberFormatException e) {
		// no version could be read: no module list, or a version string of another form
		baseContactInstalled = 0;
		answer = false;
	}

	return answer;
}

public static OpenErpConnect getConnection() {
	return connection;
}



static class ConnectOpenERP extends AsyncTask<Void, Void, Boolean> {

	StartContact activity = null;
	OpenErpConnect saveConnection = null;
	String langue = "";

	ConnectOpenERP(StartContact activity) {
		this.activity = activity;
	}

	void detach() {
		activity = null;
	}

	void attach(StartContact activity) {
		this.activity = activity;
		// Republishes the saved session on the static field for the new instance.
		connection = saveConnection;
		// Replays the outcome for a new instance: a saved session means success, and a finished
		// task without one means failure. A task still running delivers its own onPostExecute
		// later.
		if (saveConnection != null)
			onPostExecute(true);
		else if (getStatus() == Status.FINISHED)
			onPostExecute(false);
	}

	OpenErpConnect getConnection() {
		return saveConnection;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// Any exception from the login or from setting the language yields false.
			saveConnection = OpenErpConnect.login(activity.connectionType,
					activity.serverAddress, activity.port, activity.databaseName,
					activity.user, activity.password);
			
			connection = saveConnection;
			connection.setContextLang(activity.context_lang);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
				activity.adaptConfig();
		}else{
			activity.tvImpossibleConnection.setVisibility(View.VISIBLE);
			activity.tvLoadConnection.setVisibility(View.GONE);
			activity.pbLoadConnection.setVisibility(View.GONE);
		}
	}

}

public int getVersionOpenERP(){
	
	Integer[] idsvers = connection.search("ir.module.module",new Object[] { new Object[] { "name", "=", "process" } });
    List<HashMap<String, Object>> list = connection.read("ir.module.module",idsvers,new String[] {"latest_version"},connection.getContextLang());

    String version = (String) list.get(0).get("latest_version");
    Log.i("V7","V7 sas "+ version);
    if(version.charAt(2) == 's'){
    	version = version.charAt(0)+"0"; 
    }else{
    	version = version.charAt(0)+""+version.charAt(2);
    }
 
	return Integer.decode(version);  
}
}
