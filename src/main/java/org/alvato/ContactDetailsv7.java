package org.alvato;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Details of a partner of a 7.0 server ("idOERP" extra). Edit passes the name and number that
 * ContactEdition7 returns on to the list; Delete answers RESULT_DELETE.
 */
public class ContactDetailsv7 extends FragmentActivity {

	private static final int MENU_EDIT = Menu.NONE + 0;
	private static final int MENU_DELETE = Menu.NONE + 1;
	private static final int RESULT_DELETE = 6;

	private ContactDetailsFragmentv7 fragmentDetails;
	private int idOERP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactdetailsfragmentv7);

		idOERP = getIntent().getExtras().getInt("idOERP");
		fragmentDetails = (ContactDetailsFragmentv7) getSupportFragmentManager().findFragmentById(R.id.fragmentContactDetailsv7);
		fragmentDetails.setExtras(idOERP);
		fragmentDetails.onResult();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_EDIT, 0, getString(R.string.menuContactEdit));
		menu.add(0, MENU_DELETE, 0, getString(R.string.menuContactDelete));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EDIT:
			Intent intentEdition = new Intent(this, ContactEdition7.class);
			intentEdition.putExtra("idOERP", idOERP);
			startActivityForResult(intentEdition, 1);
			return true;
		case MENU_DELETE:
			ContactDetails.confirmDelete(this, RESULT_DELETE);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			fragmentDetails.onResult();
		}
	}
}
