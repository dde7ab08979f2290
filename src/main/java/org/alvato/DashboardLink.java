/*
 * Checks in the background whether the widget's store page answers, then picks a layout: a
 * download link when it returns HTTP 200, otherwise an image layout. The wait layout stays up
 * while ConnectionTest runs, and its onPostExecute replaces the whole content view on the main
 * thread. The download link opens a market link through ACTION_VIEW, and back always goes to the
 * module list.
 */
package org.alvato;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

public class DashboardLink extends Activity {

	private TextView tvLink;
	private ProgressBar pbLoadConnection;
	private TextView tvLoadConnection;
	private ConnectionTest connect;
	private TextView tvImpossibleConnection;
	private Intent updateIntent;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.waitlayout);
		tvImpossibleConnection = (TextView) findViewById(R.id.tvConnectionProblem);
		// Kept hidden; the outcome is shown by swapping the layout instead.
		tvImpossibleConnection.setVisibility(View.GONE);
		connect = new ConnectionTest();

		connect.execute();
	}
	
	private void openActionView(String url){
		
		updateIntent = null;
		updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		
		// If no app handles the link, startActivity throws and a toast is shown in place of a
		// crash.
		try{
			startActivity(updateIntent);
		}catch(Exception e){
			Toast.makeText(this, "Google play store unavailable", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns the HTTP status code, or -1 when the URL is malformed, the connection fails or the
	 * connect timeout in milliseconds runs out; only the connect timeout is set.
	 */
	public int isConnectedToServer(String url, int timeout) {
		int resCode = -1;
		
	    try{
	    	URL myUrl = new URL(url);
	        HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
	        connection.setConnectTimeout(timeout);
	        connection.connect();
	        resCode = connection.getResponseCode();
	        connection.disconnect();

	    }catch (Exception e) {

	    }
	    return resCode;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent = new Intent(DashboardLink.this,ModuleListActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	class ConnectionTest extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(final Void... arg0) {

			int rep;
			// Ten seconds to connect; runs off the main thread because Android forbids network
			// calls on it.
			rep = isConnectedToServer("https://play.google.com/store/apps/details?id=org.alvato.dashboardwidget", 10000);

			return rep;
		}
		
		@Override
		protected void onPostExecute(final Integer response) {
			
			// Any other value, including -1 from a failed check, takes the else branch.
			if(response == 200){
				setContentView(R.layout.market_dashboard);	

				tvLink = (TextView) findViewById(R.id.tvDownload_dashboard);
				tvLink.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						openActionView("market://details?id=org.alvato.dashboardwidget");
					}
				});
			}
			else{
				setContentView(R.layout.dashboard_printsceen);
				
				Configuration config = getResources().getConfiguration();
				// Large and xlarge screens get the tablet screenshot.
				if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
					ImageView ivScreen = (ImageView) findViewById(R.id.ivDashboardScreen);
			    	ivScreen.setImageResource(R.drawable.dashboard_printscreentab);
				}
			}
		}
	}
}
