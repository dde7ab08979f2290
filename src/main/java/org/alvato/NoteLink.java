/*
 * Shows a waiting screen while a background task checks whether a store page URL responds, then
 * picks the layout to show. onCreate starts ConnectionTest, whose doInBackground calls
 * isConnectedToServer and whose onPostExecute, on the UI thread, loads either a layout with a
 * download link or a screenshot layout. The link passes a market URI to openActionView. The back
 * key returns to ModuleListActivity.
 */
package org.alvato;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("deprecation")
public class NoteLink extends Activity {
	
	private ConnectionTest connect;
	private TextView tvLink;
	private TextView tvImpossibleConnection;
	private Intent updateIntent;	
	
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.waitlayout);
        
        tvImpossibleConnection		=  (TextView) findViewById(R.id.tvConnectionProblem);
        // Hidden while waiting; no code in this class shows it again.
        tvImpossibleConnection.setVisibility(View.GONE);  
        connect = new ConnectionTest();
        // Android forbids network I/O on the UI thread, so the request runs inside the AsyncTask.
        connect.execute();
               
		
	};
	
	private void openActionView(String url) {
		updateIntent = null;
		// Throws if no activity can handle the URI. The catch reports this with a toast instead of
		// crashing.
		updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));      
		   try { 
			   startActivity(updateIntent);  
		   } catch (Exception e) { 
			   Toast.makeText(this, "Google play store unavailable", Toast.LENGTH_LONG).show(); 
		   }
	}
	
	/**
	 * Gives the HTTP response code, or -1 when any exception occurs, such as a malformed URL, a
	 * connect timeout of timeout milliseconds, or an I/O failure. No read timeout is set.
	 */
	public int isConnectedToServer(String url, int timeout) {
		
		HttpURLConnection connection; 
		int responseCode = -1;
	 
	    try{
	        URL myUrl = new URL(url);
	        connection = (HttpURLConnection) myUrl.openConnection();
	        connection.setConnectTimeout(timeout);
	        connection.connect();
	        responseCode = connection.getResponseCode(); 
	        connection.disconnect();
	    }catch(Exception e){}
	    
		return responseCode;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retour;
		// Back opens the module list and finishes this screen, so it is not left on the stack.
		// Returning true consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, ModuleListActivity.class);
			startActivity(intent);
			finish();
			retour = true;

		}else{
			retour = super.onKeyDown(keyCode, event);
		}
		return retour;
	}
	
	class ConnectionTest extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(final Void... arg0) {

			return isConnectedToServer("https://play.google.com/store/apps/details?id=org.alvato.android.notes", 10000);
		}

		@Override
		protected void onPostExecute(final Integer response) {
			Log.i("v7", "V7 "+response);
			// Only an exact 200 selects the download layout. A timeout (-1) or a redirect such as
			// 302 falls to the screenshot branch.
			if(response == 200){
				NoteLink.this.setContentView(R.layout.market_note);
				// Runs after setContentView, so the lookup searches the download layout that was
				// just loaded.
				tvLink =  (TextView) findViewById(R.id.tvDownload_note);
				tvLink.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openActionView("market://details?id=org.alvato.android.notes");	        				       	 
	
					}
				});
				
			}else{
				NoteLink.this.setContentView(R.layout.note_printscreen);
				final Configuration config = NoteLink.this.getResources().getConfiguration();
				// Large and xlarge screens get the tablet screenshot.
				if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
					ImageView ivNote		= (ImageView) NoteLink.this.findViewById(R.id.ivNote);
					ivNote.setImageResource(R.drawable.notes_printscreentab);
				}
			}
		}

	}    

}
