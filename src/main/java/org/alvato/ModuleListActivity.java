/*
 * Builds the home grid of modules, made up of a built-in address book entry, installed activities
 * answering ACTION_PICK_MODULE, and placeholder entries for modules not found among them. On first
 * run or after a version change, it shows a version dialog once and records the version code in
 * preferences. fillModuleList rebuilds both moduleList and the adapter's separate list in the same
 * order, so a grid position indexes moduleList directly in onItemClick. A package broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, reruns fillModuleList whenever
 * packages are added, replaced or removed.
 */
package org.alvato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity displays the modules grid: the address book, the installed modules
 * answering the PICK_MODULE action and the modules not yet installed.
 */
public class ModuleListActivity extends Activity implements AdapterView.OnItemClickListener{
	
	public static final String ACTION_PICK_MODULE = "org.alvato.intent.action.PICK_MODULE";
	/**
	 * Name of the preferences file that holds the last shown version.
	 */
	private static final String ACCESS_INFO	= "OpenERP_Access";

	/**
	 * Kept in step with the adapter's own list, since onItemClick reads this list by grid
	 * position.
	 */
	private List<Module> moduleList;
	private GridView gvModule;
	ModuleAdapter adapter;
	private IntentFilter packageFilter;
	private PackageBroadcastReceiver packageReceiver;

	//view version
	private ImageView imgversion;
	private SharedPreferences.Editor editor;
	/**
	 * Stays 0 if the package lookup fails.
	 */
	private int app_ver = 0;


	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The wrapper stores the version key read below.
		final SharedPreferences settings = new ObscuredSharedPreferences(this, this.getSharedPreferences(ACCESS_INFO, MODE_PRIVATE));
		editor = settings.edit();


		final LayoutInflater inflater = LayoutInflater.from(this);

		try{
			// The lookup of this app's own package is expected to succeed. If it fails, app_ver
			// keeps 0 and "0" is stored.
			app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		}catch (PackageManager.NameNotFoundException e) {}


		// The dialog appears when no version is stored or the stored one differs. For example,
		// stored "3" with versionCode 4 shows it, and "4" is then saved.
		if(settings.getString("version", "").equals("") || (!settings.getString("version", "").equals(app_ver + "") )){ 


			final View textEntryView = inflater.inflate(R.layout.version, null);
			//Builds the title and layout content
			final AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setView(textEntryView);
			adb.setTitle(getString(R.string.titleVersion));

			//Sets up a positive button
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
				}
			});

			//Sets up a negative button
			adb.setNegativeButton(R.string.More, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					final Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// The browser URL is built from a string resource with an http prefix added.
					intent.setData(Uri.parse("http://" + getString(R.string.websitePageAppli)));
					startActivity(intent);
				}
			});
			adb.show();

			// The new version is saved as soon as the dialog is shown, so it appears only once per
			// version code, however it is dismissed.
			editor.putString("version", app_ver + "");
			editor.commit();
			// The image is looked up in the dialog's inflated view, not in the activity layout.
			imgversion = (ImageView) textEntryView.findViewById(R.id.ivversion);
			imgversion.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					final Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse("http://" + getString(R.string.website)));
					startActivity(intent);
				}
			});	
		}

		// The title bar is removed only on screens smaller than large. Android requires
		// requestWindowFeature before setContentView, so this must stay above it.
		if(!(((getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)||((getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE))){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.listmodules);

		gvModule		= (GridView) findViewById(R.id.gvModule);

		moduleList		= new ArrayList<Module>();
		// The adapter gets its own empty list rather than moduleList, so fillModuleList adds every
		// module to both.
		adapter = new ModuleAdapter(this, new ArrayList<Module>());
		gvModule.setAdapter(adapter);
		gvModule.setOnItemClickListener(this);

		//RECEIVER BROADCAST ********
		packageReceiver = new PackageBroadcastReceiver();
		packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Package broadcasts carry a package: data URI, so the filter needs this scheme to match
		// them.
		packageFilter.addDataScheme("package");

		//************************

		fillModuleList();


		// Registration follows the first fill, so a broadcast cannot rebuild the list while it is
		// still being built.
		registerReceiver(packageReceiver, packageFilter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate. Without it the receiver would leak when the
		// activity is destroyed.
		unregisterReceiver(packageReceiver);
	}




	//MENU SECTION ************************************************************

	@Override
	public void onBackPressed() {
		// Back asks for confirmation, and only the positive button finishes the activity.
		final AlertDialog alertDialog = new AlertDialog.Builder(ModuleListActivity.this).create();

		// Setting Dialog Title
		alertDialog.setTitle(getString(R.string.titleQuitApplication));

		// Setting Dialog Message
		alertDialog.setMessage(getString(R.string.messageQuitApplication));

		// Setting Positive "Yes" Button
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				ModuleListActivity.this.finish();
			}
		});

		// on pressing "No" button
		alertDialog.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
		alertDialog.show();


	}  

	final public boolean onCreateOptionsMenu(final Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.menumodule, menu);
		// The connection item shows in the action bar only when there is room; otherwise it goes
		// to the overflow menu.
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.connectionInfos), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}


	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean retour;
		// Every handled item returns true whether or not it launched anything, and unknown ids go
		// to the superclass.
		switch (item.getItemId()) {

		case R.id.connectionInfos:

			// Offline, a toast replaces the connection screen.
			if(isOnline()){
				final Intent intent = new Intent(this, ConnectionInfoActivity.class);
				startActivity(intent);
				retour = true;
			}else{
				Toast.makeText(this, getString(R.string.verifiyConnection), Toast.LENGTH_LONG).show();
				retour = true;
			}
			break;

		case R.id.about:
			final Intent intent2 = new Intent(this, AboutActivity.class);
			startActivity(intent2);
			retour = true;

			break;
		case R.id.Sync:
			// Opens the system sync settings screen by its action string.
			final Intent i = new Intent("android.settings.SYNC_SETTINGS");

			startActivity(i);
			retour = true;

			break;
		case R.id.support:
			final Intent intent3 = new Intent(this, Support.class);
			startActivity(intent3);
			retour = true;

			break;




		default:

			retour	= super.onOptionsItemSelected(item);
			break;
		}
		return retour;
	}


	//**********************************************************************************
	public boolean isOnline() {
		// getActiveNetworkInfo returns null when there is no active network. The resulting
		// NullPointerException is caught, leaving false.
		final ConnectivityManager cm =
				(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		boolean retour = false;
		try {
			retour = cm.getActiveNetworkInfo().isConnected();
		}catch (final java.lang.NullPointerException e){

		}
		return retour;
	}

	class PackageBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Any matching package change rebuilds the whole list, and fillModuleList notifies the
			// adapter.
			fillModuleList();
		}
	}

	public void onItemClick(final AdapterView<?> parent, final View view,final int position, final long id) {
		final Intent intent = new Intent();

		// The tapped module is launched by explicit package and class name.
		intent.setComponent(new ComponentName(moduleList.get(position).getPackageName(), moduleList.get(position).getMainActivityName()));
		startActivity(intent);
		// The grid closes only when the target is in this app's package and is not the ComingSoon
		// screen, so that back from ComingSoon returns here.
		if(moduleList.get(position).getPackageName().equals(getApplicationContext().getPackageName()) && !(moduleList.get(position).getMainActivityName().equals("org.alvato.ComingSoon"))){
			finish();
		}
	}


	/**
	 * Order matters. The address book comes first, then resolved modules in query order, then
	 * placeholders, because addFutureModule decides what is missing by scanning what is already in
	 * moduleList.
	 */
	public void fillModuleList(){

		//COPY INSTALLED MODULE FILL LIST
		moduleList.clear();
		adapter.clear();
		// The first notify shows the cleared grid before the rebuild.
		adapter.notifyDataSetChanged();

		//ADD ADDRESSBOOK
		final Drawable iconAddressBook = this.getResources().getDrawable(R.drawable.addressbook);
		final Module moduleContact = new Module("org.alvato", "org.alvato.StartContact", getString(R.string.addressBook), iconAddressBook);

		final PackageManager packageManager = this.getPackageManager();
		final Intent baseIntent = new Intent(ACTION_PICK_MODULE);
		baseIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
		// Lists activities declaring ACTION_PICK_MODULE, each becoming a grid entry labelled by
		// its activity label.
		final List<ResolveInfo> list = packageManager.queryIntentActivities(baseIntent,
				PackageManager.GET_SIGNATURES);


		ApplicationInfo infosApplis;
		String applicationName;

		moduleList.add(moduleContact);
		adapter.addElement(moduleContact);

		for (int i = 0; i < list.size(); i++) {

			try {

				// A package that cannot be looked up is logged and skipped, so the rest of the
				// list still fills.
				infosApplis = packageManager.getApplicationInfo(list.get(i).activityInfo.packageName, 0);


				applicationName = list.get(i).loadLabel(packageManager).toString();
				final Module module = new Module(infosApplis.packageName, list.get(i).activityInfo.name, applicationName, infosApplis.loadIcon(packageManager));

				moduleList.add(module);

				adapter.addElement(module);


			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} 

		}

		// Must follow the installed modules so their labels can suppress the matching
		// placeholders.
		addFutureModule();

		//NOTIFY ADAPTER
		adapter.notifyDataSetChanged();


	}

	public void  addFutureModule(){
		Drawable iconFutureModule;
		// Each placeholder is added only if no entry's label equals the resource string. A module
		// installed under a different label would therefore appear twice.
		if(!checkAlreadyInstalled(getString(R.string.Timesheets))){
			iconFutureModule = this.getResources().getDrawable(R.drawable.timesheet);
			final Module futureModule = new Module("org.alvato", "org.alvato.TimesheetLink", getString(R.string.Timesheets), iconFutureModule);
			moduleList.add(futureModule);
			adapter.addElement(futureModule);

		}

		if(!checkAlreadyInstalled(getString(R.string.Expenses))){
			iconFutureModule = this.getResources().getDrawable(R.drawable.logo_expense);
			final Module futureModule = new Module("org.alvato", "org.alvato.ExpenseLink", getString(R.string.Expenses), iconFutureModule);
			moduleList.add(futureModule);
			adapter.addElement(futureModule);

		}


		if(!checkAlreadyInstalled(getString(R.string.Products))){
			iconFutureModule = this.getResources().getDrawable(R.drawable.product);
			final Module futureModule = new Module("org.alvato", "org.alvato.StockManagementLink", getString(R.string.Products), iconFutureModule);
			moduleList.add(futureModule);
			adapter.addElement(futureModule);

		}

		if(!checkAlreadyInstalled(getString(R.string.note_module))){
			iconFutureModule = this.getResources().getDrawable(R.drawable.logo_note);
			final Module futureModule = new Module("org.alvato", "org.alvato.NoteLink", getString(R.string.note_module), iconFutureModule);
			moduleList.add(futureModule);
			adapter.addElement(futureModule);

		}

		if(!checkAlreadyInstalled(getString(R.string.dashboard_module))){
			iconFutureModule = this.getResources().getDrawable(R.drawable.logo_dashboard);
			final Module futureModule = new Module("org.alvato", "org.alvato.DashboardLink", getString(R.string.dashboard_module), iconFutureModule);
			moduleList.add(futureModule);
			adapter.addElement(futureModule);

		}

		if(!checkAlreadyInstalled(getString(R.string.Purchase))){
			iconFutureModule = this.getResources().getDrawable(R.drawable.purchase);
			// Purchase, Sales and Project all point to the same ComingSoon activity.
			final Module module = new Module("org.alvato", "org.alvato.ComingSoon", getString(R.string.Purchase), iconFutureModule);
			moduleList.add(module);
			adapter.addElement(module);

		}

		if(!checkAlreadyInstalled(getString(R.string.Sales))){
			iconFutureModule = this.getResources().getDrawable(R.drawable.sale);
			final Module module = new Module("org.alvato", "org.alvato.ComingSoon", getString(R.string.Sales), iconFutureModule);
			moduleList.add(module);
			adapter.addElement(module);

		}

		if(!checkAlreadyInstalled(getString(R.string.Project))){
			iconFutureModule = this.getResources().getDrawable(R.drawable.project);
			final Module module = new Module("org.alvato", "org.alvato.ComingSoon", getString(R.string.Project), iconFutureModule);
			moduleList.add(module);
			adapter.addElement(module);

		}


	}

	/**
	 * Returns true on the first entry whose name exactly equals the given name, case-sensitive.
	 * Returns false for an empty list.
	 */
	public boolean checkAlreadyInstalled(final String name){ 
		boolean retour = false;
		for(int i=0;i<moduleList.size();i++){
			if(name.equals(moduleList.get(i).getNom())){
				retour = true;
				break;
			}
		}
		return retour;

	}

}
