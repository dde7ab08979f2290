/*
 * Checks in a background task whether the stock app's store page answers with HTTP 200 and picks a
 * screen from the result. On success it shows a link that opens the store app, and otherwise a
 * static screenshot. Back always returns to the module list.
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
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

public class StockManagementLink extends Activity {

	private ConnectionTest connect;
	private Intent updateIntent;
	private TextView tvLink;
	private TextView tvImpossibleConnection;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.waitlayout);
		tvImpossibleConnection = (TextView) findViewById(R.id.tvConnectionProblem);
		tvImpossibleConnection.setVisibility(View.GONE);
		connect = new ConnectionTest();
		connect.execute();
		
	}
	
    private void openActionView(String url){
    	updateIntent = null; 
		updateIntent =  new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		// startActivity throws when no installed app handles the market scheme, and a toast
		// reports it instead.
		try { 
			startActivity(updateIntent);
		} catch (Exception e) {
		
			Toast.makeText(this, "Google play store unavailable",Toast.LENGTH_LONG).show();
		}
    }

	
	public int isConnectedToServer(String url, int timeout) {
		// Any exception, including a malformed URL or a timeout, leaves -1. The timeout is in
		// milliseconds and covers only connecting.
		int responseCode = -1;
		try {
			URL myUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
			connection.setConnectTimeout(timeout);
			connection.connect();
			responseCode = connection.getResponseCode();
			connection.disconnect();

		}catch (Exception e) {}
		return responseCode;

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


	class ConnectionTest extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			return isConnectedToServer("https://play.google.com/store/apps/details?id=org.alvato.android.stock", 10000);
		}

		protected void onPostExecute(Integer response) {
			// Any code but 200, including -1, falls back to the screenshot layout.
			if(response == 200){
				setContentView(R.layout.stockmanagement);
				tvLink = (TextView) findViewById(R.id.tvDownloadStock);
				
				tvLink.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						openActionView("market://details?id=org.alvato.android.stock");
					}
				});
			}else{
				setContentView(R.layout.stock_printscreen);
				Configuration config = getResources().getConfiguration();
				// The size class is compared with >=, so large and xlarge screens both get the
				// tablet image.
				if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
					ImageView iv = (ImageView) findViewById(R.id.ivScreenStock);
					iv.setImageResource(R.drawable.stock_printscreentab);
				}
			}
		}

		
	}

}
