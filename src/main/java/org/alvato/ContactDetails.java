package org.alvato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

/**
 * Details of an address (fromView 0), a job (1), a contact (2) or a company address (3), with
 * the "idOERP" and, for a job, "idJob" extras. Edit reloads the details, which hands the new
 * values to the list; Delete answers RESULT_DELETE so that the list deletes on the server.
 */
public class ContactDetails extends FragmentActivity {

	private static final int MENU_EDIT = Menu.NONE + 0;
	private static final int MENU_DELETE = Menu.NONE + 1;
	private static final int RESULT_DELETE = 6;

	private ContactDetailsFragment fragmentDetails;
	private int idOERP;
	private int idJob;
	private int fromView;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactdetailsfragment);

		Bundle extras = getIntent().getExtras();
		idOERP = extras.getInt("idOERP");
		fromView = extras.getInt("fromView");
		idJob = extras.getInt("idJob");

		fragmentDetails = (ContactDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContactDetails);
		fragmentDetails.setExtras(idOERP, idJob, fromView);
		fragmentDetails.setResultConfigurationChange((List<String>) getLastCustomNonConfigurationInstance());
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return fragmentDetails.getSauvegarde();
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
			Intent intentEdition = new Intent(this, ContactEdition.class);
			intentEdition.putExtra("idOERP", idOERP);
			intentEdition.putExtra("fromView", fromView);
			intentEdition.putExtra("idJob", idJob);
			intentEdition.putExtra("fromDetails", 1);
			startActivityForResult(intentEdition, 1);
			return true;
		case MENU_DELETE:
			confirmDelete(this, RESULT_DELETE);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Asks for confirmation, then closes the details screen with the given result code.
	 */
	static void confirmDelete(final FragmentActivity activity, final int resultDelete) {
		final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setTitle(activity.getString(R.string.titleDeleteContact));
		alertDialog.setMessage(activity.getString(R.string.messageDeleteContact));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.setResult(resultDelete);
				activity.finish();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			fragmentDetails.onResult();
		}
	}
}
