package org.alvato;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the application's name, version and authors.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
