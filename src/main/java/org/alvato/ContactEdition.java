/*
 * Edits one server record through OpenErpConnect: a partner address, a contact, a contact with its
 * job, or an address, chosen by the intent extra fromView (0, 2, 1 or 3). onCreate either starts
 * LoadContactInformation to fill the fields from the server or restores them from the list
 * retained across a configuration change. fromView then decides which fields hideElements leaves
 * visible, which columns onClick collects and which model SendingEdition writes. After loading,
 * nameBefore, firstnameBefore and numberBefore hold the loaded text, and a successful save
 * compares against them to decide what result goes back to the caller. Both tasks share the single
 * pdSending dialog.
 */
package org.alvato;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen controller; the Validate button uses this class as its listener, while the Return button
 * has its own anonymous listener.
 */
public class ContactEdition extends Activity implements OnClickListener {

	private EditText etName, etFirstName, etPhone, etFax, etMobile, etEmail, etWebsite, etStreet, etStreet2, etZip, etCity;
	private TextView headerName, headerPhone, headerFax, headerWebsite, headerAddress, headerMobile;
	private Button btValidate, btReturn;
	private ProgressDialog pdSending;
	private SendingEdition taskSending;
	/**
	 * idOERP is the id of the record written; idJob is read from the intent only when fromView is
	 * 1 and otherwise stays 0.
	 */
	private int idOERP, fromView, idJob;
	private OpenErpConnect connection;
	/**
	 * When true, a successful save returns RESULT_OK with no extras instead of the changed name
	 * and number.
	 */
	private boolean fromDetails = false;
	/**
	 * Captured at the end of the load; they stay null until LoadContactInformation.onPostExecute
	 * runs.
	 */
	private String nameBefore, firstnameBefore, numberBefore;
	/**
	 * Kept as a field so onRetainNonConfigurationInstance can hand it to the recreated activity.
	 */
	private LoadContactInformation taskLoad;

	/**
	 * Initialisation de l'activity
	 * Affiche le layout
	 * Recupere les ressources
	 * Initialise la connection
	 * Recupere la sauvegarde si l'activity a ete detruite suite a un changement d'orientation
	 * Initialise le listener du bouton "retour"
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactedition);

		// The connection comes from a static getter on StartContact, so every task of this screen
		// uses the same object.
		connection = StartContact.getConnection();
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so a caller that omits fromView gets the
		// partner address mode.
		idOERP = extras.getInt("idOERP");
		fromView = extras.getInt("fromView");
		if(fromView == 1)
			idJob = extras.getInt("idJob");
		// Any value other than 1, including a missing key, leaves fromDetails false.
		if(extras.getInt("fromDetails") == 1)
			fromDetails = true;

		etName = (EditText)findViewById(R.id.etName);
		etFirstName = (EditText)findViewById(R.id.etFirstname);
		etPhone = (EditText)findViewById(R.id.etPhone);
		etFax = (EditText)findViewById(R.id.etFax);
		etMobile = (EditText)findViewById(R.id.etMobile);
		etEmail = (EditText)findViewById(R.id.etEmail);
		etWebsite = (EditText)findViewById(R.id.etWebsite);
		etStreet = (EditText)findViewById(R.id.etStreet);
		etStreet2 = (EditText)findViewById(R.id.etStreet2);
		etZip = (EditText)findViewById(R.id.etZip);
		etCity = (EditText)findViewById(R.id.etCity);	

		headerName = (TextView)findViewById(R.id.headerName);
		headerPhone = (TextView)findViewById(R.id.headerPhone);
		headerFax = (TextView)findViewById(R.id.headerFax);
		headerWebsite = (TextView)findViewById(R.id.headerWebsite);
		headerAddress = (TextView)findViewById(R.id.headerAddress);
		headerMobile = (TextView)findViewById(R.id.headerMobile);

		// One dialog serves both loading and sending; each user sets its own message before show.
		pdSending = new ProgressDialog(this);

		btValidate = (Button)findViewById(R.id.btValidate);
		btValidate.setOnClickListener(this);
		btReturn = (Button)findViewById(R.id.btReturn);
		// Finishing without setResult gives the caller Activity.RESULT_CANCELED.
		btReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});

		// Non-null only after a configuration change; the list layout is fixed by
		// onRetainNonConfigurationInstance: 0 to 10 field texts, 11 the task, 12 to 14 the initial
		// values, 15 the save task.
		List<Object> sauvegarde = (List<Object>) getLastNonConfigurationInstance();
		if(sauvegarde == null){
			// First start: the task fills the fields, records the initial values and calls
			// hideElements when it completes.
			taskLoad = new LoadContactInformation(this);
			taskLoad.execute(idOERP);
		}
		else{
			// Text comes back from the retained list, and restoreInformations also reapplies
			// visibility because the new views start fully visible.
			restoreInformations(sauvegarde);
			taskLoad = (LoadContactInformation)sauvegarde.get(11);
			// Rebinding lets a load still running write into this screen's views and dialog
			// instead of the destroyed one.
			taskLoad.attach(this);
			//valeurs initiales pour la detection des changements
			nameBefore = (String)sauvegarde.get(12);
			firstnameBefore = (String)sauvegarde.get(13);
			numberBefore = (String)sauvegarde.get(14);
			// The previous screen dismissed its dialog before rotation, so a load still in
			// progress needs the dialog shown again here; the task's onPostExecute dismisses it.
			if(taskLoad.getStatus() != AsyncTask.Status.FINISHED){
				pdSending.setMessage(getString(R.string.pdLoad));
				pdSending.show();
			}
			// A save still running hands its result to this screen.
			taskSending = (SendingEdition)sauvegarde.get(15);
			// taskSending is null when no save was started; once next is set, the old task
			// forwards its result to this screen.
			if(taskSending != null && taskSending.getStatus() != AsyncTask.Status.FINISHED){
				taskSending.next = this;
				pdSending.setMessage(getString(R.string.sendingEdition));
				pdSending.show();
			}
		}

	}
	
	/**
	 * Replace les informations dans les edittext
	 */
	public void restoreInformations(List<Object> sauvegarde){
		// Indices follow the order written by onRetainNonConfigurationInstance, where mobile is 3
		// and fax is 4, not the order of the field declarations.
		etName.setText((String)sauvegarde.get(0));
		etFirstName.setText((String)sauvegarde.get(1));
		etPhone.setText((String)sauvegarde.get(2));
		etMobile.setText((String)sauvegarde.get(3));
		etFax.setText((String)sauvegarde.get(4));
		etEmail.setText((String)sauvegarde.get(5));
		etWebsite.setText((String)sauvegarde.get(6));
		etStreet.setText((String)sauvegarde.get(7));
		etStreet2.setText((String)sauvegarde.get(8));
		etZip.setText((String)sauvegarde.get(9));
		etCity.setText((String)sauvegarde.get(10));
		
		hideElements();
	}
	
	/**
	 * Masque les champs selon l'activity appelante
	 */
	public void hideElements(){
		// Only hides and never shows, so it relies on fresh views; a fromView outside 0 to 3
		// leaves every field visible.
		if(fromView == 2){
			etPhone.setVisibility(View.GONE); //pas de telephone ni de fax sur contact
			headerPhone.setVisibility(View.GONE);
			etFax.setVisibility(View.GONE);
			headerFax.setVisibility(View.GONE);
			headerAddress.setVisibility(View.GONE); //pas d'adresse sur contact
			etStreet.setVisibility(View.GONE);
			etStreet2.setVisibility(View.GONE);
			etZip.setVisibility(View.GONE);
			etCity.setVisibility(View.GONE);
		}
		else if(fromView == 0){
			headerWebsite.setVisibility(View.GONE);
			etWebsite.setVisibility(View.GONE);
			etFirstName.setVisibility(View.GONE);
		}
		else if(fromView == 1){
			headerWebsite.setVisibility(View.GONE); //pas de site sur le contact
			etWebsite.setVisibility(View.GONE);
			headerAddress.setVisibility(View.GONE); //pas d'adresse sur le contact
			etStreet.setVisibility(View.GONE);
			etStreet2.setVisibility(View.GONE);
			etZip.setVisibility(View.GONE);
			etCity.setVisibility(View.GONE);
		}
		else if(fromView == 3){
			headerName.setVisibility(View.GONE); //seulement le nom de la societe
			etName.setVisibility(View.GONE);
			etFirstName.setVisibility(View.GONE);
			headerWebsite.setVisibility(View.GONE); //pas de site internet et de gsm
			etWebsite.setVisibility(View.GONE);
			headerMobile.setVisibility(View.GONE);
			etMobile.setVisibility(View.GONE);
		}
	}

	/**
	 * Sauvegarde les informations en cas de changement d'orientation
	 * @return informations et reference a la task
	 */
	@Override
	public Object onRetainNonConfigurationInstance(){
		// Indices 0 to 10 are the field texts in the order restoreInformations reads them.
		List<Object> sauvegarde = new ArrayList<Object>();//sauvegarde supplementaire
		sauvegarde.add(etName.getText().toString());
		sauvegarde.add(etFirstName.getText().toString());
		sauvegarde.add(etPhone.getText().toString());
		sauvegarde.add(etMobile.getText().toString());
		sauvegarde.add(etFax.getText().toString());
		sauvegarde.add(etEmail.getText().toString());
		sauvegarde.add(etWebsite.getText().toString());
		sauvegarde.add(etStreet.getText().toString());
		sauvegarde.add(etStreet2.getText().toString());
		sauvegarde.add(etZip.getText().toString());
		sauvegarde.add(etCity.getText().toString());
		
		// onCreate sets taskLoad on both paths, so entries 11 to 15 are added together and keep
		// the indices onCreate expects.
		if(taskLoad != null){
			// Clears the task's reference to this screen until the next onCreate calls attach.
			taskLoad.detach();
			sauvegarde.add(taskLoad);
			sauvegarde.add(nameBefore);
			sauvegarde.add(firstnameBefore);
			sauvegarde.add(numberBefore);
			sauvegarde.add(taskSending);
		}
		// the dialog belongs to this screen; the new one shows its own
		pdSending.dismiss();
		return sauvegarde;
	}

	/**
	 * Gere le click sur le bouton "valider"
	 */
	@Override
	public void onClick(View v) {
		// Each branch builds one map per model from column name to text. An empty optional field
		// is sent as a null value, while an empty name or first name is left out of the map, so
		// that column is not part of the write. For example, name "Dupont" with an empty phone
		// gives {"name": "Dupont", "phone": null, ...}.
		if(fromView == 0){ //adresse d'un partenaire

			HashMap<String, String> values = new HashMap<String, String>();

			if(etName.getText().length() > 0)
				values.put("name", etName.getText().toString());
			if(etPhone.getText().length() > 0)
				values.put("phone", etPhone.getText().toString());
			else
				values.put("phone", null);
			if(etMobile.getText().length() > 0)
				values.put("mobile", etMobile.getText().toString());
			else
				values.put("mobile", null);
			if(etFax.getText().length() > 0)
				values.put("fax", etFax.getText().toString());
			else
				values.put("fax", null);
			if(etEmail.getText().length() > 0)
				values.put("email", etEmail.getText().toString());
			else
				values.put("email", null);
			if(etStreet.getText().length() > 0)
				values.put("street", etStreet.getText().toString());
			else
				values.put("street", null);
			if(etStreet2.getText().length() > 0)
				values.put("street2", etStreet2.getText().toString());
			else
				values.put("street2", null);
			if(etZip.getText().length() > 0)
				values.put("zip", etZip.getText().toString());
			else
				values.put("zip", null);
			if(etCity.getText().length() > 0)
				values.put("city", etCity.getText().toString());
			else
				values.put("city", null);


			// A new task for each click; the field is replaced so that a rotation retains the
			// latest save.
			taskSending = new SendingEdition();			

			List<HashMap<String, String>> listValues = new ArrayList<HashMap<String, String>>();
			listValues.add(values);

			// doInBackground reads the single map as params[0].get(0).
			taskSending.execute(listValues);
		}
		else if(fromView == 2){ //contact

			HashMap<String, String> values = new HashMap<String, String>();

			if(etName.getText().length() > 0)
				values.put("name", etName.getText().toString());

			if(etFirstName.getText().length() > 0)
				values.put("first_name", etFirstName.getText().toString());
			if(etMobile.getText().length() > 0)
				values.put("mobile", etMobile.getText().toString());
			else
				values.put("mobile", null);
			if(etEmail.getText().length() > 0)
				values.put("email", etEmail.getText().toString());
			else
				values.put("email", null);
			if(etWebsite.getText().length() > 0)
				values.put("website", etWebsite.getText().toString());
			else
				values.put("website", null);

			taskSending = new SendingEdition();

			List<HashMap<String, String>> listValues = new ArrayList<HashMap<String, String>>();
			listValues.add(values);

			taskSending.execute(listValues);
		}
		else if(fromView == 1){ //contact et job

			HashMap<String, String> valuesContact = new HashMap<String, String>();
			HashMap<String, String> valuesJob = new HashMap<String, String>();

			if(etName.getText().length() > 0)
				valuesContact.put("name", etName.getText().toString());
			if(etFirstName.getText().length() > 0)
				valuesContact.put("first_name", etFirstName.getText().toString());
			if(etMobile.getText().length() > 0)
				valuesContact.put("mobile", etMobile.getText().toString());
			else
				valuesContact.put("mobile", null);
			if(etFax.getText().length() > 0)
				valuesJob.put("fax", etFax.getText().toString());
			else
				valuesJob.put("fax", null);
			if(etEmail.getText().length() > 0)
				valuesJob.put("email", etEmail.getText().toString());
			else
				valuesJob.put("email", null);
			if(etPhone.getText().length() > 0)
				valuesJob.put("phone", etPhone.getText().toString());
			else
				valuesJob.put("phone", null);

			taskSending = new SendingEdition();

			// Order matters: doInBackground writes index 0 to the contact model with idOERP and
			// index 1 to the job model with idJob.
			List<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>();
			values.add(valuesContact);
			values.add(valuesJob);

			taskSending.execute(values);
		}
		else if(fromView == 3){ //adresse

			HashMap<String, String> values = new HashMap<String, String>();

			if(etPhone.getText().length() > 0)
				values.put("phone", etPhone.getText().toString());
			else
				values.put("phone", null);
			if(etFax.getText().length() > 0)
				values.put("fax", etFax.getText().toString());
			else
				values.put("fax", null);
			if(etEmail.getText().length() > 0)
				values.put("email", etEmail.getText().toString());
			else
				values.put("email", null);
			// Here street, zip and city are left out of the map when empty, while street2 is sent
			// as null.
			if(etStreet.getText().length() > 0)
				values.put("street", etStreet.getText().toString());

			if(etStreet2.getText().length() > 0)
				values.put("street2", etStreet2.getText().toString());
			else
				values.put("street2", null);
			if(etZip.getText().length() > 0)
				values.put("zip", etZip.getText().toString());

			if(etCity.getText().length() > 0)
				values.put("city", etCity.getText().toString());

			taskSending = new SendingEdition();			

			List<HashMap<String, String>> listValues = new ArrayList<HashMap<String, String>>();
			listValues.add(values);

			taskSending.execute(listValues);

		}
	}
	
	/**
	 * Cette classe necessite 2 parametres :
	 * Un boolean si c'est termine ou non
	 * Une list de Hashmap de String pour les colonnes et les valeurs qu'il doit sauvegarder
	 *
	 */
	class SendingEdition extends AsyncTask<List<HashMap<String, String>>, Void, Boolean>{

		// the screen recreated while the save runs, which then takes its result
		ContactEdition next;

		/**
		 * Shows the dialog of the activity that created this task, on the UI thread before the
		 * background work.
		 */
		@Override
		protected void onPreExecute() {
			pdSending.setMessage(getString(R.string.sendingEdition));
			pdSending.show();
		}

		/**
		 * Runs off the UI thread and picks the model from the creating activity's fromView; result
		 * starts false, so a fromView outside 0 to 3 writes nothing and reports an error.
		 */
		@Override
		protected Boolean doInBackground(List<HashMap<String, String>>... params) {

			Boolean result = false;

			if(fromView == 0){

				result = connection.write("res.partner.address", new Integer[]{idOERP}, params[0].get(0), null);

			}
			else if (fromView == 2){

				result = connection.write("res.partner.contact", new Integer[]{idOERP}, params[0].get(0), null);

			}
			else if(fromView == 1){

				Boolean resultContact = connection.write("res.partner.contact", new Integer[]{idOERP}, params[0].get(0), null);

				// The job write runs even if the contact write failed; the save counts as
				// successful only when both return true.
				Boolean resultJob = connection.write("res.partner.job", new Integer[]{idJob}, params[0].get(1), null);

				result = resultContact && resultJob;
			}
			else if(fromView == 3){
				result = connection.write("res.partner.address", new Integer[]{idOERP}, params[0].get(0), null);
			}

			return result;
		}

		/**
		 * Runs on the UI thread once the background write is done.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// After a rotation this task still belongs to the old screen, so a fresh
			// SendingEdition of the new screen handles the result; that instance has next null, so
			// the forwarding happens once.
			if(next != null){
				next.new SendingEdition().onPostExecute(result);
				return;
			}
			pdSending.dismiss();
			// On failure the dialog closes, an error toast appears and the screen stays open so
			// the user can retry.
			if(result){
				Toast.makeText(ContactEdition.this, getString(R.string.editSuccess), Toast.LENGTH_SHORT).show();
				// Without a detected change no result is set, so the caller receives
				// RESULT_CANCELED even though the write succeeded.
				if(!fromDetails){
					if(checkChangement()){
						Intent intent = new Intent();
						// Name and first name are joined with a space, so "Dupont" and "Jean" give
						// "Dupont Jean"; with an empty first name only the name is sent.
						if(etFirstName.getText().length() > 0)
							intent.putExtra("name", etName.getText().toString() + " " + etFirstName.getText().toString());
						else
							intent.putExtra("name", etName.getText().toString());
						intent.putExtra("firstname", etFirstName.getText().toString());
						// Mobile for fromView 2 and phone otherwise, the same field
						// LoadContactInformation used for numberBefore.
						if(fromView == 2)
							intent.putExtra("number", etMobile.getText().toString());
						else
							intent.putExtra("number", etPhone.getText().toString());
						setResult(Activity.RESULT_OK, intent);
					}
				}
				else{
					setResult(Activity.RESULT_OK);
				}
				finish();
			}
			else
				Toast.makeText(ContactEdition.this, getString(R.string.editError), Toast.LENGTH_SHORT).show();	

		}
		
		/**
		 * Verifie si quelque chose a ete change ou non pour renvoyer l'intent
		 * @return true s'il y a une difference, false sinon
		 */
		public boolean checkChangement(){
			// True as soon as one of the three values differs from the loaded one; with nameBefore
			// "Dupont" and the field now "Durand" it returns true without checking the rest.
			return !nameBefore.equals(etName.getText().toString()) ||
			!firstnameBefore.equals(etFirstName.getText().toString()) ||
			 (fromView == 2 ? !numberBefore.equals(etMobile.getText().toString()) : !numberBefore.equals(etPhone.getText().toString()));
		}
	}

	/**
	 * Task necessite en parametre :
	 * idOERP
	 */
	static class LoadContactInformation extends AsyncTask<Integer, Void, List<HashMap<String, Object>>>{
		
		private ContactEdition activity = null;
		/**
		 * Copies used by doInBackground, taken from the activity in onPreExecute.
		 */
		private int fromView, idJob;
		public LoadContactInformation(ContactEdition activity){
			this.activity = activity;
		}
		
		public void attach(ContactEdition activity){
			this.activity = activity;
		}
		
		public void detach(){
			activity = null;
		}
		
		@Override
		protected void onPreExecute() {
			// Uses the dialog of the screen attached at start; a recreated screen shows its own in
			// onCreate.
			activity.pdSending.setMessage(activity.getString(R.string.pdLoad));
			activity.pdSending.show();
			// read here, on the UI thread: a rotation may detach the task before it runs
			fromView = activity.fromView;
			idJob = activity.idJob;
		}
		
		@Override
		protected List<HashMap<String, Object>> doInBackground(Integer... params) {
			// Runs off the UI thread with the fromView and idJob that onPreExecute read.
			return ContactDetailsFragment.getContactInformation(params, fromView, idJob);
		}
		
		@Override
		protected void onPostExecute(List<HashMap<String, Object>> result) {
			
			// Reads fromView from whichever screen is attached now, which carries the same intent
			// extras after recreation.
			if(activity.fromView == 2){
				HashMap<String, Object> contact = result.get(0);
				//do not display boolean parameter
				if(!(contact.get("name") instanceof Boolean)){
					activity.etName.setText((String)contact.get("name"));
					if(!(contact.get("first_name") instanceof Boolean))
						activity.etFirstName.setText((String)contact.get("first_name"));
				}
				if(!(contact.get("mobile") instanceof Boolean))
					activity.etMobile.setText((String)contact.get("mobile"));
				if(!(contact.get("email") instanceof Boolean))
					activity.etEmail.setText((String)contact.get("email"));
				if(!(contact.get("website") instanceof Boolean))
					activity.etWebsite.setText((String)contact.get("website"));
				// For contacts the reference number is the mobile, matching checkChangement for
				// fromView 2.
				activity.numberBefore = activity.etMobile.getText().toString();
			}
			else if(activity.fromView == 0){
				HashMap<String, Object> contact = result.get(0);
				if(!(contact.get("name") instanceof Boolean)){
					activity.etName.setText((String)contact.get("name"));
				}
				if(!(contact.get("phone") instanceof Boolean))
					activity.etPhone.setText((String)contact.get("phone"));
				if(!(contact.get("mobile") instanceof Boolean))
					activity.etMobile.setText((String)contact.get("mobile"));
				if(!(contact.get("fax") instanceof Boolean))
					activity.etFax.setText((String)contact.get("fax"));
				if(!(contact.get("email") instanceof Boolean))
					activity.etEmail.setText((String)contact.get("email"));

				// street, street2, zip and city are each filled when set.
				if(!(contact.get("street") instanceof Boolean)){
					activity.etStreet.setText((String)contact.get("street"));
				}
				if(!(contact.get("street2") instanceof Boolean))
					activity.etStreet2.setText((String)contact.get("street2"));
				if(!(contact.get("zip") instanceof Boolean))
					activity.etZip.setText((String)contact.get("zip"));
				if(!(contact.get("city") instanceof Boolean))
					activity.etCity.setText((String)contact.get("city"));
				// For the other modes the reference number is the phone field, whether filled or
				// still empty.
				activity.numberBefore = activity.etPhone.getText().toString();
			}
			else if(activity.fromView == 1){
				HashMap<String, Object> contactResPartnerContact = result.get(0);
				// The job map supplies phone, fax and email, while name, first name and mobile
				// come from the contact map.
				HashMap<String, Object> contactResPartnerJob = result.get(1);

				if(!(contactResPartnerContact.get("name") instanceof Boolean)){
					activity.etName.setText((String)contactResPartnerContact.get("name"));
					if(!(contactResPartnerContact.get("first_name") instanceof Boolean))
						activity.etFirstName.setText((String)contactResPartnerContact.get("first_name"));
				}
				if(!(contactResPartnerJob.get("phone") instanceof Boolean))
					activity.etPhone.setText((String)contactResPartnerJob.get("phone"));

				if(!(contactResPartnerContact.get("mobile") instanceof Boolean))
					activity.etMobile.setText((String)contactResPartnerContact.get("mobile"));
				if(!(contactResPartnerJob.get("fax") instanceof Boolean))
					activity.etFax.setText((String)contactResPartnerJob.get("fax"));
				if(!(contactResPartnerJob.get("email") instanceof Boolean))
					activity.etEmail.setText((String)contactResPartnerJob.get("email"));
				activity.numberBefore = activity.etPhone.getText().toString();
			}
			else if(activity.fromView == 3){
				HashMap<String, Object> contact = result.get(0);
				if(!(contact.get("phone") instanceof Boolean))
					activity.etPhone.setText((String)contact.get("phone"));
				if(!(contact.get("fax") instanceof Boolean))
					activity.etFax.setText((String)contact.get("fax"));
				if(!(contact.get("email") instanceof Boolean))
					activity.etEmail.setText((String)contact.get("email"));

				if(!(contact.get("street") instanceof Boolean)){
					activity.etStreet.setText((String)contact.get("street"));
				}
				if(!(contact.get("street2") instanceof Boolean))
					activity.etStreet2.setText((String)contact.get("street2"));
				if(!(contact.get("zip") instanceof Boolean))
					activity.etZip.setText((String)contact.get("zip"));
				if(!(contact.get("city") instanceof Boolean))
					activity.etCity.setText((String)contact.get("city"));
				// Addresses have no mobile field visible, so the phone is the reference number
				// here as well.
				activity.numberBefore = activity.etPhone.getText().toString();
			}
			
			//verification si changement
			activity.nameBefore = activity.etName.getText().toString();
			// Read back from the fields after filling, so a column skipped above gives an empty
			// string rather than null.
			activity.firstnameBefore = activity.etFirstName.getText().toString();
			
			// Visibility is applied only after filling, then the dialog shown by onPreExecute or
			// by a recreated onCreate is dismissed.
			activity.hideElements();
			activity.pdSending.dismiss();
		}
	}
}
