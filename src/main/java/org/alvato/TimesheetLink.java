/*
 * Shows a screen for a timesheet app whose link text and image both open the same store page
 * through openActionView. Back returns to the module list and finishes this screen.
 */
package org.alvato;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class TimesheetLink extends Activity {

	private TextView tvLink;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.timesheet);
		
		tvLink = (TextView) findViewById(R.id.tvDownload);
		tvLink.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				openActionView("market://details?id=org.alvato.android.timesheets");
			}
		});
		
		ImageView ivTimesheet = (ImageView) findViewById(R.id.ivTimesheet);
		ivTimesheet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openActionView("market://details?id=org.alvato.android.timesheets");
			}
		});
	}
	
    private void openActionView(String url){
		Intent updateIntent =  new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		
        final PackageManager pm = getPackageManager();
        // The matching activities are only logged, and the launch below is attempted whatever the
        // list holds.
        List<ResolveInfo> list = pm.queryIntentActivities(updateIntent, 0);
     
        Log.i("V7"," V7 TIME "+ list.toString());
		try { 
			// With no app for the market scheme, startActivity throws ActivityNotFoundException
			// and a toast is shown instead.
			startActivity(updateIntent);
		} catch (Exception e) {
		
			Toast.makeText(this, "Google play store unavailable",Toast.LENGTH_LONG).show();
		}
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
	
}
