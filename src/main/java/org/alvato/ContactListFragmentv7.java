package org.alvato;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactListFragmentv7 extends Fragment implements
		OnEditorActionListener {

	private Button btSearchContact;
	private EditText etSearchContact;
	private ListView lvContact;
	private ContactAdapter contactAdapter;
	private int idContact;
	private TextView tvLoadContact;
	private ProgressBar pbLoadContact;
	private TextView tvNothing;
	private int idJob;
	private FillContact taskContact;
	private SearchContact taskSearch;
	private SearchAll taskSearchAll;
	private Button btCompagny;
	private Button btContact;
	private Button btCustomer;
	private Button btSupplier;
	private boolean previousWasSearch = false;
	private boolean finishLoad = false;
	private boolean noElement = false;
	private boolean loading = false;
	private int fromAddress;
	private int positionEdited;
	private ArrayList<Contact> contactList;

	private int numberContactTotal;

	private static final int MENU_HELP = Menu.FIRST + 0;

	private static OpenErpConnect connection;
	private ProgressDialog pdUnlink;
	private Boolean clikContact = false;
	private Boolean clikCompagny = false;
	private Boolean clikCustomer = false;
	private Boolean clikSupplier = false;
	private int previousSelected = 0;
	Integer[] idsAlphabeticalOrder;

	/***********************************************************************************************
	 * Create the contact list view, with the filter buttons, the search field
	 * and the list of contacts linked to the contact details
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.listcontactv7, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Get listView content and create a ContactAdapter for this listView
		lvContact = (ListView) getActivity().findViewById(R.id.lvContact);
		contactList = new ArrayList<Contact>();
		contactAdapter = new ContactAdapter(getActivity(), contactList);
		lvContact.setAdapter(contactAdapter);

		/**
		 * Four contact filters: company, contact, customer and supplier
		 */
		btCompagny = (Button) getActivity().findViewById(R.id.btCompagny);
		btContact = (Button) getActivity().findViewById(R.id.btContact);
		btCustomer = (Button) getActivity().findViewById(R.id.btCustomer);
		btSupplier = (Button) getActivity().findViewById(R.id.btSupplier);
		checkButton();
		btSearchContact = (Button) getActivity().findViewById(
				R.id.btSearchContact);
		btSearchContact.setEnabled(false);
		etSearchContact = (EditText) getActivity().findViewById(
				R.id.etSearchContact);
		etSearchContact.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		etSearchContact.setOnEditorActionListener(this);
		etSearchContact.setEnabled(false);
		tvLoadContact = (TextView) getActivity()
				.findViewById(R.id.tvLoadContact);
		pbLoadContact = (ProgressBar) getActivity().findViewById(
				R.id.pbLoadContact);
		tvNothing = (TextView) getActivity().findViewById(R.id.tvNothing);

		// No result for research
		tvNothing.setVisibility(View.GONE);
		tvLoadContact.setVisibility(View.GONE);
		pbLoadContact.setVisibility(View.GONE);

		pdUnlink = new ProgressDialog(this.getActivity());
		pdUnlink.setMessage(getString(R.string.pdDelete));

		connection = StartContact.getConnection();

		// noElement is restored by restoreConfig, so a recreated fragment shows the no element
		// screen again without asking the server.
		if (!noElement) {
			// At begin of activity, idsAlphabeticalOrder don't exists because
			// it's initialize to null
			if (idsAlphabeticalOrder == null) {
				loadStartInformations();
			} else {
				// So, no need to get all alphabetical order information
				fillContact();
			}
		} else {
			getActivity().setContentView(R.layout.noelement);
			TextView tvNoElement = (TextView) getActivity().findViewById(
					R.id.tvNoElement);

			tvNoElement.setText(getString(R.string.tvNoElementContact));
		}

		/***********************************************************************
		 * Load the next contacts when the list is scrolled to the end
		 **********************************************************************/
		lvContact.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging runs only once scrolling stops on the last row. The loading flag blocks a
				// second page while one is in flight, and pages are skipped after a name search
				// because the search result is not a slice of the ordered ids.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& loading == false
						&& view.getLastVisiblePosition() == view.getCount() - 1
						&& previousWasSearch == false) {

					// Each scroll to the bottom asks for up to 23 more contacts past the last
					// visible row. For example, last position 23 gives start 24 and end 47.
					int nbElementLoad = 23;

					int nbItem = view.getLastVisiblePosition();
					int nbElementPresent = view.getCount();

					int start = nbItem + 1;
					int end = start + nbElementLoad;

					// Clamp to the number of contacts
					if (end > numberContactTotal) {
						end = numberContactTotal;
						// There is no more task to do
						if (start >= numberContactTotal) {
							finishLoad = true;
						}
						if (finishLoad == false) {
							taskContact = new FillContact(
							ContactListFragmentv7.this);
							// The start position passed is nbItem + 2, which is one past the next
							// unshown position start = nbItem + 1. With 10 rows shown (last
							// position 9), start is 10 and the task reads positions 11 to end.
							taskContact.execute(0, nbItem + 2, end);
						}
						// After the clamped branch, finishLoad is true whether or not a last page
						// was started, so the check below never starts a second task for the same
						// scroll.
						finishLoad = true;

					}

					if (finishLoad == false) {
						taskContact = new FillContact(
						ContactListFragmentv7.this);

						taskContact.execute(0, nbItem + 2, end);
					}

				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});

		btSearchContact.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				searchAction();

			}
		});
		/**
		 * Four contact filters, each click runs the search again
		 */
		btContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// si le bouton contact n'est pas coché
				if (clikContact == false) {
					btContact.setBackgroundResource(R.drawable.contact_p);
					btCompagny.setBackgroundResource(R.drawable.compagny);

					clikContact = true;
					clikCompagny = false;
					clikCustomer = false;
					btCustomer.setBackgroundResource(R.drawable.customer);
					clikSupplier = false;
					btSupplier.setBackgroundResource(R.drawable.supplier);

					searchAll();
				} else {
					btContact.setBackgroundResource(R.drawable.contact);
					clikContact = false;
					searchAll();
				}

			}
		});

		btCompagny.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (clikCompagny == false) {
					btCompagny.setBackgroundResource(R.drawable.compagny_p);
					btContact.setBackgroundResource(R.drawable.contact);
					clikCompagny = true;
					clikContact = false;
					searchAll();

				} else {

					btCompagny.setBackgroundResource(R.drawable.compagny);
					clikCompagny = false;
					searchAll();

				}

			}
		});

		btCustomer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The customer and supplier filters do nothing while the contact filter is on.
				// Choosing contact turns off the other three filters.
				if (clikContact == false) {
					if (clikCustomer == false) {
						btCustomer.setBackgroundResource(R.drawable.customer_p);
						clikCustomer = true;
						searchAll();

					} else {
						btCustomer.setBackgroundResource(R.drawable.customer);
						clikCustomer = false;
						searchAll();
					}
				}
			}
		});

		btSupplier.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (clikContact == false) {
					if (clikSupplier == false) {
						btSupplier.setBackgroundResource(R.drawable.supplier_p);
						clikSupplier = true;
						searchAll();
					} else {
						btSupplier.setBackgroundResource(R.drawable.supplier);
						clikSupplier = false;
						searchAll();
					}
				}
			}
		});

		/**
		 * Display the details of the selected contact. If the details fragment
		 * is in the layout, the details are shown there, otherwise a new
		 * activity is started with the contact id
		 * */
		OnItemClickListener itemListener = new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int index,
					long arg3) {

				ContactDetailsFragmentv7 viewer = (ContactDetailsFragmentv7) getFragmentManager()
						.findFragmentById(R.id.fragmentContactDetailsv7);
				if (viewer != null && viewer.isInLayout()) {

					loadDetails(viewer, index);

				} else {
					positionEdited = index;
					Intent intent = new Intent(view.getContext(),
							ContactDetailsv7.class);
					intent.putExtra("idOERP", contactList.get(index).getIdOERP());
					getActivity().startActivityForResult(intent, Activity.RESULT_FIRST_USER);

				}

			}
		};

		lvContact.setOnItemClickListener(itemListener);

		registerForContextMenu(lvContact);

	}

	private void checkButton() {
		if (clikCompagny) {
			btCompagny.setBackgroundResource(R.drawable.compagny_p);
		} else {
			btCompagny.setBackgroundResource(R.drawable.compagny);
		}
		if (clikContact) {
			btContact.setBackgroundResource(R.drawable.contact_p);
		} else {
			btContact.setBackgroundResource(R.drawable.contact);
		}
		if (clikCustomer) {
			btCustomer.setBackgroundResource(R.drawable.customer_p);
		} else {
			btCustomer.setBackgroundResource(R.drawable.customer);
		}
		if (clikSupplier) {
			btSupplier.setBackgroundResource(R.drawable.supplier_p);
		} else {
			btSupplier.setBackgroundResource(R.drawable.supplier);
		}
	}

	/**
	 * Return whether all contacts have been loaded
	 */
	public boolean onSearchRequested() {
		return finishLoad;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the running tasks
		if (taskContact != null) {
			taskContact.cancel(true);
		}
		if (taskSearch != null) {
			taskSearch.cancel(true);
		}
	}

	/***********************************************************************************************
	 * Set the current contact id
	 * 
	 * @param idContact
	 *            The current contact id
	 **********************************************************************************************/
	public void setIdContact(int idContact) {
		this.idContact = idContact;
	}

	/***********************************************************************************************
	 * Mark the selected row with its arrow, hide the arrow of the previously
	 * selected row, then show the contact details in the given fragment
	 * 
	 * @param viewer
	 *            The contact details fragment
	 * @param index
	 *            The position of the selected contact
	 **********************************************************************************************/
	public void loadDetails(ContactDetailsFragmentv7 viewer, int index) {
		// The first statement clears the arrow on the previously selected row. When that row is
		// scrolled off screen, getChildAt returns null and the NullPointerException path sets only
		// the new arrow.
		try {
			((ImageView) lvContact.getChildAt(
					previousSelected
							- lvContact.getFirstVisiblePosition())
					.findViewById(R.id.ivArrow)).setVisibility(View.GONE);
			((ImageView) lvContact.getChildAt(
					index - lvContact.getFirstVisiblePosition()).findViewById(
					R.id.ivArrow)).setVisibility(View.VISIBLE);

			previousSelected = index;
		} catch (NullPointerException e) {
			View v = lvContact.getChildAt(index
					- lvContact.getFirstVisiblePosition());
			if (v != null) {
				ImageView ivArrowLeft = (ImageView) v
						.findViewById(R.id.ivArrow);
				ivArrowLeft.setVisibility(View.VISIBLE);
				previousSelected = index;
			}
		}
		// This runs even when the row view is off screen, so the details always follow the index.
		// The index must be a valid position in contactList.
		viewer.setExtras(contactList.get(index).getIdOERP());
		viewer.onResult();
	}

	/***********************************************************************************************
	 * Return the current contact selected on screen
	 * 
	 * @return idContact The current id contact
	 **********************************************************************************************/
	public int getIdContact() {
		return idContact;
	}

	/***********************************************************************************************
	 * Set the current job id
	 * 
	 * @param idJob
	 *            The current job id
	 **********************************************************************************************/
	public void setIdJob(int idJob) {
		this.idJob = idJob;
	}

	/***********************************************************************************************
	 * Return the current job selected on screen
	 * 
	 * @return idJob The current id job
	 **********************************************************************************************/
	public int getIdJob() {
		return idJob;
	}

	/**
	 * Remove the edited contact from the list and its id from the ordered ids
	 */
	public void deleteOne(int id) {

		// positionEdited must be the row of the contact being deleted, because the row is removed
		// by position while the ordered id is removed by value.
		contactList.remove(positionEdited);
		List<Integer> newsIds = new ArrayList<Integer>();
		int i = 0;
		for (i = 0; i < idsAlphabeticalOrder.length; i++) {
			// Integer values are compared with !=, which compares references. Each matching id
			// also decrements the total so paging stays within the new array.
			if (idsAlphabeticalOrder[i] != id) {
				newsIds.add(idsAlphabeticalOrder[i]);
			} else {
				--numberContactTotal;
			}

		}

		idsAlphabeticalOrder = new Integer[newsIds.size()];

		for (i = 0; i < newsIds.size(); i++) {
			idsAlphabeticalOrder[i] = newsIds.get(i);
		}

	}

	/***********************************************************************************************
	 * Restore the configuration kept across configuration changes. Does
	 * nothing when null
	 * 
	 * @param saveConfig
	 *            Configuration wanted to restore
	 **********************************************************************************************/
	@SuppressWarnings("unchecked")
	public void restoreConfig(List<Object> saveConfig) {
		if (saveConfig != null) {
			// The list order must match getSaveConfig: task, noElement, ids, total, then the
			// company, contact, customer and supplier flags.
			taskContact = (FillContact) saveConfig.get(0);
			noElement = (Boolean) saveConfig.get(1);
			idsAlphabeticalOrder = (Integer[]) saveConfig.get(2);
			numberContactTotal = (Integer) saveConfig.get(3);
			clikCompagny = (Boolean) saveConfig.get(4);
			clikContact = (Boolean) saveConfig.get(5);
			clikCustomer = (Boolean) saveConfig.get(6);
			clikSupplier = (Boolean) saveConfig.get(7);

		}
	}

	/***********************************************************************************************
	 * Return the contact currently displayed in the dedicated list view
	 * 
	 * @return A list of Contact
	 **********************************************************************************************/
	public List<Contact> getContactList() {
		return contactList;

	}

	/***********************************************************************************************
	 * Set the position selected
	 * 
	 * @param positionEdited
	 *            contact position
	 **********************************************************************************************/
	public void setPositionEdited(int positionEdited) {
		this.positionEdited = positionEdited;
	}

	/***********************************************************************************************
	 * Detach the loading task and return the configuration to keep across
	 * configuration changes
	 * 
	 * @return An ArrayList of Object
	 **********************************************************************************************/
	public List<Object> getSaveConfig() {
		if (taskContact != null) {
			taskContact.detach();
		}
		List<Object> saveConfig = new ArrayList<Object>();

		// The indexes here are read back by restoreConfig in the same order.
		saveConfig.add(taskContact);
		saveConfig.add(noElement);
		saveConfig.add(idsAlphabeticalOrder);
		saveConfig.add(numberContactTotal);

		saveConfig.add(clikCompagny);
		saveConfig.add(clikContact);
		saveConfig.add(clikCustomer);
		saveConfig.add(clikSupplier);

		return saveConfig;
	}

	/**
	 * Set the from address value
	 * 
	 * @param fromAddress
	 *            Wanted value
	 * */
	public void setData(int fromAddress) {
		this.fromAddress = fromAddress;
	}

	/**
	 * Update the edited contact in the list with the name and number sent back
	 * by the details screen, then refresh the details if they are displayed
	 * 
	 * @param extras
	 *            Information sent from the contact details
	 * */
	public void editResult(Bundle extras) {
		contactList.get(positionEdited).setNom(extras.getString("name"));

		// An empty number is replaced by the no phone text so the row never shows an empty number.
		if (extras.getString("number").length() > 0) {
			contactList.get(positionEdited).setPhoneNumber(
					extras.getString("number"));
		} else {
			contactList.get(positionEdited).setPhoneNumber(
					getString(R.string.noPhone));
		}

		contactAdapter.notifyDataSetChanged();
		ContactDetailsFragmentv7 viewer = (ContactDetailsFragmentv7) getFragmentManager()
				.findFragmentById(R.id.fragmentContactDetailsv7);
		if (viewer != null && viewer.isInLayout()) {

			loadDetails(viewer, positionEdited);

		}

	}

	/***********************************************************************************************
	 * Delete the edited contact
	 * 
	 **********************************************************************************************/
	public void deleteResult() {

		setIdContact(contactList.get(positionEdited).getIdOERP());
		deleteContact(positionEdited);
	}



	/***********************************************************************************************
	 * Show the progress dialog and delete the current contact on the server in
	 * a background thread, then notify the handler
	 **********************************************************************************************/
	public void deleteContact(int position) {

		pdUnlink.show();
		new Thread() {
			public void run() {
				Boolean delete = connection.unlink("res.partner",
						new Integer[] { getIdContact() });
				// The handler removes the contact from contactList on the main thread, message 0
				// for success and 1 for failure.
				handler.sendEmptyMessage(delete ? 0 : 1);
			}

		}.start();

	}

	
	/***********************************************************************************************
	 * Refresh the list after a deletion, or show an error message when the
	 * contact could not be deleted
	 **********************************************************************************************/
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				deleteOne(getIdContact());
				contactAdapter.notifyDataSetChanged();

				// The no element screen is shown only when the full list became empty. An empty
				// search result keeps the list layout.
				if (contactList.size() == 0 && previousWasSearch == false) {
					getActivity().setContentView(R.layout.noelement);
					TextView tvNoElement = (TextView) getActivity()
							.findViewById(R.id.tvNoElement);

				tvNoElement.setText(getString(R.string.tvNoElementContact));
				}

				pdUnlink.dismiss();
				ContactDetailsFragmentv7 viewer = (ContactDetailsFragmentv7) getFragmentManager()
						.findFragmentById(R.id.fragmentContactDetailsv7);
				// After a deletion the details pane moves to the first contact, when there is one.
				if (viewer != null && viewer.isInLayout()
						&& contactList.size() > 0) {
					loadDetails(viewer, 0);
				}

			} else {
				pdUnlink.dismiss();
				Toast.makeText(
						getActivity(),
						getActivity().getString(
								R.string.impossibleDeleteContact),
						Toast.LENGTH_LONG).show();
			}

		}

	};
	

	/***********************************************************************************************
	 * Search the contacts whose name matches the search text, trimmed
	 **********************************************************************************************/
	public void searchAction() {
		if (etSearchContact.getText().length() > 0) {
			finishLoad = false;
			taskSearch = new SearchContact();

			// The text is trimmed before the name search. An empty field starts no search.
			taskSearch.execute(new String[] { etSearchContact.getText()
					.toString().trim() });
			etSearchContact.clearFocus();

		}
	}

	public void searchAll() {
		finishLoad = false;

		taskSearchAll = new SearchAll();
		taskSearchAll.execute();
	}

	/**
	 * Keyboard action on the search field
	 * 
	 * @param v
	 *            TextView through button is clicked
	 * @param actionId
	 *            Identifier of button push
	 * @param event
	 *            Activity send
	 * 
	 * @return boolean True when the action is the search action
	 * */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH)
		{
			searchAction();
			return true;
		}
		return false;
	}

	/**
	 * Search the partners matching the selected filters and display the first
	 * ones
	 * **/
	class SearchAll extends AsyncTask<String, Void, Object> {

		@Override
		protected void onPostExecute(Object result) {
			tvLoadContact.setVisibility(View.GONE);
			pbLoadContact.setVisibility(View.GONE);

			if (result == null) {
				tvNothing.setVisibility(View.VISIBLE);
			} else {
				lvContact.setVisibility(View.VISIBLE);
				fillOnResult(result);
			}
			previousWasSearch = false;

			contactAdapter.notifyDataSetChanged();

		}

		/**
		 * Search the partner ids matching the filters, keep them as the
		 * ordered ids and read the first ones from the server
		 * 
		 * @return result The partners read, or null when the search failed
		 **********************************************************************************************/
		@Override
		protected Object doInBackground(String... args) {

			List<HashMap<String, Object>> result = null;
			List<Object[]> listIds = new ArrayList<Object[]>();
			/**
			 * One condition per activated filter button
			 * */
			if (clikCompagny) {
				listIds.add(new Object[] { "is_company", "=", "True" });
			}
			if (clikContact) {
				listIds.add(new Object[] { "is_company", "=", 0 });
			}
			if (clikCustomer) {
				listIds.add(new Object[] { "customer", "=", "True" });
			}
			if (clikSupplier) {
				listIds.add(new Object[] { "supplier", "=", "True" });
			}
			Object[] tabCond = listIds.toArray();
			/**
			 * Without any filter, all partners are searched
			 * */
			Integer[] idSearch;

			// With no filter selected, the plain search is used. Each selected filter adds one
			// condition to tabCond.
			if (!clikCompagny && !clikContact && !clikCustomer && !clikSupplier) {
				idSearch = connection.search("res.partner");
				// get all contact (customer, supplier...)
			} else {
				idSearch = connection.search("res.partner", false, 0, "name",
						tabCond);
			}
			Log.i("V7", "V7 SEARCH " + idSearch);

			if (idSearch != null) {
				Integer[] idsToLoad = idSearch;

				// Only the first 25 partners are read now, while all matching ids are kept as the
				// ordered ids so that scroll paging can read the rest later.
				if (idSearch.length > 25) {
					idsToLoad = new Integer[25];
					for (int i = 0; i < idsToLoad.length; i++) {
						idsToLoad[i] = idSearch[i];
					}
				}
				// Replacing the ordered ids and the total here makes later paging follow the
				// filtered result instead of the full partner list.
				idsAlphabeticalOrder = idSearch;
				numberContactTotal = idsAlphabeticalOrder.length;
				result = connection.read("res.partner", idsToLoad,
						new String[] { "id", "mobile", "name", "phone",
								"supplier" }, connection.getContextLang());
			}
			return result;
		}

		/**
		 * Clear the list and show the loading indicators
		 * **/
		@Override
		protected void onPreExecute() {
			contactList.clear();
			contactAdapter.clear();
			contactAdapter.notifyDataSetChanged();
			tvLoadContact.setVisibility(View.VISIBLE);
			pbLoadContact.setVisibility(View.VISIBLE);
			tvNothing.setVisibility(View.GONE);
			lvContact.setVisibility(View.GONE); // hide the list while loading
		}

		/**
		 * Add to the list the ids it doesn't contain yet
		 */
		protected ArrayList<Integer> contient(Integer[] tab,
				ArrayList<Integer> liste) {
			for (int i = 0; i < tab.length; i++) {
				if (!liste.contains(tab[i])) {
					liste.add(tab[i]);
				}
			}
			return liste;
		}

		/***********************************************************************************************
		 * Convert Integer ArrayList on Integer Array 
		 * 
		 * @param ListeInt
		 *            List to convert in Array
		 * 
		 * @return IntArray The list converted
		 * ************************************************************************************************/
		protected Integer[] toArray(ArrayList<Integer> ListeInt) {
			Integer[] IntArray = new Integer[ListeInt.size()];
			for (int i = 0; i < ListeInt.size(); i++) {
				IntArray[i] = ListeInt.get(i);
			}

			return IntArray;

		}
	}

	/**
	 * Search the contacts by name directly on the server and display them
	 * **/
	class SearchContact extends AsyncTask<String, Void, Object> {

		@Override
		protected void onPostExecute(Object result) {
			tvLoadContact.setVisibility(View.GONE);
			pbLoadContact.setVisibility(View.GONE);
			if (result == null) {
				tvNothing.setVisibility(View.VISIBLE);
			} else {
				lvContact.setVisibility(View.VISIBLE);
				fillOnResult(result);
			}
			previousWasSearch = true;

			contactAdapter.notifyDataSetChanged();

		}

		/**
		 * Search the partners whose name matches the search text and read them
		 * from the server
		 * 
		 * @return result The partners read
		 **********************************************************************************************/
		@Override
		protected Object doInBackground(String... args) {

			List<HashMap<String, Object>> result = null;

			// etSearch pattern by name with etSearch text

			Integer idSearch[] = connection.search(
					"res.partner",
					false,
					0,
					"name",
					new Object[] { new Object[] { "name", "ilike", args[0] } });

			result = connection.read("res.partner", idSearch, new String[] {
					"id", "mobile", "name", "phone", "mobile" },
					connection.getContextLang());

			return result;
		}

		/**
		 * Clear the list and show the loading indicators
		 * **/
		@Override
		protected void onPreExecute() {
			contactList.clear();
			contactAdapter.clear();
			contactAdapter.notifyDataSetChanged();
			tvLoadContact.setVisibility(View.VISIBLE);
			pbLoadContact.setVisibility(View.VISIBLE);
			tvNothing.setVisibility(View.GONE);
			lvContact.setVisibility(View.GONE); // fait disparaitre la zone de
												// contact en attendant le
												// résultat de la recherche
		}

	}

	/**
	 * Get the ordered partner ids in a background thread, then fill the list,
	 * or show the no element screen when they could not be fetched
	 */
	public void loadStartInformations() {

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					lvContact.setVisibility(View.VISIBLE);
					tvLoadContact.setVisibility(View.GONE);
					pbLoadContact.setVisibility(View.GONE);
					fillContact();

					if (previousWasSearch == true
							&& lvContact.getLastVisiblePosition() == -1) {
						// After a search, a list with no visible row (position -1) hides the
						// nothing found text, since the list is being refilled.
						tvNothing.setVisibility(View.GONE);
					}
					break;
				case 1:
					getActivity().setContentView(R.layout.noelement);
					TextView tvNoElement = (TextView) getActivity()
							.findViewById(R.id.tvNoElement);

					tvNoElement.setText(getString(R.string.tvNoElementContact));

					// Case 1 falls through to default, which only breaks.
					noElement = true;
				default:
					break;
				}
			}
		};
		lvContact.setVisibility(View.GONE);
		tvLoadContact.setVisibility(View.VISIBLE);
		pbLoadContact.setVisibility(View.VISIBLE);

		new Thread() {
			public void run() {
				try {
					// A null id array from the server makes getAlphabeticalOrder throw on .length.
					// That exception is turned into message 1, which shows the no element screen.
					getAlphabeticalOrder();
					handler.sendEmptyMessage(0);
				} catch (NullPointerException e) {
					handler.sendEmptyMessage(1);
				}
			}
		}.start();

	}

	/***********************************************************************************************
	 * Enable the search, then either reattach the retained task or start a new
	 * FillContact loading the first contacts
	 * *******************************************************************************************/
	public void fillContact() {
		btSearchContact.setEnabled(true);
		etSearchContact.setEnabled(true);

		// A task that is not null here is one kept across a configuration change by getSaveConfig
		// and restoreConfig. It is attached again instead of being run a second time, which would
		// reload from the server.
		if (taskContact != null) {
			taskContact.attach(this);
			if ((previousWasSearch == true) && lvContact.getCount() == 0) {
				tvNothing.setVisibility(View.VISIBLE);
			}

			if (lvContact.getCount() == 0) {
				// Result null on research mode resultNull right
				tvNothing.setVisibility(View.VISIBLE);
			}
			ContactDetailsFragmentv7 viewer = (ContactDetailsFragmentv7) getFragmentManager()
					.findFragmentById(R.id.fragmentContactDetailsv7);
			// contact already set
			if (lvContact.getCount() > 0 && viewer != null
					&& viewer.isInLayout()) {
				loadDetails(viewer, 0);
			}
		} else {

			taskContact = new FillContact(this);
			// The first page reads positions 1 to 24, or all contacts when there are fewer than
			// 24. With 0 contacts the end is 0, giving an empty slice of length 0.
			if (numberContactTotal >= 24) {
				taskContact.execute(1, 1, 24);
			} else {
				taskContact.execute(1, 1, numberContactTotal);
			}
		}

	}

	/***********************************************************************************************
	 * Get from the server all partner ids ordered by name
	 **********************************************************************************************/
	public void getAlphabeticalOrder() throws NullPointerException {
		Integer[] idSearch = connection.search("res.partner", false, 0, "name",
				new Object[] {});
		idsAlphabeticalOrder = idSearch;

		numberContactTotal = idsAlphabeticalOrder.length;
	}

	/**
	 * Add the partners sent by the server to the contact list
	 * 
	 * @param result
	 *            Object to send by server
	 * */
	@SuppressWarnings("unchecked")
	public void fillOnResult(Object result) {
		// convert the result into a list of partners
		List<HashMap<String, Object>> liste = (List<HashMap<String, Object>>) result;

		for (HashMap<String, Object> contact : liste) {

			// A name that is a Boolean stands for an empty field in the server reply. Such
			// partners are skipped.
			if (!(contact.get("name") instanceof Boolean)) {

				String nom = (String) contact.get("name");

				String prenom = "";

				String telephone;
				// A phone that is a Boolean is shown with the no phone text.
				if (contact.get("phone") instanceof Boolean) {
					telephone = getActivity().getString(R.string.noPhone);
				} else {
					telephone = contact.get("phone").toString();
				}
				Integer idOERP = (Integer) contact.get("id");
				Contact contactdatabase = new Contact(idOERP, prenom, nom,
						telephone);
				contactList.add(contactdatabase);
			}
		}
	}

	/***********************************************************************************************
	 * Load from the server the contacts between two positions of the ordered
	 * ids and add them to the list. The task can be detached from the fragment
	 * and attached again after a configuration change
	 **********************************************************************************************/
	static class FillContact extends AsyncTask<Integer, Void, Object[]> {

		ContactListFragmentv7 activity = null;
		ArrayList<Contact> liste = null;
		Boolean previousSearch = false;
		String searchText = "";
		int currentPosition = 0;
		boolean firstLoad = false;
		Object[] result;// kept when the task ends while detached

		FillContact(ContactListFragmentv7 act) {
			this.activity = act;
		}

		/**
		 * attach puts back the search state and the list kept by detach. An empty list outside a
		 * search is reloaded by a new task, because an AsyncTask can only be executed once; a page
		 * that ended while detached is then shown.
		 */
		void attach(ContactListFragmentv7 act) {
			this.activity = act;
			activity.previousWasSearch = previousSearch;
			activity.etSearchContact.setText(searchText);

			if (liste != null) {
				if (liste.size() <= 0 && activity.previousWasSearch == false) {
					activity.taskContact = new FillContact(activity);
					if (activity.numberContactTotal >= 24) {
						activity.taskContact.execute(1, 1, 24);
					} else {
						activity.taskContact.execute(1, 1, activity.numberContactTotal);
					}
				} else {
					activity.contactList.addAll(liste);
					activity.contactAdapter.notifyDataSetChanged();
				}
			}

			// Position 0 is the default, so the list is only scrolled when the user had scrolled
			// past the first row.
			if (currentPosition > 0) {
				activity.lvContact.setSelection(currentPosition);
			}
			if (result != null) {
				onPostExecute(result);
			}
		}

		/**
		 * detach drops the reference to the fragment so the retained task does not keep the old
		 * fragment alive. It first copies the list, the scroll position and the search state that
		 * attach puts back.
		 */
		void detach() {
			// a first load cut short leaves nothing to keep, so attach loads it again
			liste = firstLoad && getStatus() != Status.FINISHED ? new ArrayList<Contact>() : activity.contactList;
			currentPosition = activity.lvContact.getFirstVisiblePosition();
			previousSearch = activity.previousWasSearch;
			searchText = activity.etSearchContact.getText().toString();
			activity = null;
		}

		@Override
		protected void onPreExecute() {
			activity.tvLoadContact.setVisibility(View.VISIBLE);
			activity.pbLoadContact.setVisibility(View.VISIBLE);
			activity.loading = true;

		}

		/**
		 * Read the contacts from the start position to the end position (both
		 * 1-based) of the ordered ids. A first parameter of 1 clears the list
		 * first, in onPostExecute
		 * 
		 * @return result List of object out of server
		 * */
		@Override
		protected Object[] doInBackground(Integer... params) {
			// onPostExecute clears the displayed contacts on first load

			if (params[0] == 1) {
				firstLoad = true;
			}

			// The start and end positions are both 1-based and inclusive, so end 24 with start 1
			// reads 24 ids, and idsAlphabeticalOrder[start + i - 1] maps position 1 to index 0.
			// The end position must not exceed idsAlphabeticalOrder.length.
			Integer[] idsToLoad = new Integer[params[2] - params[1] + 1];

			for (int i = 0; i < params[2] - params[1] + 1; i++) {
				// Reading by position in the ordered ids keeps the pages in name order, because
				// each page is a slice of the ids returned sorted by name.
				idsToLoad[i] = activity.idsAlphabeticalOrder[params[1] + i - 1];
			}

			List<HashMap<String, Object>> listeContact;
			listeContact = connection.read("res.partner", idsToLoad,
					new String[] { "id", "name", "mobile", "phone", "mobile" },
					connection.getContextLang());

			return new Object[] { listeContact };
		}

		/**
		 * Add the loaded contacts to the list, hide the loading indicators and
		 * on first load show the first contact in the details fragment
		 * **/
		@Override
		protected void onPostExecute(Object[] ListData) {
			if (activity == null) {
				result = ListData;
				return;
			}
			result = null;
			if (firstLoad) {
				activity.contactList.clear();
			}
			activity.fillOnResult(ListData[0]);
			activity.contactAdapter.notifyDataSetChanged();
			activity.lvContact.setVisibility(View.VISIBLE);
			activity.tvLoadContact.setVisibility(View.GONE);
			activity.pbLoadContact.setVisibility(View.GONE);
			activity.loading = false;
			// A NullPointerException here is swallowed.
			try {
				// firstLoad is set only by a clearing load with a first parameter of 1, so the
				// details pane is refreshed only for the first page and not for later pages.
				if (firstLoad) {
					ContactDetailsFragmentv7 viewer = (ContactDetailsFragmentv7) activity.getFragmentManager()
							.findFragmentById(R.id.fragmentContactDetailsv7);
					// set the first contact in detail on horizontal mode
					if (viewer != null && viewer.isInLayout() && activity.contactList.size() > 0) {
						viewer.setExtras(activity.contactList.get(0).getIdOERP());
						viewer.onResult();
					}
					firstLoad = false;
				}
			} catch (NullPointerException e) {
			}

		}
	}

}
