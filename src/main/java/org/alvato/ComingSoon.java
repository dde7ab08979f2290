/*
 * Activity that only displays the fixed comingsoon layout when started, nothing more.
 */
package org.alvato;

import android.app.Activity;
import android.os.Bundle;

public class ComingSoon extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comingsoon);
	}
}
