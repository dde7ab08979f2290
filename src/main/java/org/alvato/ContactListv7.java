/*
 * Hosts the contact list fragment and routes its context menu: edit opens ContactEdition7 for the
 * pressed row, and delete asks for confirmation before the fragment removes it. The fragment's
 * saved state survives rotation through the custom non-configuration instance. Editor results
 * under request code 1 update or remove the edited row through the fragment. Back always returns
 * to the module list, and the options menu opens the help screen.
 */
package org.alvato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public class ContactListv7 extends FragmentActivity{
	//Contextual Menu
	private static final int MENU_EDIT = Menu.NONE + 0;
	private static final int MENU_DELETE = Menu.NONE + 1;
	private static final int MENU_HELP = Menu.NONE + 2;
	
	/**
	 * Result the editor can return to drop the edited row; 6 differs from RESULT_OK (-1) and
	 * RESULT_CANCELED (0).
	 */
	private static final int RESULT_DELETE = 6;
	
	private ContactListFragmentv7 fragmentList;
	
	private ArrayList<Object> saveConfig;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listcontactfragmentv7);
		
		// Null on a fresh start; after rotation it is the object returned by getSaveConfig.
		saveConfig = (ArrayList<Object>)getLastCustomNonConfigurationInstance();	
		fragmentList = (ContactListFragmentv7) getSupportFragmentManager().findFragmentById(R.id.fragmentListContactv7);
		fragmentList.restoreConfig(saveConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
				// Back replaces this screen with the module list instead of returning to the
				// caller.
				Intent intent = new Intent(ContactListv7.this,ModuleListActivity.class);
				startActivity(intent);
				finish();
				return true;
		}
			return super.onKeyDown(keyCode, event);
	}
	
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(0, MENU_HELP, 0, getString(R.string.menuContactHelp)).setIcon(android.R.drawable.ic_menu_help);
		return super.onCreateOptionsMenu(menu);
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
		// fragment with the position so the result handlers know which row was touched.
		int idContact = fragmentList.getContactList().get(info.position).getIdOERP();
		
		fragmentList.setIdContact(idContact);
		fragmentList.setPositionEdited(info.position);
		
		
		switch(item.getItemId()){
		
			case MENU_EDIT :

				// The editor needs only the server id; it fetches the rest itself.
				intentEdition = new Intent(ContactListv7.this, ContactEdition7.class);
				intentEdition.putExtra("idOERP", idContact);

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
		
		Log.i("V7","V7 " + requestCode);
		if(requestCode == 1){
			if(resultCode == RESULT_OK){
				
				// Logs when the editor returned no data.
				if(data == null){
					Log.i("V7","V7 Null");
				}
				Bundle extras = data.getExtras();	
				// The editor's extras name, firstname and number are applied to the stored
				// position.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Help is the only options entry added, so any selection opens the Help screen.
		Intent intentHelp = new Intent(this, Help.class);
		startActivity(intentHelp);
		return false;
	}
}
