/*
 * Shows one contact's details read from an OpenERP server, in a layout picked by the mode in
 * fromView (0 contact address, 1 job, 2 business card, otherwise address). The activity calls
 * setExtras first, then setResultConfigurationChange or onResult, which start a LoadInformation
 * task. Its background step calls getContactInformation, and its onPostExecute fills the text
 * views, sets the no* flags for missing fields, and hides the fields the mode does not use. Click
 * listeners dial, mail, browse or open a map unless a flag marks that field missing. getSauvegarde
 * and restoreInformations carry the nine shown strings across a configuration change.
 */
package org.alvato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class manages the details of contact
 */
public class ContactDetailsFragment extends Fragment {
	/**
	 * Static so the static getContactInformation can use it. It is set in onActivityCreated, and
	 * again in getContactInformation when still null.
	 */
	private static OpenErpConnect connection;
	private TextView tvName;
	private TextView tvPhone;
	private TextView tvMobile;
	private TextView tvFax;
	private TextView tvEmail;
	private TextView tvWebsite;
	private TextView tvStreet;
	private TextView tvStreet2;
	private TextView tvZipCity;
	private ImageView ivMap;
	private TextView headerPhone;
	private TextView headerFax;
	private TextView headerWebsite;
	private TextView headerAddress;
	private TextView headerEmail;
	private TextView headerMobile;
	private ProgressBar pbLoadDetails;
	private TextView tvLoadDetails;

	/**
	 * Each flag is set true by onPostExecute when its field came back empty and placeholder text
	 * was shown. The click listeners check the flags so that placeholder text is never dialed,
	 * mailed or browsed. onPreExecute resets them before every load.
	 */
	private boolean noPhone=false;
	private boolean noMobile=false;
	private boolean noEmail=false;
	private boolean noWebsite=false;
	private boolean noAddress=false;
	/**
	 * Stays false until the first onPostExecute finishes. From then on, every completed load
	 * passes its result back to the activity.
	 */
	private boolean firstLoad=false;

	/**
	 * These three are static, so they are shared by every instance. LoadInformation reads fromView
	 * and idJob when it runs, not when it is created.
	 */
	private static int idOERP;
	private static int idJob;
	private static int fromView;

	/**
	 * The most recent load task. onResult and setResultConfigurationChange replace it, and
	 * onDestroy cancels it.
	 */
	private LoadInformation taskLoad;

	@Override
	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to the container. The views are then looked up through the
		// activity in onActivityCreated, not through this returned view.
		View view =inflater.inflate(R.layout.contactdetails, container, false);
		return view;
	}

	@Override
	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops onPostExecute from writing to views after the fragment is destroyed.
		if(taskLoad!=null){
			taskLoad.cancel(true);
		}

	}
	
	@Override
	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		connection=StartContact.getConnection();

		// The lookups search the activity's view hierarchy. Any id not present there leaves its
		// field null.
		tvName=(TextView) getActivity().findViewById(R.id.tvContact);
		tvPhone= (TextView) getActivity().findViewById(R.id.tvPhone);
		tvMobile= (TextView) getActivity().findViewById(R.id.tvMobile);
		tvFax=(TextView) getActivity().findViewById(R.id.tvFax);
		tvEmail=(TextView) getActivity().findViewById(R.id.tvEmail);
		tvWebsite=(TextView) getActivity().findViewById(R.id.tvWebsite);
		tvStreet=(TextView) getActivity().findViewById(R.id.tvStreet);
		tvStreet2=(TextView) getActivity().findViewById(R.id.tvStreet2);
		
		tvZipCity=(TextView) getActivity().findViewById(R.id.tvZipCity);
		ivMap=(ImageView) getActivity().findViewById(R.id.ivMap);
		headerPhone=(TextView) getActivity().findViewById(R.id.headerPhone);
		headerFax=(TextView) getActivity().findViewById(R.id.headerFax);
		headerWebsite=(TextView) getActivity().findViewById(R.id.headerWebsite);
		headerAddress=(TextView) getActivity().findViewById(R.id.headerAddress);
		headerEmail=(TextView) getActivity().findViewById(R.id.headerEmail);
		headerMobile=(TextView) getActivity().findViewById(R.id.headerMobile);
		
		pbLoadDetails=(ProgressBar) getActivity().findViewById(R.id.pbLoadDetails);
		tvLoadDetails=(TextView) getActivity().findViewById(R.id.tvLoadDetails);
		
		// tvPhone is null when the details views are absent from the activity. Calling setListener
		// or hideProgressBar then would throw a NullPointerException, so both are skipped.
		if(tvPhone!=null){
			setListener();
			// Makes every field visible. The mode-specific hiding comes later, from hideElements
			// after a load or restore.
			hideProgressBar();
		}

		// Keeps this instance, with taskLoad, the flags and firstLoad, across re-creation of the
		// activity.
		setRetainInstance(true);
	}
	
	/**
	 * Set extras to fragment from activity.
	 * @param idOERP : id of object to display from OpenERP
	 * @param idJob : id of job contact
	 * @param fromView : from which view we are
	 */
	public void setExtras(int idOERP, int idJob,int fromView){
		// The fields are static, so assigning through this changes them for every instance. This
		// must run before a load starts, because the task reads fromView and idJob.
		this.idOERP=idOERP;
		this.idJob=idJob;
		this.fromView=fromView;
	}
	
	/**
	 * Set result if configuration changed.
	 * @param sauvegarde : saved informations, or null to load them again
	 */
	public void setResultConfigurationChange(List<String> sauvegarde){
		// A null list is what getSauvegarde returns when no name was shown yet, so the details are
		// loaded again from the server.
		if(sauvegarde==null){
			showProgressBar();
			taskLoad= new LoadInformation();
			taskLoad.execute(idOERP);
		}
		else{
			// Restores only the texts and the visibility for the mode. The no* flags keep whatever
			// values this instance already holds.
			restoreInformations(sauvegarde);
		}

	}
	
	/**
	 * Set result from another fragment
	 */
	public void onResult(){
		// Hides the fields at once, so the previous contact is not shown while the new one loads.
		showProgressBar();
		// a load still running for the contact shown before must not overwrite this one
		if(taskLoad!=null){
			taskLoad.cancel(true);
		}
		taskLoad=new LoadInformation();
		taskLoad.execute(idOERP);
	}
	
	/**
	 * Backup informations for configuration change
	 * @return the displayed informations, or null if nothing is loaded
	 */
	public List<String> getSauvegarde(){
		List<String> sauvegarde=null;
		// An empty name is taken to mean nothing is loaded. In modes 1 and 2 a contact with no
		// name leaves tvName unchanged, so it may still hold an earlier name.
		if(tvName.getText().length()!=0){
			sauvegarde = new ArrayList<String>();

			// The nine entries are written in a fixed order that must match indexes 0 to 8 in
			// restoreInformations.
			sauvegarde.add(tvName.getText().toString());
			sauvegarde.add(tvPhone.getText().toString());
			sauvegarde.add(tvMobile.getText().toString());
			sauvegarde.add(tvFax.getText().toString());
			sauvegarde.add(tvEmail.getText().toString());
			sauvegarde.add(tvWebsite.getText().toString());
			sauvegarde.add(tvStreet.getText().toString());
			sauvegarde.add(tvStreet2.getText().toString());
			sauvegarde.add(tvZipCity.getText().toString());
		}
		return sauvegarde;
	}
	
	/**
	 * Restore informations using saves after configuration change
	 * @param sauvegarde : informations saved by getSauvegarde
	 */
	public void restoreInformations(List<String> sauvegarde){
		// Expects the list built by getSauvegarde, with exactly nine entries in that order. A
		// shorter list makes get throw.
		tvName.setText(sauvegarde.get(0));
		tvPhone.setText(sauvegarde.get(1));
		tvMobile.setText(sauvegarde.get(2));
		tvFax.setText(sauvegarde.get(3));				
		tvEmail.setText(sauvegarde.get(4));
		tvWebsite.setText(sauvegarde.get(5));
		tvStreet.setText(sauvegarde.get(6));
		tvStreet2.setText(sauvegarde.get(7));
		tvZipCity.setText(sauvegarde.get(8));
		// Restoring only sets texts, so the mode's hiding rules are applied again here.
		hideElements();
	}
	
	/**
	 * Show progress bar while loading information
	 */
	public void showProgressBar(){
		// When the views have not been looked up yet, the lookups are run first. That calls
		// super.onActivityCreated(null) and setRetainInstance again, and may call hideProgressBar,
		// but the lines below then reset the visibility.
		if(pbLoadDetails==null){
		onActivityCreated(null);
		}
		pbLoadDetails.setVisibility(View.VISIBLE);
		tvLoadDetails.setVisibility(View.VISIBLE);
		tvName.setVisibility(View.GONE);
		tvPhone.setVisibility(View.GONE);
		headerPhone.setVisibility(View.GONE);
		tvFax.setVisibility(View.GONE);
		headerFax.setVisibility(View.GONE);
		tvMobile.setVisibility(View.GONE);
		headerMobile.setVisibility(View.GONE);
		headerAddress.setVisibility(View.GONE);
		tvStreet.setVisibility(View.GONE);
		tvStreet2.setVisibility(View.GONE);
		tvZipCity.setVisibility(View.GONE);
		headerEmail.setVisibility(View.GONE);
		tvEmail.setVisibility(View.GONE);
		headerWebsite.setVisibility(View.GONE);
		tvWebsite.setVisibility(View.GONE);
		ivMap.setVisibility(View.GONE);
	}
	
	/**
	 * Hide progress bar after loading information
	 */
	public void hideProgressBar(){
		// Sets every field VISIBLE without regard to the mode. Callers follow it with hideElements
		// to narrow the view.
		pbLoadDetails.setVisibility(View.GONE);
		tvLoadDetails.setVisibility(View.GONE);
		tvName.setVisibility(View.VISIBLE);
		tvPhone.setVisibility(View.VISIBLE);
		headerPhone.setVisibility(View.VISIBLE);
		tvFax.setVisibility(View.VISIBLE);
		headerFax.setVisibility(View.VISIBLE);
		tvMobile.setVisibility(View.VISIBLE);
		headerMobile.setVisibility(View.VISIBLE);
		headerAddress.setVisibility(View.VISIBLE);
		tvStreet.setVisibility(View.VISIBLE);
		tvStreet2.setVisibility(View.VISIBLE);
		tvZipCity.setVisibility(View.VISIBLE);
		headerEmail.setVisibility(View.VISIBLE);
		tvEmail.setVisibility(View.VISIBLE);
		headerWebsite.setVisibility(View.VISIBLE);
		tvWebsite.setVisibility(View.VISIBLE);
		ivMap.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hide some elements following the kind of details
	 */
	public void hideElements(){
		// Mode 0 hides the website, and also street2 when it is empty. Mode 1 hides the website,
		// the address and the map. Mode 2 hides phone, fax, the address and the map. Any other
		// mode hides the website and mobile, and also street2 when it is empty.
		if(fromView==0){
			headerWebsite.setVisibility(View.GONE);
			tvWebsite.setVisibility(View.GONE);
			if(tvStreet2.getText().equals("")){
				tvStreet2.setVisibility(View.GONE);
			}
		}
		else if(fromView==1){
			headerWebsite.setVisibility(View.GONE);
			tvWebsite.setVisibility(View.GONE);
			headerAddress.setVisibility(View.GONE);
			tvStreet.setVisibility(View.GONE);
			tvStreet2.setVisibility(View.GONE);
			tvZipCity.setVisibility(View.GONE);
			ivMap.setVisibility(View.GONE);
		}
		else if(fromView==2){
			tvPhone.setVisibility(View.GONE);
			headerPhone.setVisibility(View.GONE);
			tvFax.setVisibility(View.GONE);
			headerFax.setVisibility(View.GONE);
			headerAddress.setVisibility(View.GONE);
			tvStreet.setVisibility(View.GONE);
			tvStreet2.setVisibility(View.GONE);
			tvZipCity.setVisibility(View.GONE);
			ivMap.setVisibility(View.GONE);
		}
		else{
			headerWebsite.setVisibility(View.GONE);
			headerMobile.setVisibility(View.GONE);
			tvMobile.setVisibility(View.GONE);
			tvWebsite.setVisibility(View.GONE);
			if(tvStreet2.getText().equals("")){
				tvStreet2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set listeners on informations to possibly call, send an email, open the website or the map
	 */
	public void setListener(){
		// Each listener reads the text at click time, so it always acts on what is currently
		// shown. ACTION_DIAL opens the dialer with the number filled in rather than placing the
		// call.
		tvPhone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(noPhone==false){
					Uri number=Uri.parse("tel:"+tvPhone.getText());
					Intent intentCall=new Intent(Intent.ACTION_DIAL,number);
					startActivity(intentCall);
				}
			}
		});
		tvMobile.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(noMobile==false){
					Uri number=Uri.parse("tel:"+tvMobile.getText());
					Intent intentCall=new Intent(Intent.ACTION_DIAL,number);
					startActivity(intentCall);
				}
			}
		});
		tvEmail.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(noEmail==false){
					// The address becomes a mailto URI, and a chooser lets the user pick the mail
					// app.
					String mail="mailto:"+tvEmail.getText().toString();
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mail));   
					startActivity(Intent.createChooser(i,getString(R.string.chooseMail)));
				}

			}
		});
		tvWebsite.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(noWebsite==false){
					String url=tvWebsite.getText().toString();
					Intent i;
					if(url.startsWith("http://") ||url.startsWith("https://") ){
						i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					}
					else{
						url="http://"+url;
						i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					}
					startActivity(i);
				}
			}
		});
		// One shared listener serves the map image and all three address lines, so a tap on any of
		// them opens the same search.
		ivMap.setOnClickListener(mapListener);
		tvStreet.setOnClickListener(mapListener);
		tvStreet2.setOnClickListener(mapListener);
		tvZipCity.setOnClickListener(mapListener);
	}
	
	/**
	 * Does nothing while tvStreet shows the no-address placeholder. Otherwise it builds a geo
	 * query joining street, optional street2 and zip-city with "+". For example, street "1 Main
	 * St" and zip-city "75000 Paris" give "geo:0,0?q=1 Main St+75000 Paris".
	 */
	private View.OnClickListener mapListener= new View.OnClickListener(){
		@Override
		public void onClick(View v){
			String arg;
			if(!tvStreet.getText().equals(getString(R.string.noAddress))){
				if(tvStreet2.getText().equals("")){
					arg="geo:0,0?q="+tvStreet.getText()+"+"+tvZipCity.getText();

				}
				else{
					arg="geo:0,0?q="+tvStreet.getText()+"+"+tvStreet2.getText()+"+"+tvZipCity.getText();
				}
				try{
					startActivity( new Intent( android.content.Intent.ACTION_VIEW, Uri.parse(arg)) );
				}
				catch (ActivityNotFoundException e){
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
					alertDialog.setTitle(getString(R.string.titleNoApplication));
					alertDialog.setMessage(getString(R.string.MessageNoApplication));
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}});
					alertDialog.show();

				}
			}
		}
	};

	/**
	 * Get contact informations from OpenERP
	 * @param params : params[0]=id of contact from OERP
	 * @param view : 0 if details of contact, 1 if details of job, 2 if business card, 3 if details of address
	 * @param job : id of one of job
	 * @return the records read from OpenERP
	 */
	public static List<HashMap<String, Object>> getContactInformation(Integer[] params,int view,int job){
		// Only params[0] is used, as the id of the record to read. The view argument chooses which
		// models and fields are read.
		int idContact=params[0];
		List<HashMap<String,Object>> contact;
		if(connection==null){
			connection=StartContact.getConnection();
		}
		// Mode 0 reads one res.partner.address record, including its name and full address.
		if(view==0){
			Integer[] objectsToSearch={idContact};
			String[] what={"name","phone","mobile","fax","email","street","street2","zip","city"};
			contact=connection.read("res.partner.address", objectsToSearch,what, connection.getContextLang());
		}
		else if(view==1){
			// Mode 1 reads the person from res.partner.contact and the phone, fax and email from
			// res.partner.job. It returns the list [contact record, job record], and onPostExecute
			// relies on that order. Both reads must return at least one record, or get(0) throws.
			Integer[] idResPartnerContact={idContact};
			Integer[] idResPartnerJob={job};
			String[] requestResPartnerContact=
					new String[]{"name","first_name","mobile"};
			String[] requestResPartnerJob=
					new String[]{"phone","fax","email"};
			List<HashMap<String,Object>> listResPartnerContact = connection.read("res.partner.contact",idResPartnerContact, requestResPartnerContact, connection.getContextLang());
			List<HashMap<String,Object>> listResPartnerJob = connection.read("res.partner.job",idResPartnerJob, requestResPartnerJob, connection.getContextLang());
			contact=new ArrayList<HashMap<String,Object>>();
			contact.add(listResPartnerContact.get(0));
			contact.add(listResPartnerJob.get(0));
		}
		else if(view==2){
			// Mode 2 reads the business-card fields from res.partner.contact, with no phone or
			// address.
			Integer[] ids={idContact};
			String[] what= new String[]{"name","first_name","mobile","email","website"};
			contact=connection.read("res.partner.contact", ids,what, connection.getContextLang());
		}
		else{
			// Any other mode, including 3, reads the address fields without a name.
			Integer[] objectsToSearch={idContact};
			String[] what={"phone","fax","email","street","street2","zip","city"};
			contact=connection.read("res.partner.address", objectsToSearch,what, connection.getContextLang());
		}
		return contact;
	}

	/**
	 *Create a thread to call OpenERP for information
	 */
	class LoadInformation extends AsyncTask<Integer, Void, List<HashMap<String, Object>>>{

		/**
		 * Runs on the UI thread before each load and clears the flags, so a field missing on the
		 * previous contact does not block clicks on this one.
		 */
		@Override
		protected void onPreExecute(){
			noAddress=false;
			noEmail=false;
			noMobile=false;
			noPhone=false;
			noWebsite=false;
		}

		@Override
		protected List<HashMap<String, Object>> doInBackground(Integer... params) {
			// Runs off the UI thread and only talks to the server. All view updates wait for
			// onPostExecute.
			return getContactInformation(params, fromView, idJob);
		}

		@Override
		protected void onPostExecute(List<HashMap<String, Object>> liste) {
			HashMap<String,Object> contact;
			// When the list is null, no view is touched and the progress bar stays shown.
			if(liste!=null){
				
				if(fromView==0){
					contact=liste.get(0);
					tvName.setText((String)contact.get("name"));
					// A Boolean value is treated as an empty field in the returned record. Each
					// such field gets a placeholder string, and phone, mobile and email also set
					// their no* flag. Fax has no flag because it has no click action.
					if(!(contact.get("phone") instanceof Boolean))
						tvPhone.setText((String)contact.get("phone"));
					else{
						tvPhone.setText(getString(R.string.noPhone));
						noPhone=true;
					}
					if(!(contact.get("mobile") instanceof Boolean))
						tvMobile.setText((String)contact.get("mobile"));
					else{
						tvMobile.setText(getString(R.string.noMobile));
						noMobile=true;
					}
					if(!(contact.get("fax") instanceof Boolean))
						tvFax.setText((String)contact.get("fax"));
					else{
						tvFax.setText(getString(R.string.noFax));
					}
					if(!(contact.get("email") instanceof Boolean))
						tvEmail.setText((String)contact.get("email"));
					else{
						tvEmail.setText(getString(R.string.noEmail));
						noEmail=true;
					}
					// Whether street is present decides the whole address block. Without it, the
					// no-address placeholder is shown and the other two lines are emptied and
					// hidden.
					if(!(contact.get("street") instanceof Boolean)){
						if(!(contact.get("street2") instanceof Boolean))
							tvStreet2.setText((String)contact.get("street2"));
						else{
							tvStreet2.setText("");
							tvStreet2.setVisibility(View.GONE);
						}
						tvStreet.setText((String)contact.get("street"));
						// The zip and city line is set only when both are present. Otherwise it
						// is emptied.
						if(!(contact.get("zip") instanceof Boolean) && !(contact.get("city") instanceof Boolean)){
							// For example, zip "75000" and city "Paris" give "75000 Paris".
							tvZipCity.setText((String)contact.get("zip")+" "+(String)contact.get("city"));
						}
						else{
							tvZipCity.setText("");
						}
						tvZipCity.setVisibility(View.VISIBLE);
					}
					else{
						tvStreet.setText(getString(R.string.noAddress));
						tvStreet2.setText("");
						tvZipCity.setText("");
						noAddress=true;
						tvStreet2.setVisibility(View.GONE);
						tvZipCity.setVisibility(View.GONE);
					}
				}
				else if(fromView==1){
					// Index 0 is the res.partner.contact record and index 1 the res.partner.job
					// record, in the order getContactInformation builds them.
					HashMap<String,Object> contactResPartnerContact=liste.get(0);
					HashMap<String,Object> contactResPartnerJob=liste.get(1);

					if(!(contactResPartnerContact.get("name") instanceof Boolean)){
						if(!(contactResPartnerContact.get("first_name") instanceof Boolean)){
							// Name first, then first name. For example, "Dupont" and "Jean" give
							// "Dupont Jean". When name is missing, tvName is left as it was.
							tvName.setText((String)contactResPartnerContact.get("name")+" "+(String)contactResPartnerContact.get("first_name"));
						}
						else{
							tvName.setText((String)contactResPartnerContact.get("name"));
						}
					}
					if(!(contactResPartnerJob.get("phone") instanceof Boolean)){
						tvPhone.setText((String)contactResPartnerJob.get("phone"));
					}
					else{
						tvPhone.setText(getString(R.string.noPhone));
						noPhone=true;
					}
					if(!(contactResPartnerContact.get("mobile") instanceof Boolean)){
						tvMobile.setText((String)contactResPartnerContact.get("mobile"));
					}
					else{
						tvMobile.setText(getString(R.string.noMobile));
						noMobile=true;
					}
					if(!(contactResPartnerJob.get("fax") instanceof Boolean))
						tvFax.setText((String)contactResPartnerJob.get("fax"));
					else{
						tvFax.setText(getString(R.string.noFax));
					}
					if(!(contactResPartnerJob.get("email") instanceof Boolean))
						tvEmail.setText((String)contactResPartnerJob.get("email"));
					else{
						tvEmail.setText(getString(R.string.noEmail));
						noEmail=true;
					}
				}
				else if(fromView==2){
					contact=liste.get(0);
					if(!(contact.get("name") instanceof Boolean)){
						if(!(contact.get("first_name") instanceof Boolean)){
							tvName.setText((String)contact.get("name")+" "+(String)contact.get("first_name"));
						}
						else{
							tvName.setText((String)contact.get("name"));
						}
					}

					// A business card has no phone field, so phone clicks are always disabled in
					// this mode.
					noPhone=true;
					if(!(contact.get("mobile") instanceof Boolean))
						tvMobile.setText((String)contact.get("mobile"));
					else{
						tvMobile.setText(getString(R.string.noMobile));
						noMobile=true;
					}
					if(!(contact.get("email") instanceof Boolean))
						tvEmail.setText((String)contact.get("email"));
					else{
						tvEmail.setText(getString(R.string.noEmail));
						noEmail=true;
					}
					if(!(contact.get("website") instanceof Boolean))
						tvWebsite.setText((String)contact.get("website"));
					else{
						tvWebsite.setText(getString(R.string.noWebsite));
						noWebsite=true;
					}
				}
				else{
					contact=liste.get(0);
					// The address mode shows a fixed title from resources in place of a person's
					// name.
					tvName.setText(getString(R.string.addressDetailsTitle));
					if(!(contact.get("phone") instanceof Boolean))
						tvPhone.setText((String)contact.get("phone"));
					else{
						tvPhone.setText(getString(R.string.noPhone));
						noPhone=true;
					}
					if(!(contact.get("fax") instanceof Boolean))
						tvFax.setText((String)contact.get("fax"));
					else{
						tvFax.setText(getString(R.string.noFax));
					}
					if(!(contact.get("email") instanceof Boolean))
						tvEmail.setText((String)contact.get("email"));
					else{
						tvEmail.setText(getString(R.string.noEmail));
						noEmail=true;
					}
					if(!(contact.get("street") instanceof Boolean)){
						if(!(contact.get("street2") instanceof Boolean))
							tvStreet2.setText((String)contact.get("street2"));
						else{
							tvStreet2.setText("");
							tvStreet2.setVisibility(View.GONE);
						}
						tvStreet.setText((String)contact.get("street"));
						if(!(contact.get("zip") instanceof Boolean) && !(contact.get("city") instanceof Boolean)){

							tvZipCity.setText((String)contact.get("zip")+" "+(String)contact.get("city"));
						}
						else{
							tvZipCity.setText("");
						}
						tvZipCity.setVisibility(View.VISIBLE);
					}
					else{
						tvStreet.setText(getString(R.string.noAddress));
						tvStreet2.setText("");
						tvZipCity.setText("");
						noAddress=true;
						tvStreet2.setVisibility(View.GONE);
						tvZipCity.setVisibility(View.GONE);
					}
				}

				// Pass the loaded information back to the calling activity, except on the first load
				if(firstLoad==true){
					Intent intent= new Intent();
					// The address mode sends phone, address, address2 and zipCity. Every other
					// mode sends name, an empty firstname, and a number: the mobile for the
					// business card, the phone otherwise. Any of these values may be placeholder
					// text for a missing field.
					if(fromView!=3){
						intent.putExtra("name", tvName.getText().toString());
						intent.putExtra("firstname","");
						if(fromView==2){
							intent.putExtra("number", tvMobile.getText().toString());
						}
						else{
							intent.putExtra("number", tvPhone.getText().toString());
						}
					}
					else{
						intent.putExtra("phone", tvPhone.getText().toString());
						intent.putExtra("address", tvStreet.getText().toString());
						if(!tvStreet2.getText().equals("")){
							intent.putExtra("address2", tvStreet2.getText().toString());
						}
						else{
							intent.putExtra("address2", "");
						}
						intent.putExtra("zipCity", tvZipCity.getText().toString());
					}
					// The activity receives this when it later finishes.
					getActivity().setResult(Activity.RESULT_OK,intent);
				}
				// Setting the flag after the check is what keeps the very first load from
				// reporting a result.
				firstLoad=true;
				// hideProgressBar turns every field visible, including lines hidden above.
				// hideElements must run after it to hide them again for the mode.
				hideProgressBar();
				hideElements();

			}
		}
	}
}
