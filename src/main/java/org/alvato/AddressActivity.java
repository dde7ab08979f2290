/*
 * Shows the address list for one partner by hosting the AddressFragment declared in the layout and
 * giving it the partner id from the launching intent. The fragment's saved configuration is handed
 * back to it when the activity is recreated after a configuration change.
 */
package org.alvato;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

public class AddressActivity extends FragmentActivity
{
    private AddressFragment fragmentAddress;
    private int idPartner;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.listaddressfragment);
        fragmentAddress = (AddressFragment) getSupportFragmentManager().findFragmentById(
                        R.id.fragmentListAddress);


        // This requires an "idPartner" extra in the intent. It is passed to the fragment before
        // restoreConfig runs.
        idPartner = getIntent().getExtras().getInt("idPartner");

        fragmentAddress.setData(idPartner);

        // This is null on a first launch. After a configuration change it is the object returned
        // by onRetainCustomNonConfigurationInstance.
        @SuppressWarnings("unchecked")
        ArrayList<Object> saveConfig = (ArrayList<Object>) getLastCustomNonConfigurationInstance();

        fragmentAddress.restoreConfig(saveConfig);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
            return fragmentAddress.getSaveConfig();
    }
}
