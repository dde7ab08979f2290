/*
 * Hosts the contact list fragment and routes its context menu: edit opens ContactEdition for the
 * pressed row, and delete asks for confirmation before the fragment removes it. The fromView
 * extra, plus idAddress when fromView is 1, is passed to the fragment before its saved state is
 * restored. The fragment's state is kept across rotation through the custom non-configuration
 * instance. Editor results under request code 1 either update or remove the edited row through the
 * fragment.
 */
package org.alvato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public class ContactList extends FragmentActivity{
	//Contextual Menu
	private static final int MENU_EDIT = Menu.NONE + 0;
	private static final int MENU_DELETE = Menu.NONE + 1;
	
	/**
	 * Result the editor can return to drop the edited row; 6 differs from RESULT_OK (-1) and
	 * RESULT_CANCELED (0).
	 */
	private static final int RESULT_DELETE = 6;
	
	private ContactListFragment fragmentList;
	
	private int fromView;
	/**
	 * Read from extras only when fromView is 1; otherwise it keeps 0.
	 */
	private int fromAddress;
	
	private ArrayList<Object> saveConfig;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listcontactfragment);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		fromView = extras.getInt("fromView");
		if(fromView == 1){fromAddress = extras.getInt("idAddress");}

		// Null on a fresh start; after rotation it is the object returned by getSaveConfig.
		saveConfig = (ArrayList<Object>)getLastCustomNonConfigurationInstance();	
		fragmentList = (ContactListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentListContact);
		fragmentList.setData(fromView, fromAddress);
		fragmentList.restoreConfig(saveConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Only with fromView 0 does back open the module list; other views fall through to the
			// default back handling.
			if(fromView == 0){
				Intent intent = new Intent(ContactList.this,ModuleListActivity.class);
				startActivity(intent);
				finish();
				return true;
			}
		}
				
			return super.onKeyDown(keyCode, event);
	}
	
	// Context Menu
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	
    	// Only the contact ListView gets the edit and delete entries.
    	switch (view.getId()) {
		case R.id.lvContact:
			menu.setHeaderTitle(getString(R.string.menuContactTitle));
			menu.setHeaderIcon(android.R.drawable.ic_menu_info_details);
			menu.add(0, MENU_EDIT, 0, getString(R.string.menuContactEdit));
			menu.add(0, MENU_DELETE, 0, getString(R.string.menuContactDelete));		
			break;
		default:
			super.onCreateContextMenu(menu, view, menuInfo);
		}
    }
    
    public boolean onContextItemSelected(MenuItem item){
		
		Intent intentEdition;
		
    	final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The pressed position indexes the fragment's list to get the server id, stored on the
		// fragment with the position before either action so the result handlers know which row
		// was touched.
		int idContact = fragmentList.getContactList().get(info.position).getIdOERP();
		
		fragmentList.setIdContact(idContact);
		fragmentList.setPositionEdited(info.position);		
		
		switch(item.getItemId()){
		
			case MENU_EDIT :
				
				int idJob = fragmentList.getContactList().get(info.position).getIdJob();
				fragmentList.setPositionEdited(info.position);
				intentEdition = new Intent(ContactList.this, ContactEdition.class);
				intentEdition.putExtra("idOERP", idContact);
				intentEdition.putExtra("fromView", fromView);
				// idJob is sent only when the list shows one address's contacts.
				if(fromView == 1)intentEdition.putExtra("idJob", idJob);

				// Request code 1 is the one onActivityResult checks.
				startActivityForResult(intentEdition, 1);
				break;
			case MENU_DELETE :
				final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(getString(R.string.titleDeleteContact));
				alertDialog.setMessage(getString(R.string.messageDeleteContact));
				
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletion runs only on yes; info is final so this listener can read the
						// position later.
						fragmentList.deleteContact(info.position);
					}
				});

				alertDialog.setButton2(getString(R.string.no),new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						//Nothing
					}
				});
				alertDialog.show();
				break;
				}
		return super.onContextItemSelected(item);
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		if(requestCode == 1){
			// RESULT_OK carries the edited values in the extras; the fragment applies them to the
			// stored position.
			if(resultCode == RESULT_OK){
				Bundle extras = data.getExtras();	
				fragmentList.editResult(extras);
			}
			else if(resultCode == RESULT_DELETE){
				fragmentList.deleteResult();
			}
		}
	}
    
    public Object onRetainCustomNonConfigurationInstance(){
    	// Returned object comes back through getLastCustomNonConfigurationInstance in onCreate.
    	return fragmentList.getSaveConfig();
    }
}
