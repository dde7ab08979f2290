/*
 * Loads one partner record from the server, shows it in editable boxes, and writes the edited
 * values back through the shared connection. onCreate either starts a LoadContactInformation task
 * for the id in the "idOERP" extra, or, after a configuration change, restores the typed texts and
 * running tasks from the list built by onRetainNonConfigurationInstance. The load task is static
 * and reaches its screen only through attach and detach. The save task is an inner class that
 * hands its result to a recreated screen through its next field. Both tasks share the one progress
 * dialog, and a successful save returns RESULT_OK to the caller and finishes.
 */
package org.alvato;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactEdition7 extends Activity implements View.OnClickListener {

	
	/**
	 * Edit boxes filled by the load task, read by onClick to build the write, and copied into the
	 * retained list across rotations.
	 */
	private EditText etName;
	private EditText etFirstName;
	private EditText etPhone;
	private EditText etMobile;
	private EditText etFax;
	private EditText etEmail;
	private EditText etWebsite;
	private EditText etStreet;
	private EditText etStreet2;
	private EditText etZip;
	private EditText etCity;
	private Button btValidate;
	private Button btReturn;
	/**
	 * One dialog shared by the load and save tasks; each sets its own message before showing it.
	 */
	private ProgressDialog pdSending;
	
	/**
	 * Null until the validate button is first pressed, so the retained list can carry null at
	 * index 11.
	 */
	private SendingEdition taskSending;
	private LoadContactInformation taskLoad; 
	/**
	 * Server id of the partner; both the load query and the write use it.
	 */
	private int idOERP;
	/**
	 * Passed to the contact query by the load task; this class never assigns it, so it keeps 0.
	 */
	private int idJob;
	/**
	 * The save task reads this field from a background thread in doInBackground.
	 */
	private OpenErpConnect connection;
	private int fromView;
	private TextView headerName;
	private TextView headerPhone;
	private TextView headerMobile;
	private TextView headerFax;
	private TextView headerAddress;
	private TextView headerWebsite;
	/**
	 * Phone and name as loaded, recorded by the load task once the boxes are filled.
	 */
	private String numberBefore;
	private String nameBefore;
	private String firstnameBefore;
	/**
	 * Picks the result sent after a save; nothing here sets it, so the result carries name,
	 * firstname and number extras.
	 */
	private boolean fromDetails = false;
	

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.contactedition);
	
	connection = StartContact.getConnection();
	
	Bundle extras = getIntent().getExtras();
 	// getInt yields 0 if the extra is missing; ContactListv7 passes it when opening this screen.
 	idOERP = extras.getInt("idOERP");
	
	etName = (EditText) findViewById(R.id.etName);
	etFirstName = (EditText) findViewById(R.id.etFirstname);
	etPhone = (EditText) findViewById(R.id.etPhone);
	etFax = (EditText) findViewById(R.id.etFax);
	etMobile = (EditText) findViewById(R.id.etMobile);
	etEmail = (EditText) findViewById(R.id.etEmail);
	etWebsite = (EditText) findViewById(R.id.etWebsite);
	etStreet = (EditText) findViewById(R.id.etStreet);
	etStreet2 = (EditText) findViewById(R.id.etStreet2);
	etZip = (EditText) findViewById(R.id.etZip);
	etCity = (EditText) findViewById(R.id.etCity);
	
	headerName = (TextView) findViewById(R.id.headerName);
	headerPhone = (TextView) findViewById(R.id.headerPhone);
	headerFax = (TextView) findViewById(R.id.headerFax);
	headerWebsite = (TextView) findViewById(R.id.headerWebsite);
	headerAddress = (TextView) findViewById(R.id.headerAddress);
	headerMobile = (TextView) findViewById(R.id.headerMobile);
	
	// Created before either task runs, since both onPreExecute methods and the restore path show
	// it.
	pdSending = new ProgressDialog(this);
	
	btValidate = (Button) findViewById(R.id.btValidate);
	btValidate.setOnClickListener(this);
	
	btReturn = (Button) findViewById(R.id.btReturn);
	// Finishing without setResult gives the caller RESULT_CANCELED.
	btReturn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			finish();
			
		}
	});

	// The retained list holds the ten field texts at indexes 0 to 9, the load task at index 10 and
	// the save task at 11; restoreInformations and onRetainNonConfigurationInstance must keep this
	// order.
	@SuppressWarnings("unchecked")
	List<Object> sauvegarde = (List<Object>) getLastNonConfigurationInstance();
	
	// A null retained object means a fresh start, so the contact is fetched from the server.
	if(sauvegarde == null)
	{
		taskLoad = new LoadContactInformation(this);
		taskLoad.execute(idOERP);
	}
	else
	{
		// Typed text is put back first so edits made before the rotation survive, then the tasks
		// are reattached.
		restoreInformations(sauvegarde);
		
		// The old screen detached this task; attaching points its callbacks at this screen, and
		// the dialog is shown again because the old screen dismissed its own.
		taskLoad = (LoadContactInformation) sauvegarde.get(10);
		taskLoad.attach(this);
		if(taskLoad.getStatus() != AsyncTask.Status.FINISHED){
			pdSending.setMessage(getString(R.string.pdLoad));
			pdSending.show();
		}
		// A save still running hands its result to this screen.
		taskSending = (SendingEdition) sauvegarde.get(11);
		if(taskSending != null && taskSending.getStatus() != AsyncTask.Status.FINISHED){
			taskSending.next = this;
			pdSending.setMessage(getString(R.string.sendingEdition));
			pdSending.show();
		}
	}
}

	
/**
 * Reads the ten texts in the order onRetainNonConfigurationInstance wrote them; the firstname box
 * is not among them, and hideElements hides it.
 */
public void restoreInformations(List<Object> sauvegarde)
{
	etName.setText((String)sauvegarde.get(0));
	etPhone.setText((String)sauvegarde.get(1));
	etMobile.setText((String)sauvegarde.get(2));
	etFax.setText((String)sauvegarde.get(3));
	etEmail.setText((String)sauvegarde.get(4));
	etWebsite.setText((String)sauvegarde.get(5));
	etStreet.setText((String)sauvegarde.get(6));
	etStreet2.setText((String)sauvegarde.get(7));
	etZip.setText((String)sauvegarde.get(8));
	etCity.setText((String)sauvegarde.get(9));
	
	hideElements();
}

/**
 * Called after a restore and after a finished load, so the firstname box stays hidden after
 * either.
 */
public void hideElements()
{
	etFirstName.setVisibility(View.GONE);
}
	
	@Override
	public Object onRetainNonConfigurationInstance(){
		
		// Ten texts first, then the two tasks, matching the indexes read in onCreate.
		List<Object> sauvegarde = new ArrayList<Object>();
		sauvegarde.add(etName.getText().toString());
		sauvegarde.add(etPhone.getText().toString());
		sauvegarde.add(etMobile.getText().toString());
		sauvegarde.add(etFax.getText().toString());
		sauvegarde.add(etEmail.getText().toString());
		sauvegarde.add(etWebsite.getText().toString());
		sauvegarde.add(etStreet.getText().toString());
		sauvegarde.add(etStreet2.getText().toString());
		sauvegarde.add(etZip.getText().toString());
		sauvegarde.add(etCity.getText().toString());
		
		if(taskLoad != null)
		{
			// Detaching drops the reference to the screen being destroyed; the new screen
			// reattaches the same task.
			taskLoad.detach();
			sauvegarde.add(taskLoad);
			sauvegarde.add(taskSending);
		}
		// the dialog belongs to this screen; the new one shows its own
		pdSending.dismiss();
		
		return sauvegarde;
	}
	
	/**
	 * Builds one map of field to value: an empty box is sent as null rather than left out, except
	 * name, which is only included when it holds text.
	 */
	@Override
	public void onClick(View arg0) {
		HashMap <String, String> values = new HashMap<String, String>();

		if(etName.getText().length() > 0){
			values.put("name", etName.getText().toString());
		}
		if(etPhone.getText().length() > 0){
			values.put("phone", etPhone.getText().toString());
		}
		else{
			values.put("phone", null);
		}
		if(etMobile.getText().length() > 0){
			values.put("mobile", etMobile.getText().toString());
		}
		else{
			values.put("mobile", null);
		}
		if(etFax.getText().length() > 0){
			values.put("fax", etFax.getText().toString());
		}
		else{
			values.put("fax", null);
		}
		if(etWebsite.getText().length() > 0){
			values.put("website", etWebsite.getText().toString());
		}
		else{
			values.put("website", null);
		}
		if(etEmail.getText().length() > 0){
			values.put("email", etEmail.getText().toString());
		}
		else{
			values.put("email", null);
		}
		if(etStreet.getText().length() > 0){
			values.put("street", etStreet.getText().toString());
		}
		else{
			values.put("street", null);
		}
		if(etStreet2.getText().length() > 0){
			values.put("street2", etStreet2.getText().toString());
		}
		else{
			values.put("street2", null);
		}
		if(etZip.getText().length() > 0){
			values.put("zip", etZip.getText().toString());
		}
		else{
			values.put("zip", null);
		}
		if(etCity.getText().length() > 0){
			values.put("city", etCity.getText().toString());
		}
		else{
			values.put("city", null);
		}
		
		// A new task on each press, since an AsyncTask can be executed only once; the map goes in
		// a list because the task takes lists as its parameters.
		taskSending = new SendingEdition();
		List<HashMap<String, String>> listValues = new ArrayList<HashMap<String, String>>();
		listValues.add(values);
		
		taskSending.execute(listValues);
	}
	
	/**
	 * As an inner class it uses this screen's connection and fields directly; after a rotation its
	 * outer instance is the old screen, which is why the result is forwarded to next.
	 */
	class SendingEdition extends AsyncTask<List<HashMap<String, String>>, Void, Boolean>{

		// the screen recreated while the save runs, which then takes its result
		ContactEdition7 next;

		@Override
		protected void onPreExecute() {
			pdSending.setMessage(getString(R.string.sendingEdition));
			pdSending.show();
			
		}
		
		@Override
		protected Boolean doInBackground(final List<HashMap<String, String>>... params) {
			Boolean rep = false;
			
			// Writes the map to the res.partner record with id idOERP; only the first map of the
			// first list is used, and the returned flag is the task result.
			rep = connection.write("res.partner", new Integer[]{idOERP}, params[0].get(0), null);
			
			return rep;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			// Replays the result on a new task bound to the recreated screen, so the dialog,
			// toasts and setResult act on the visible screen.
			if(next != null){
				next.new SendingEdition().onPostExecute(result);
				return;
			}
			pdSending.dismiss();
			
			if(result){
				Toast.makeText(ContactEdition7.this, getString(R.string.editSuccess), Toast.LENGTH_SHORT).show();
				if(!fromDetails){
					Intent intent = new Intent();
					// Example: name "Doe" with an empty firstname box sends "Doe"; with firstname
					// "John" it sends "Doe John".
					if(etFirstName.getText().length() > 0){
						intent.putExtra("name", new StringBuilder(etName.getText().toString()).append(" ").append(etFirstName.getText().toString()).toString());
					}
					else{
						intent.putExtra("name", etName.getText().toString());
					}
					intent.putExtra("firstname", etFirstName.getText().toString());
					intent.putExtra("number", etPhone.getText().toString());
					
					// ContactListv7 reads these extras in onActivityResult under request code 1.
					setResult(RESULT_OK, intent);
				}
				else{
					setResult(RESULT_OK);
				}
			
				finish();
			}
			else{
				// On failure the screen stays open with the typed values so the save can be tried
				// again.
				Toast.makeText(ContactEdition7.this, getString(R.string.editError), Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}
	
	/**
	 * Static so it holds no hidden reference to a screen; activity is swapped by attach and detach
	 * across rotations.
	 */
	static class LoadContactInformation extends AsyncTask<Integer, Void, List<HashMap<String,Object>>>
	{
		private ContactEdition7 activity = null;
		
		
		public LoadContactInformation(ContactEdition7 activity)
		{
			this.activity = activity;
		}
		
		public void attach(ContactEdition7 activity){
			this.activity = activity;
		}
		
		public void detach(){
			activity = null;
		}
		
		@Override
		protected void onPreExecute() {
			// Uses the screen given to the constructor, so that screen must be set when execute is
			// called.
			activity.pdSending.setMessage(activity.getString(R.string.pdLoad));
			activity.pdSending.show();	
		}
		
		@Override
		protected List<HashMap<String, Object>> doInBackground(Integer... params)
		{
			// Runs off the main thread with the ids given to execute and the screen's idJob.
			return ContactDetailsFragmentv7.getContactInformation(params, activity.idJob);
		}
		
		@Override
		protected void onPostExecute(List<HashMap<String, Object>> result) 
		{
			// Only the first record is read, so the result must hold at least one.
			HashMap<String, Object> contact = result.get(0);
			//Unset fields come back as Boolean values instead of strings

			if(!(contact.get("name") instanceof Boolean)){
				activity.etName.setText((String) contact.get("name"));
			}
			if(!(contact.get("phone") instanceof Boolean)){
				activity.etPhone.setText((String) contact.get("phone"));
			}
			if(!(contact.get("mobile") instanceof Boolean)){
				activity.etMobile.setText((String) contact.get("mobile"));
			}
			if(!(contact.get("fax") instanceof Boolean)){
				activity.etFax.setText((String) contact.get("fax"));
			}
			if(!(contact.get("email") instanceof Boolean)){
				activity.etEmail.setText((String) contact.get("email"));
			}
			if(!(contact.get("website") instanceof Boolean)){
				activity.etWebsite.setText((String) contact.get("website"));
			}
			// street, street2, zip and city are each filled when set.
			if(!(contact.get("street") instanceof Boolean)){
				activity.etStreet.setText((String) contact.get("street"));
			}
			if(!(contact.get("street2") instanceof Boolean)){
				activity.etStreet2.setText((String)contact.get("street2"));
			}
			if(!(contact.get("zip") instanceof Boolean)){
				activity.etZip.setText((String) contact.get("zip"));
			}
			if(!(contact.get("city") instanceof Boolean)){
				activity.etCity.setText((String) contact.get("city"));
			}
			
			// Taken from the boxes, so an unset phone or name reads as whatever the box held,
			// empty on a fresh start.
			activity.numberBefore = activity.etPhone.getText().toString();
			activity.nameBefore = activity.etName.getText().toString();
			
			activity.hideElements();
			activity.pdSending.dismiss();	
		}
	}
}
