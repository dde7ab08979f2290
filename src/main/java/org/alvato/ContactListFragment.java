package org.alvato;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

/**
 * Implements the editor action listener so the keyboard's search key on the search field runs the
 * same search as the button.
 */
public class ContactListFragment extends Fragment implements OnEditorActionListener {

	private ListView lvContact;
	private Button btSearchContact;
	private EditText etSearchContact;
	private ArrayList<Contact> contactList;
	private ContactAdapter contactAdapter;
	private FillContact taskContact;
	private SearchContact taskSearch;
	/**
	 * Count of ids in idsAlphabeticalOrder; it caps the page ranges, and deleteOne lowers it for
	 * each removed id.
	 */
	private int numberContactTotal;
	/**
	 * True once a search has filled the list; while set, scrolling loads no more pages, and
	 * emptying the search field reloads the first page.
	 */
	private boolean previousWasSearch = false;
	/**
	 * Set once the last page has been requested, so further scrolls to the end start no task;
	 * searchAction resets it.
	 */
	private boolean finishLoad = false;
	private TextView tvLoadContact, tvNothing;
	private ProgressBar pbLoadContact;
	private ProgressDialog pdUnlink;
	/**
	 * Set when the initial id fetch fails and carried through getSaveConfig, so a recreated
	 * fragment shows the no-element layout instead of loading.
	 */
	private boolean noElement = false;
	/**
	 * Record id passed to unlink for addresses and contacts; jobs use idJob instead.
	 */
	private int idContact;
	private int idJob;

	/* Type de liste : 0 = adresse, 1 = job, 2 = contact */
	private int fromView;
	/**
	 * Ids of the listed records in server sort order; FillContact maps 1-based list positions onto
	 * it. It stays null until fetched or restored, which onActivityCreated uses to choose between
	 * fetching and reusing.
	 */
	Integer[] idsAlphabeticalOrder;
	/**
	 * Address id that restricts jobs in both the initial fetch and the search when fromView is 1.
	 */
	private int fromAddress;
	/**
	 * True from a FillContact's onPreExecute until its onPostExecute, so an idle scroll during a
	 * load starts no second page.
	 */
	private boolean loading = false;
	/**
	 * Static so the static FillContact can read through it without a fragment reference.
	 */
	private static OpenErpConnect connection;
	/**
	 * List index of the row last opened in a details activity; editResult, deleteResult and
	 * deleteOne all work on this index.
	 */
	private int positionEdited;
	/**
	 * Index of the row whose arrow image is shown in two-pane mode; it is hidden again on the next
	 * selection.
	 */
	private int previousSelected = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without attaching, because the fragment framework adds the returned view to
		// container.
		View view = inflater.inflate(R.layout.listcontact, container, false);
		return view;
	}

	@Override
	  public void onActivityCreated(Bundle savedInstanceState) {
	    // Views are looked up through the activity, so the list layout must already be in the
	    // activity's view tree here. The search button and field stay disabled until fillContact
	    // enables them.
	    super.onActivityCreated(savedInstanceState);
	    /* Chargement de la ListView (contenant les contacts)*/
	    lvContact = (ListView)getActivity().findViewById(R.id.lvContact);
		contactList = new ArrayList<Contact>();
		contactAdapter = new ContactAdapter(this.getActivity(), contactList);
		lvContact.setAdapter(contactAdapter);
		
		/* Chargement du bouton pour la rechercher de contacts*/
		btSearchContact = (Button)getActivity().findViewById(R.id.btSearchContact);
		btSearchContact.setEnabled(false);
		
		/* Chargement du champ pour la rechercher de contacts*/
		etSearchContact = (EditText)getActivity().findViewById(R.id.etSearchContact);
		etSearchContact.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		etSearchContact.setOnEditorActionListener(this);
		etSearchContact.setEnabled(false);
		
		tvLoadContact = (TextView)getActivity().findViewById(R.id.tvLoadContact);
		pbLoadContact = (ProgressBar)getActivity().findViewById(R.id.pbLoadContact);

		tvNothing = (TextView)getActivity().findViewById(R.id.tvNothing);
		tvNothing.setVisibility(View.GONE);

		tvLoadContact.setVisibility(View.GONE);
		pbLoadContact.setVisibility(View.GONE);

		pdUnlink = new ProgressDialog(getActivity());
		pdUnlink.setMessage(getString(R.string.pdDelete));
		
		// The connection comes from StartContact and goes into the static field shared with
		// FillContact.
		connection = StartContact.getConnection();

		// There are three starts: a failed earlier load shows the no-element layout, a missing id
		// array triggers the fetch, and an array handed over by restoreConfig skips the fetch and
		// goes to fillContact, which reattaches any saved task.
		if (!noElement)
		{
			if (idsAlphabeticalOrder == null)
			{
				loadStartInformations();
			}
			else
			{
				fillContact();
			}
		}
		else
		{
			// setContentView replaces the whole activity content, so the list and search views
			// found above are no longer shown.
			getActivity().setContentView(R.layout.noelement);
			TextView tvNoElement = (TextView)getActivity().findViewById(R.id.tvNoElement);
			if (fromView == 2)
				tvNoElement.setText(getString(R.string.tvNoContact));
			else
				tvNoElement.setText(getString(R.string.tvNoElementContact));
		}
		
		/* Chargement des informations si l'utilisateur descends *
		 * vers le bas de la page									*/

		lvContact.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Pages load only when the list has stopped, no page is loading, the last row is
				// visible and no search result is shown.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && !loading)
				{
					if (view.getLastVisiblePosition() == view.getCount()-1 && !previousWasSearch)
					{
						// debut is the 0-based index of the next row and debut+1 its 1-based
						// position; fin is the inclusive 1-based end. With 24 rows shown and the
						// last one visible, debut is 24 and fin is 47, so positions 25 to 47 are
						// requested, 23 rows.
						int debut = view.getLastVisiblePosition()+1;
						int fin = view.getLastVisiblePosition()+23;
						fin = fin + 1;
						// Near the end the range is cut to the total. With 30 ids and 24 rows,
						// positions 25 to 30 are loaded here and finishLoad is set, so the check
						// below starts nothing more; with all 30 rows shown, debut is 30 and
						// nothing runs.
						if (fin > numberContactTotal)
						{
							fin = numberContactTotal;
							if (debut >= numberContactTotal)
								finishLoad = true;
							if (!finishLoad)
							{
								taskContact = new FillContact(ContactListFragment.this);
								// Mode 0 appends the rows, since FillContact clears the list only
								// in mode 1.
								taskContact.execute(0, debut+1, fin);
							}
							finishLoad = true;
						}
						if (!finishLoad)
						{
							taskContact = new FillContact(ContactListFragment.this);
							taskContact.execute(0, debut+1, fin);
						}
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		btSearchContact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchAction();
			}
		});

		etSearchContact.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only emptying the field after a search acts: it leaves search mode and reloads
				// the first page in mode 1, which clears the search rows when the new ones arrive.
				if (s.length() == 0 && previousWasSearch)
				{
					previousWasSearch = false;

					tvNothing.setVisibility(View.GONE);
					lvContact.setVisibility(View.VISIBLE);					

					taskContact = new FillContact(ContactListFragment.this);
					// 24 is the first page; with fewer ids all of them are loaded, e.g. 10 ids
					// give positions 1 to 10.
					if (numberContactTotal >= 24)
						taskContact.execute(1, 1, 24);
					else
						taskContact.execute(1, 1, numberContactTotal);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		/* Bouton OnClickListener lors de la selection d'un clients */
		lvContact.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {

				// A details fragment in the layout means the two-pane screen, where the row is
				// shown beside the list instead of in a new activity.
				ContactDetailsFragment viewer = (ContactDetailsFragment) getFragmentManager().findFragmentById(R.id.fragmentContactDetails);
				if (viewer != null && viewer.isInLayout()) {
					loadDetails(viewer, position);
				}
				else
				{
					// Stored before the activity starts so the result handlers know which row to
					// edit or remove.
					positionEdited = position;
					if (fromView == 0) // Adresse
					{
						Intent intent = new Intent(v.getContext(), ContactDetails.class);
						intent.putExtra("idOERP", contactList.get(position).getIdOERP());
						intent.putExtra("fromView", 0);
						// startActivityForResult is called on the activity with request code 1, so
						// the result arrives at the activity rather than at this fragment.
						getActivity().startActivityForResult(intent, 1);
					}
					else if (fromView == 1) //Job
					{
						Intent intent = new Intent(v.getContext(), ContactDetails.class);
						intent.putExtra("idOERP", contactList.get(position).getIdOERP());
						intent.putExtra("fromView", 1);
						// Jobs also pass the job id, because the record id of a job row is its
						// contact's id.
						intent.putExtra("idJob", contactList.get(position).getIdJob());
						getActivity().startActivityForResult(intent, 1);
					}
					else // Contact
					{
						Intent intent = new Intent(v.getContext(), ContactDetails.class);
						intent.putExtra("idOERP", contactList.get(position).getIdOERP());
						intent.putExtra("fromView", 2);
						getActivity().startActivityForResult(intent, 1);
					}
				}
			}
		});

		registerForContextMenu(lvContact);
	}

	@Override
	public void onDestroy()
	{
		// Cancelled tasks do not get onPostExecute, so they stop touching this fragment's views
		// once it is destroyed.
		super.onDestroy();

		if (taskContact != null)
			taskContact.cancel(true);

		if (taskSearch != null)
			taskSearch.cancel(true);
	}

	public void setIdContact(int idContact)
	{
		this.idContact = idContact;
	}

	/**
	 * Moves the arrow marker to the selected row and tells the details fragment which record to
	 * show. getChildAt covers only the rows on screen, so indexes are shifted by the first visible
	 * position: with row 10 at the top, row 12 is child 2.
	 */
	public void loadDetails(ContactDetailsFragment viewer, int position)
	{
		/* Remise en place de l'image ivArrow après clic*/
		try {
			ImageView ivArrow = (ImageView) lvContact.getChildAt(previousSelected - lvContact.getFirstVisiblePosition()).findViewById(R.id.ivArrow);
			ivArrow.setVisibility(View.GONE);
			ivArrow = (ImageView) lvContact.getChildAt(position - lvContact.getFirstVisiblePosition()).findViewById(R.id.ivArrow);
			ivArrow.setVisibility(View.VISIBLE);
			previousSelected = position;
		}catch (NullPointerException e)
		{
			// An off-screen previous row has no child view and throws above; here only the new
			// row's arrow is set, and only when that row is on screen.
			View viewSelected = lvContact.getChildAt(position - lvContact.getFirstVisiblePosition());
			if (viewSelected != null)
			{
				ImageView ivArrow = (ImageView) viewSelected.findViewById(R.id.ivArrow);
				ivArrow.setVisibility(View.VISIBLE);
				previousSelected = position;
			}
		}

		// setExtras takes the record id, the job id (0 outside jobs) and the list kind, and
		// onResult makes the fragment load it.
		if (fromView == 0) // Adresse
		{
			viewer.setExtras(contactList.get(position).getIdOERP(), 0, 0);
			viewer.onResult();
		}
		else if (fromView == 1) //Job
		{
			viewer.setExtras(contactList.get(position).getIdOERP(), contactList.get(position).getIdJob(), 1);
			viewer.onResult();
		}
		else // Contact
		{
			viewer.setExtras(contactList.get(position).getIdOERP(), 0, 2);
			viewer.onResult();
		}
	}

	public int getIdContact()
	{
		return this.idContact;
	}

	public void setIdJob(int idJob)
	{
		this.idJob = idJob;
	}

	public int getIdJob()
	{
		return this.idJob;
	}

	/**
	 * Removes the row at positionEdited, not the row carrying id, so positionEdited must still
	 * point to the deleted record. The id array is rebuilt without every entry equal to id,
	 * compared by value after unboxing, and the total drops once per match: ids 5, 9, 12 with id 9
	 * become 5, 12 and the total goes from 3 to 2.
	 */
	public void deleteOne(int id)
	{
		contactList.remove(positionEdited);
		List<Integer> newsIds = new ArrayList<Integer>();
		int i = 0;
		for (i=0;i<idsAlphabeticalOrder.length;i++)
		{
			if (idsAlphabeticalOrder[i] != id)
				newsIds.add(idsAlphabeticalOrder[i]);
			else
				numberContactTotal--;
		}

		idsAlphabeticalOrder = new Integer[newsIds.size()];
		for (i=0;i<newsIds.size();i++)
			idsAlphabeticalOrder[i] = newsIds.get(i);
	}

	/**
	 * Reads the list built by getSaveConfig by index: task, noElement, id array, total. These
	 * fields steer the start in onActivityCreated, so restoring takes effect only when it runs
	 * before that; null leaves the fresh state.
	 */
	public void restoreConfig(List<Object> saveConfig)
	{
		if (saveConfig != null)
		{
			taskContact = (FillContact) saveConfig.get(0);
			noElement = (Boolean) saveConfig.get(1);
			idsAlphabeticalOrder = (Integer[]) saveConfig.get(2);
			numberContactTotal = (Integer) saveConfig.get(3);
		}
	}

	public List<Contact> getContactList()
	{
		return this.contactList;
	}

	public void setPositionEdited(int position)
	{
		this.positionEdited = position;
	}

	/**
	 * detach runs first so the task copies the rows, scroll position and search text and drops its
	 * link to this fragment; the entry order must match restoreConfig.
	 */
	public List<Object> getSaveConfig()
	{
		if (taskContact != null)
			taskContact.detach();
		List<Object> saveConfig = new ArrayList<Object>();
		saveConfig.add(taskContact);
		saveConfig.add(noElement);
		saveConfig.add(idsAlphabeticalOrder);
		saveConfig.add(numberContactTotal);

		return saveConfig;
	}

	/**
	 * fromView chooses the server model for loading, search, details and deletion, and fromAddress
	 * filters jobs; both are read when loading starts, so they must be set before
	 * onActivityCreated.
	 */
	public void setData(int fromView, int fromAddress)
	{
		this.fromView = fromView;
		this.fromAddress = fromAddress;
	}

	/**
	 * Expects "name" and "number" in extras; an empty number is shown as the no-phone text. In
	 * two-pane mode the details are reloaded for the edited row.
	 */
	public void editResult(Bundle extras)
	{
		contactList.get(positionEdited).setNom(extras.getString("name"));
		if (extras.getString("number").length() > 0)
			contactList.get(positionEdited).setPhoneNumber(extras.getString("number"));
		else
			contactList.get(positionEdited).setPhoneNumber(getString(R.string.noPhone));
		contactAdapter.notifyDataSetChanged();

		ContactDetailsFragment viewer = (ContactDetailsFragment) getFragmentManager().findFragmentById(R.id.fragmentContactDetails);
		if (viewer != null && viewer.isInLayout()) {
			loadDetails(viewer, positionEdited);
		}
	}

	/**
	 * Takes the record id of the edited row before deleting; for jobs deleteContact stores the
	 * row's job id in addition.
	 */
	public void deleteResult()
	{
		setIdContact(contactList.get(positionEdited).getIdOERP());
		deleteContact(positionEdited);
	}

	/**
	 * fromView picks the server model to delete from. Deletion runs on a worker thread; the
	 * handler updates the list and the UI on the main thread, message 0 for success and 1 for
	 * failure.
	 */
	public void deleteContact(final int position)
	{
		if (this.fromView == 2)
		{
			pdUnlink.show();
			new Thread() {
				public void run() {
					Boolean delete = connection.unlink("res.partner.contact", new Integer[] {getIdContact()});
					handler.sendEmptyMessage(delete ? 0 : 1);
				}
			}.start();
		}
		else if (this.fromView == 1)
		{
			// The job id is stored first because the worker thread reads it through getIdJob.
			setIdJob(contactList.get(position).getIdJob());
			pdUnlink.show();
			new Thread() {
				public void run() {
					Boolean delete = connection.unlink("res.partner.job", new Integer[] {getIdJob()});
					handler.sendEmptyMessage(delete ? 0 : 1);
				}
			}.start();
		}
		else if (this.fromView == 0)
		{
			pdUnlink.show();
			new Thread() {
				public void run() {
					// A false unlink result shows a toast and keeps the row.
					Boolean delete = connection.unlink("res.partner.address", new Integer[] {getIdContact()});
					if (delete)
					{
						handler.sendEmptyMessage(0);
					}
					else
					{
						handler.sendEmptyMessage(1);
					}
				}
			}.start();
		}
	}

	/**
	 * Built when the fragment is created, so it is bound to that thread's looper and the worker
	 * threads' messages are handled there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0)
			{
				// Removes the id that was unlinked: the job id for jobs, the record id otherwise.
				deleteOne(fromView == 1 ? getIdJob() : getIdContact());
				contactAdapter.notifyDataSetChanged();					
				// A list emptied by deleting, outside a search, switches the activity to the
				// no-element layout.
				if (contactList.size() == 0 && !previousWasSearch)
				{
					getActivity().setContentView(R.layout.noelement);
					TextView tvNoElement = (TextView)getActivity().findViewById(R.id.tvNoElement);
					if (fromView == 2)
						tvNoElement.setText(getString(R.string.tvNoContact));
					else
						tvNoElement.setText(getString(R.string.tvNoElementContact));
				}
				pdUnlink.dismiss();
				// In two-pane mode the details pane moves to the first remaining row.
				ContactDetailsFragment viewer = (ContactDetailsFragment) getFragmentManager().findFragmentById(R.id.fragmentContactDetails);
				if (viewer != null && viewer.isInLayout() && contactList.size() > 0) {
					loadDetails(viewer, 0);
				}
			}
			else
			{
				pdUnlink.dismiss();
				Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.impossibleDeleteContact), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	};

	public void searchAction()
	{
		// Empty text starts nothing; leaving search mode is handled by the text watcher.
		if (etSearchContact.getText().length() > 0)
		{
			// Cleared because the list restarts from the first page after the search, so paging
			// must be allowed again.
			finishLoad = false;
			taskSearch = new SearchContact();
			// The text is trimmed before the search, so the ilike match runs on the words typed.
			taskSearch.execute(etSearchContact.getText().toString().trim());
			etSearchContact.clearFocus();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Returning true consumes the search key; other actions go on to default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH)
		{
			searchAction();
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Queries the server with the search text off the UI thread and replaces the list with the
	 * matches; onPreExecute empties the list first, and onPostExecute sets previousWasSearch
	 * whatever the outcome.
	 */
	class SearchContact extends AsyncTask<String,Void,Object[]>
	{
		@Override
		protected void onPostExecute(Object[] result)
		{
			tvLoadContact.setVisibility(View.GONE);
			pbLoadContact.setVisibility(View.GONE);

			/* Si aucun client ne correspond à la recherche de l'utilisateur	*
			 * un TextView s'affiche											*/
			if (result == null || result[0] == null)
			{
				tvNothing.setVisibility(View.VISIBLE);
			}
			else {
				lvContact.setVisibility(View.VISIBLE);
				/* Traitement des données */
				if (fromView != 1)
					fillOnResult(result[0], null);
				else
					fillOnResult(result[0], result[1]);
			}
			previousWasSearch = true;
			contactAdapter.notifyDataSetChanged();
		}

		@Override
		protected Object[] doInBackground(String...params) {

			Object[] output;

			// Jobs need two reads: job rows with phone and contact_id, then the title of each
			// job's contact in the same order, which fillOnResult pairs by index.
			if (fromView == 1)
			{
				// This contact search only decides whether to go on; its ids are not used further,
				// and a null result ends with no matches.
				Integer[] idsContact = connection.search("res.partner.contact", false, 0, "name",
						new Object[] { new Object[] { "name", "ilike", params[0] }});
				if (idsContact != null)
				{

					// Job search filters jobs by contact_id text and by the current address; no job
					// of a matching contact at this address finds nothing.
					Integer[] idd = connection.search("res.partner.job", false, 0, "contact_id",
							new Object[] { new Object[] { "contact_id", "ilike", params[0] },
							new Object[] { "address_id", "=", fromAddress }});
					// A null job search means no match; onPostExecute then shows the nothing-found
					// text.
					if (idd == null)
						return null;
					Integer[] idTitres = new Integer[idd.length];

					List<HashMap<String,Object>> list = connection.read("res.partner.job", idd,
							new String[] {"phone", "contact_id"}, connection.getContextLang());

					for (int i = 0;i<idd.length;i++)
					{
						// contact_id comes as an id and display name pair; its first element is
						// the contact id.
						Object idContact[] = (Object[]) list.get(i).get("contact_id");
						idTitres[i] = (Integer) idContact[0];
					}

					List<HashMap<String,Object>> listTitres = connection.read("res.partner.contact", idTitres,
							new String[] {"title"}, connection.getContextLang());
					output = new Object[]{list, listTitres};
				}
				else
					output = null;
			}
			else if (fromView == 0) // Adresse
			{
				// Addresses and contacts each need one name search and one read of the listed
				// fields.
				Integer[] ids = connection.search("res.partner.address", false, 0, "name",
						new Object[] { new Object[] { "name", "ilike", params[0] }});
				if (ids != null)
				{
					List<HashMap<String,Object>> list = connection.read("res.partner.address", ids,
							new String[] {"id", "phone", "name", "title"}, connection.getContextLang());
					output = new Object[]{list};
				}
				else
					output = null;
			}
			else // Contact
			{
				Integer[] ids = connection.search("res.partner.contact", false, 0, "name",
						new Object[] { new Object[] { "name", "ilike", params[0] }});
				if (ids != null)
				{
					List<HashMap<String,Object>> list = connection.read("res.partner.contact", ids,
							new String[] {"id", "mobile", "name", "first_name", "title"}, connection.getContextLang());
					output = new Object[]{list};
				}
				else
					output = null;
			}
			return output;
		}

		@Override
		protected void onPreExecute()
		{
			// Both the list and the adapter are emptied before the views switch to the progress
			// state.
			contactList.clear();
			contactAdapter.clear();
			contactAdapter.notifyDataSetChanged();
			tvLoadContact.setVisibility(View.VISIBLE);
			pbLoadContact.setVisibility(View.VISIBLE);
			tvNothing.setVisibility(View.GONE);
			lvContact.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the id array on a worker thread and, through a handler on the UI thread, either
	 * starts filling the list or shows the no-element layout.
	 */
	public void loadStartInformations()
	{
		/* Handler pour appliquer les modifications de l'affichage present 		*
		 * dans une Thread à partir d'autre Thread.								*
		 * 0 = Chargement des contactes disponible									*
		 * 1 = Echec du chargement des contacts									*/
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 0:
					lvContact.setVisibility(View.VISIBLE);
					tvLoadContact.setVisibility(View.GONE);
					pbLoadContact.setVisibility(View.GONE);
					fillContact();

					if (previousWasSearch && lvContact.getLastVisiblePosition() == -1)
					{
						tvNothing.setVisibility(View.GONE);
					}

					break;
				case 1:
					getActivity().setContentView(R.layout.noelement);
					TextView tvNoElement = (TextView)getActivity().findViewById(R.id.tvNoElement);
					if (fromView == 2)
						tvNoElement.setText(getString(R.string.tvNoContact));
					else
						tvNoElement.setText(getString(R.string.tvNoElementContact));
					// Kept so a recreated fragment shows the same layout through getSaveConfig and
					// restoreConfig.
					noElement = true;
					break;
				}
			}
		};

		lvContact.setVisibility(View.GONE);
		tvLoadContact.setVisibility(View.VISIBLE);
		pbLoadContact.setVisibility(View.VISIBLE);

		/* Threading afin de ne pas figer l'UI Thread lors du chargement *
		 * des différents contacts											*/

		new Thread() {
			public void run() {
				try
				{
					// A null search result makes getAlphabeticalOrder throw NullPointerException,
					// which is reported as message 1.
					getAlphabeticalOrder();
					handler.sendEmptyMessage(0);
				}catch (NullPointerException e)
				{
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	/**
	 * Enables the search inputs once ids are known, then either reattaches a task handed over by
	 * restoreConfig, which restores its rows, or starts a first-page load.
	 */
	public void fillContact()
	{
		/* Encore des inputs disponibles après l'ouverture de la page */
		btSearchContact.setEnabled(true);
		etSearchContact.setEnabled(true);

		if (taskContact != null)
		{
			// attach restores search mode, text and rows before the checks below use them.
			taskContact.attach(this);
			if (previousWasSearch)
			{
				if (lvContact.getCount() == 0)
					tvNothing.setVisibility(View.VISIBLE);
			}
			ContactDetailsFragment viewer = (ContactDetailsFragment) getFragmentManager().findFragmentById(R.id.fragmentContactDetails);
			// In two-pane mode the first row is shown in the details pane.
			if (lvContact.getCount() > 0 && viewer != null && viewer.isInLayout())
			{
				loadDetails(viewer, 0);
			}
		}
		else
		{	
			taskContact = new FillContact(ContactListFragment.this);
			if (numberContactTotal >= 24)
			{
				taskContact.execute(1, 1, 24);
			}
			else
				taskContact.execute(1, 1, numberContactTotal);
		}
	}

	/**
	 * Runs on the worker thread and fills idsAlphabeticalOrder and numberContactTotal; a null from
	 * search throws on length, which the caller treats as failure. Jobs are limited to fromAddress
	 * and sorted by contact_id; addresses and contacts use an empty filter and are sorted by name.
	 */
	public void getAlphabeticalOrder() throws NullPointerException
	{
		if (fromView == 1)
		{
			idsAlphabeticalOrder = connection.search("res.partner.job", false, 0, "contact_id",
					new Object[] { new Object[] { "address_id", "=", fromAddress }});
			numberContactTotal = idsAlphabeticalOrder.length;
		}
		else if (fromView == 0)
		{
			idsAlphabeticalOrder = connection.search("res.partner.address", false, 0, "name", new Object[0]);
			numberContactTotal = idsAlphabeticalOrder.length;
		}
		else
		{
			idsAlphabeticalOrder = connection.search("res.partner.contact", false, 0, "name", new Object[0]);
			numberContactTotal = idsAlphabeticalOrder.length;
		}
	}

	/**
	 * Turns server rows into Contact objects and appends them to contactList; it clears nothing,
	 * so callers empty the list first when replacing it. A Boolean field value is treated as
	 * empty, which is why fields are tested with instanceof Boolean before use.
	 */
	public void fillOnResult(Object infos, Object titres)
	{
		List<HashMap<String,Object>> result = (List<HashMap<String, Object>>) infos;
		List<HashMap<String,Object>> titles = (List<HashMap<String, Object>>) titres;

		if (fromView == 1) // Job
		{
			int i = 0;
			for (HashMap<String,Object> item : result)
			{
				// contact_id holds the contact id and a display name.
				Object idsContact[] = (Object[]) item.get("contact_id");
				String telephone;
				if (item.get("phone") instanceof Boolean)
					telephone = getActivity().getString(R.string.noPhone);
				else
					telephone = item.get("phone").toString();

				Contact contact;
				Integer idOERP = (Integer) idsContact[0];
				Integer idJob = (Integer) item.get("id");
				try
				{
					// The display name is split at its first space into title and name, used only
					// when the contact has a title: with a title set, "Mr John Smith" gives title
					// "Mr" and name "John Smith". Without a title the whole name is kept.
					int space = ((String) idsContact[1]).indexOf(" ");
					String titre = ((String) idsContact[1]).substring(0, space);
					boolean verif = false;
					// titles is read at the same index i as the job row.
					if (!(titles.get(i).get("title") instanceof Boolean))
					{
						verif = true;
					}
					String name = ((String) idsContact[1]).substring(space+1, ((String) idsContact[1]).length());
					if (verif)
						contact = new Contact(idOERP, idJob, titre, name, telephone);
					else
						contact = new Contact(idOERP, idJob, "", (String) idsContact[1], telephone);
				}
				catch (IndexOutOfBoundsException e)
				{
					// A name with no space gives index -1, substring throws, and the whole name is
					// used with an empty title.
					contact = new Contact(idOERP, idJob, "", (String) idsContact[1], telephone);
				}
				contactList.add(contact);
				i++;
			}
		}
		else if (fromView == 0) // Adresse
		{
			for (HashMap<String,Object> item : result)
			{
				// Rows without a name are skipped, so fewer rows than ids can be added.
				if (!(item.get("name") instanceof Boolean))
				{
					String title = "";
					if (!(item.get("title") instanceof  Boolean))
					{
						// title is a pair whose second element is the label shown.
						Object titleTab[] = (Object[]) item.get("title");
						title = (String) titleTab[1];
					}
					String telephone;
					if (item.get("phone") instanceof Boolean)
						telephone = getActivity().getString(R.string.noPhone);
					else
						telephone = item.get("phone").toString();

					Contact contact = new Contact((Integer) item.get("id"), title,
							item.get("name").toString(), telephone);
					contactList.add(contact);
				}
			}
		}
		else //Contact
		{
			for (HashMap<String,Object> item : result)
			{
				if (!(item.get("name") instanceof Boolean))
				{
					String nom;
					if (!(item.get("first_name") instanceof  Boolean))
					{
						// The contact's name comes before its first name, e.g. "Smith" and "John"
						// give "Smith John".
						nom = item.get("name") + " " + item.get("first_name");
					}
					else
					{
						nom = (String) item.get("name");
					}
					String title = "";
					if (!(item.get("title") instanceof Boolean))
					{
						try
						{
							Object titleTab[] = (Object[]) item.get("title");
							title = (String) titleTab[1];
						}catch (NullPointerException e)
						{

						}
					}
					String telephone;
					// Contacts show the mobile field, while addresses and jobs show phone.
					if (item.get("mobile") instanceof Boolean)
						telephone = getActivity().getString(R.string.noPhone);
					else
						telephone = item.get("mobile").toString();

					Contact contact = new Contact((Integer) item.get("id"), title,
							nom, telephone);
					contactList.add(contact);
				}
			}
		}
	}

	/**
	 * Loads one range of rows in the background. Parameters are a mode (1 replaces the list, 0
	 * appends), then the first and last 1-based positions in idsAlphabeticalOrder, inclusive. It
	 * is static, with the fragment held in a field, so getSaveConfig can pass it to a new fragment
	 * and detach and attach can move it between them.
	 */
	static class FillContact extends AsyncTask<Integer,Void,Object[]>
	{
		ContactListFragment activity = null;
		/**
		 * These fields hold the state saved by detach until attach puts it on the new fragment.
		 */
		ArrayList<Contact> liste = null;
		Boolean previousSearch = false;
		String searchText = "";
		int currentPosition = 0;
		/**
		 * Set in doInBackground for mode 1; onPostExecute uses it to clear the list and fill the
		 * details pane, and detach uses it to decide whether the rows are kept.
		 */
		boolean firstLoad = false;

		FillContact(ContactListFragment activity)
		{
			this.activity = activity;
		}

		/**
		 * Rebinds a task kept across a configuration change to the new fragment and restores the
		 * search state and contacts saved by detach. An empty saved list outside a search reloads
		 * the first page with a new task.
		 */
		void attach(ContactListFragment activity) {
			this.activity = activity;

			activity.previousWasSearch = previousSearch;
			activity.etSearchContact.setText(searchText);

			// liste stays null until detach runs.
			if (liste != null)
			{
				if (liste.size() <= 0 && !activity.previousWasSearch)
				{
					activity.taskContact = new FillContact(activity);
					if (activity.numberContactTotal >= 24)
					{
						activity.taskContact.execute(1, 1, 24);
					}
					else
						activity.taskContact.execute(1, 1, activity.numberContactTotal);
				}
				else
				{
					// Rows are appended to the new fragment's list, which starts empty in
					// onActivityCreated.
					for (Contact adress : liste)
					{
						activity.contactList.add(adress);
					}
					activity.contactAdapter.notifyDataSetChanged();
				}
			}
			// Restores the scroll position saved by detach.
			if (currentPosition > 0)
			{
				activity.lvContact.setSelection(currentPosition);
			}
		}

		void detach() {
			// a first load cut short leaves nothing to keep, so attach loads it again
			liste = firstLoad && getStatus() != Status.FINISHED ? new ArrayList<Contact>() : activity.contactList;
			// Position, search flag and text are saved for attach; activity is then cleared so the
			// task no longer points at the old fragment.
			currentPosition = activity.lvContact.getFirstVisiblePosition();
			previousSearch = activity.previousWasSearch;
			searchText = activity.etSearchContact.getText().toString();
			activity = null;
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the read; loading blocks further scroll paging until
			// onPostExecute.
			activity.tvLoadContact.setVisibility(View.VISIBLE);
			activity.pbLoadContact.setVisibility(View.VISIBLE);
			activity.loading = true;
		}

		@Override
		protected Object[] doInBackground(Integer...pars)
		{
			if (pars[0] == 1)
			{
				// For mode 1 onPostExecute clears the old rows before it adds the new ones.
				firstLoad = true;
			}
			// The array holds last minus first plus one ids, taken from index first-1 onward: (1,
			// 1, 24) reads indices 0 to 23, (0, 25, 30) reads 24 to 29.
			Integer[] idsToLoad = new Integer[pars[2]-pars[1]+1];
			for (int i=0;i<pars[2]-pars[1]+1;i++)
				idsToLoad[i] = activity.idsAlphabeticalOrder[pars[1]+i-1];
			if (activity.fromView == 1)
			{
				// Job rows also need their contacts' titles, read in the same order as the rows,
				// which fillOnResult pairs by index.
				List<HashMap<String,Object>> listInfosContact = connection.read("res.partner.job", idsToLoad,
						new String[] {"id", "phone", "fax", "email", "contact_id"}, connection.getContextLang());	

				/* Chargement des différents noms de client */
				Integer[] ids = new Integer[listInfosContact.size()];

				int i = 0;
				for (HashMap<String,Object> item : listInfosContact)
				{
					Object idsContact[] = (Object[]) item.get("contact_id");
					ids[i] = (Integer) idsContact[0];
					i++;
				}

				List<HashMap<String,Object>> listTitres = connection.read("res.partner.contact", ids, new String[] {"title"}, connection.getContextLang());
				return new Object[]{listInfosContact, listTitres};
			}
			else if (activity.fromView == 0) // Adresse
			{
				List<HashMap<String,Object>> listeContact = connection.read("res.partner.address", idsToLoad,
						new String[] {"id", "phone", "name", "title"}, connection.getContextLang());
				return new Object[]{listeContact};
			}
			else
			{
				List<HashMap<String,Object>> listeContact = connection.read("res.partner.contact", idsToLoad,
						new String[] {"id", "mobile", "name", "first_name", "title"}, connection.getContextLang());
				return new Object[]{listeContact};
			}

		}

		@Override
		protected void onPostExecute(Object[] result)
		{	
			if (firstLoad)
				activity.contactList.clear();
			if (activity.fromView != 1)
				activity.fillOnResult(result[0], null);
			else
				activity.fillOnResult(result[0], result[1]);
			// After the rows are added the views return to the list state, and clearing loading
			// lets scrolling page again.
			activity.contactAdapter.notifyDataSetChanged();
			activity.lvContact.setVisibility(View.VISIBLE);
			activity.tvLoadContact.setVisibility(View.GONE);
			activity.pbLoadContact.setVisibility(View.GONE);
			activity.loading = false;

			try
			{
				// After the first page, two-pane mode shows row 0 in the details pane with the
				// same arguments loadDetails uses, without moving the arrow.
				if (firstLoad)
				{
					ContactDetailsFragment viewer = (ContactDetailsFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentContactDetails);
					if (viewer != null && viewer.isInLayout())
					{
						if (activity.fromView == 0) // Adresse
						{
							viewer.setExtras(activity.contactList.get(0).getIdOERP(), 0, 0);
							viewer.onResult();
						}
						else if (activity.fromView == 1) //Job
						{
							viewer.setExtras(activity.contactList.get(0).getIdOERP(), activity.contactList.get(0).getIdJob(), 1);
							viewer.onResult();
						}
						else // Contact
						{
							viewer.setExtras(activity.contactList.get(0).getIdOERP(), 0, 2);
							viewer.onResult();
						}
					}
					firstLoad = false;
				}
			}catch (NullPointerException e)
			{}				
		}
	}

}
