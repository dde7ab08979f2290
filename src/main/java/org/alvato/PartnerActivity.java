/*
 * Hosts the partner list fragment and keeps that fragment's saved state across configuration
 * changes. Before the activity is recreated, onRetainCustomNonConfigurationInstance hands back the
 * fragment's state. The new instance reads that state in onCreate and passes it to restoreConfig,
 * or passes null on first launch.
 */
package org.alvato;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

public class PartnerActivity extends FragmentActivity{
	
	private PartnerFragment fragmentPartner;
	private ArrayList<Object> saveConfig;
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listpartnerfragment);
        // Returns null on first creation, so restoreConfig can receive null.
        saveConfig = (ArrayList<Object>) getLastCustomNonConfigurationInstance();
        // The fragment is declared in the layout, so it can only be found after setContentView.
        fragmentPartner = (PartnerFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentListPartner);
        fragmentPartner.restoreConfig(saveConfig);
        
        
    }
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        return fragmentPartner.getSaveConfig();
    }

}
