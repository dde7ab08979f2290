package org.alvato;

import android.app.Activity;
import android.os.Bundle;

/**
 * Explains the filters of the contact list.
 */
public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
