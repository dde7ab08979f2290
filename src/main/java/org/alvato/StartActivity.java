/*
 * Routes the user at launch and serves the main options menu. onCreate hides the title bar on
 * screens smaller than large. It then forwards at once to the module list if a server address is
 * saved in the obscured preferences, or to the connection-settings screen if not, and finishes
 * itself either way. The menu opens connection settings, the module list or the about screen, with
 * isOnline and isUserSettingsComplete guarding the first two.
 */
package org.alvato;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

public class StartActivity extends Activity {

	private static final String ACCESS_INFO = "OpenERP_Access";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Masking screenLayout with SCREENLAYOUT_SIZE_MASK gives the size class, so small, normal
		// and undefined sizes lose the title. The window feature has to be requested before
		// setContentView.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.main);

        
    	if (isUserSettingsComplete()) {
    		
        	Intent intent = new Intent(this, ModuleListActivity.class);
        	// CLEAR_TOP closes any activities above an existing module list instance in the task,
        	// so back does not pass through them.
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        finish();
    	} else {
    	  	Intent intent = new Intent(this, ConnectionInfoActivity.class);
	        startActivity(intent);
	        finish();
    	}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.mainmenu, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.connectionInfos), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean answer = false; 
	    
		switch (item.getItemId()) {
	    case R.id.connectionInfos:
	    	// The settings screen opens only when a network is active, and either way the item
	    	// counts as handled.
	    	if(isOnline()){
	    		Intent intent = new Intent(this, ConnectionInfoActivity.class);
	    		startActivity(intent);
	    	} else {
	    		Toast.makeText(this, this.getString(R.string.verifiyConnection), Toast.LENGTH_LONG).show();
	    	}
	    	answer = true;
	    	break;
	    case R.id.modules:
	    	if(isOnline()){
	    		if(isUserSettingsComplete()){
	    			Intent intent = new Intent(this, ModuleListActivity.class);
	    			startActivity(intent);
	    			answer = true;
	    		}else{
	    			Toast.makeText(this, this.getString(R.string.completeInformation), Toast.LENGTH_LONG).show();
	    			// With incomplete settings the item goes to the superclass, whose return value
	    			// becomes the result.
	    			answer = super.onOptionsItemSelected(item);
	    		}
	    	}else{
	    		answer = true;
	    		Toast.makeText(this, this.getString(R.string.verifiyConnection), Toast.LENGTH_LONG).show();
	    	}
	    	break;
	    case R.id.about:
	    	Intent intent = new Intent(this, AboutActivity.class);
	    	startActivity(intent);
	    	answer = true;
	    	break;
	    default:
	    	answer = super.onOptionsItemSelected(item);
	    }
	    
		return answer;
	}
	
	public boolean isOnline(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean answer=false;
		try{
			// getActiveNetworkInfo returns null when no network is active, and the
			// NullPointerException that follows is swallowed so the method reports false.
			answer=cm.getActiveNetworkInfo().isConnected();
		}catch(NullPointerException e){
		}
	    return answer;
	}
	
	public boolean isUserSettingsComplete(){
    	
	SharedPreferences prefs = new ObscuredSharedPreferences(this,
			this.getSharedPreferences(
					ACCESS_INFO, Context.MODE_PRIVATE	));

	// Only serverAddress is checked, and an empty or missing value counts as incomplete.
	if (prefs.getString("serverAddress", "").equals("")) {
		return false;
		}
	return true;
	}
}
