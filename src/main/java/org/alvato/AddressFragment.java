/*
 * Lists one partner's addresses, read from the server through the shared connection, in pages of
 * up to 24 rows ordered by zip code. On first start a worker thread fetches every matching id at
 * once into idsAlphabeticalOrder. A FillAddress task then reads one page of fields, and
 * fillOnResult turns the records into Address rows; stopping the scroll on the last row appends
 * the next 23. A zip search replaces the list through SearchAddress, and emptying the search field
 * reloads the first page. Tapping a row opens its contacts, and long-pressing opens its details,
 * whose result edits or deletes that row. getSaveConfig and restoreConfig carry the ids, the count
 * and the running FillAddress task across a configuration change.
 */
package org.alvato;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AddressFragment extends Fragment implements
		OnEditorActionListener {

	private Button btSearchAddress;
	private EditText etSearchAddress;
	private ListView lvAddress;
	private ArrayList<Address> listAddress;
	private AddressAdapter addressAdapter;
	private TextView tvLoadAddress;
	private ProgressBar pbLoadAddress;
	private OpenErpConnect connection;
	/**
	 * Every address id of the partner in the server's zip order; pages are read from it by 1-based
	 * position, and deleteOneAddress rebuilds it without the removed id.
	 */
	private Integer[] idsAlphabeticalOrder;
	/**
	 * Length of idsAlphabeticalOrder, the upper bound when paging; lowered by deleteOneAddress.
	 */
	private int numberAddress;
	private int loadedAddress;// ids read so far; rows without an address are not shown
	/**
	 * Partner whose addresses are listed; setData must be called before loadInformation or
	 * SearchAddress runs its search.
	 */
	private int idPartner;
	private ProgressDialog pdUnlink;
	private TextView tvListAddressTitle;
	private TextView tvNothing;
	/**
	 * Row index of the last tapped or long-pressed item; editResult and editResultDelete act on
	 * this row, so it must still point at the same row when the result arrives.
	 */
	private int positionEdited;
	private FillAddress taskFillAddress;
	/**
	 * True while the list shows search results; it blocks paging, and clearing the search field
	 * then reloads the first page.
	 */
	private boolean previousWasSearch = false;
	private SearchAddress taskSearchAddress;
	/**
	 * Result code from the details screen that asks for the address to be deleted; checked in
	 * onActivityResult.
	 */
	private static final int RESULT_DELETE = 6;
	/**
	 * Set once the last page has been requested, so scrolling stops starting tasks; searchAction
	 * resets it.
	 */
	private boolean finishLoad = false;
	private boolean noElement = false;// true si pas d'adresse
	private boolean loading = false;// true si on charge de nouvelles adresses
									// avec le onScroll
	private boolean fromLandLarge = false;// Permet de savoir si l'utilisateur a
											// changé d'orientation

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listcontact, container, false);
		return view;
	}

	/**
	 * Views are looked up through the activity rather than the fragment's own view. The search
	 * controls stay disabled until fillAddress is about to load the first page.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tvLoadAddress = (TextView) getActivity().findViewById(
				R.id.tvLoadContact);
		tvLoadAddress.setText(R.string.tvLoadAddress);
		tvNothing = (TextView) getActivity().findViewById(R.id.tvNothing);
		tvNothing.setVisibility(View.GONE);
		tvListAddressTitle = (TextView) getActivity().findViewById(
				R.id.tvListContactTitle);
		tvListAddressTitle.setText(getString(R.string.addressTitle));
		btSearchAddress = (Button) getActivity().findViewById(
				R.id.btSearchContact);
		btSearchAddress.setEnabled(false);
		etSearchAddress = (EditText) getActivity().findViewById(
				R.id.etSearchContact);
		// Search matches the zip field, so the keyboard is numeric and its Search key goes to
		// onEditorAction.
		etSearchAddress.setInputType(InputType.TYPE_CLASS_NUMBER);
		etSearchAddress.setHint(getString(R.string.etSearchAddress));
		etSearchAddress.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		etSearchAddress.setOnEditorActionListener(this);
		etSearchAddress.setEnabled(false);
		pbLoadAddress = (ProgressBar) getActivity().findViewById(
				R.id.pbLoadContact);
		lvAddress = (ListView) getActivity().findViewById(R.id.lvContact);

		pdUnlink = new ProgressDialog(getActivity());
		pdUnlink.setMessage(getString(R.string.pdDelete));

		connection = StartContact.getConnection();

		listAddress = new ArrayList<Address>();
		addressAdapter = new AddressAdapter(getActivity(), listAddress);
		lvAddress.setAdapter(addressAdapter);
		pbLoadAddress.setVisibility(View.GONE);
		tvLoadAddress.setVisibility(View.GONE);

		// Loading starts here only when no partner list fragment is in the layout; otherwise this
		// method starts no load.
		PartnerFragment fragmentPartner = (PartnerFragment) getFragmentManager()
				.findFragmentById(R.id.fragmentListPartner);
		if (fragmentPartner == null || !fragmentPartner.isInLayout()) {

			if (!noElement) {
				// idsAlphabeticalOrder is non-null only when restoreConfig supplied it from a
				// previous instance; the ids are then reused instead of searching again.
				if (idsAlphabeticalOrder == null) {
					loadStartInformation();
				} else {
					fillAddress();
				}

			} else {
				// On est sur téléphone et pas d'adresse.
				getActivity().setContentView(R.layout.noelement);
				TextView tvNoElement = (TextView) getActivity().findViewById(R.id.tvNoElement);
				tvNoElement.setText(getString(R.string.tvNoElementAddress));
			}

		}

		lvAddress.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging waits for the scroll to settle and for no page to be loading; loading is
				// true from FillAddress.onPreExecute to its onPostExecute.
				if (scrollState == SCROLL_STATE_IDLE && !loading) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if (!previousWasSearch
								&& etSearchAddress.getText().length() == 0) {

							int last = loadedAddress - 1;
							int total = view.getCount();
							// Paging runs only when the user stops scrolling at the very last row
							// and no search is shown; the next page starts after the ids read so
							// far (1-based) and ends 23 ids further, e.g. 24 read loads positions
							// 25..47.
							if (last + 2 > total) {
								// On charge les 23 prochaines adresses
								int to = last + 1 + 23;
								// The final page is clipped to numberAddress: with 30 ids and 24
								// read, to = 47 becomes 30, positions 25..30 are requested once,
								// and finishLoad then stops further requests.
								if (to > numberAddress) {
									to = numberAddress;

									// When every id has already been read, the last page is not
									// requested again.
									if (loadedAddress == numberAddress) {
										finishLoad = true;
									}

									if (!finishLoad) {
										taskFillAddress = new FillAddress(
												AddressFragment.this);
										// 0 = ajouter à la liste existante
										taskFillAddress
												.execute(
														Integer.valueOf(0),
														Integer.valueOf(last + 2),
														Integer.valueOf(to));
									}
									finishLoad = true;
								}
								// Pages that lie wholly inside the id range are requested here.
								if (!finishLoad) {

									taskFillAddress = new FillAddress(
											AddressFragment.this);
									// 0 = ajouter à la liste existante
									taskFillAddress.execute(Integer.valueOf(0),
											Integer.valueOf(last + 2),
											Integer.valueOf(to));
								}

							}
						}
					}

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});

		etSearchAddress.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Emptying the field after a search brings back the normal list by reloading the
				// first page, up to 24 ids, with the clear flag 1.
				if (s.length() == 0 && previousWasSearch) {
					previousWasSearch = false;
					tvNothing.setVisibility(View.GONE);
					lvAddress.setVisibility(View.VISIBLE);
					taskFillAddress = new FillAddress(AddressFragment.this);
					if (idsAlphabeticalOrder.length >= 24) {
						taskFillAddress.execute(Integer.valueOf(1),
								Integer.valueOf(1), Integer.valueOf(24));
					} else {
						taskFillAddress.execute(Integer.valueOf(1),
								Integer.valueOf(1),
								Integer.valueOf(idsAlphabeticalOrder.length));
					}
				}

			}
		});

		btSearchAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchAction();
			}
		});

		lvAddress.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				positionEdited = position;
				// The id is read from the tvIdAddress field of a row view newly built by the
				// adapter, not from listAddress.
				String idReceive = ((TextView) lvAddress
						.getAdapter()
						.getView(position, null, null)
						.findViewById(org.alvato.R.id.tvIdAddress)).getText()
						.toString();
				Intent intentContact = new Intent(getActivity(),
						ContactList.class);
				// The row text must be a decimal integer, or parseInt throws.
				int idSend = Integer.parseInt(idReceive);
				intentContact.putExtra("fromView", 1);
				intentContact.putExtra("idAddress", idSend);
				getActivity().startActivity(intentContact);

			}
		});

		lvAddress.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				String idReceive = ((TextView) lvAddress
						.getAdapter()
						.getView(position, null, null)
						.findViewById(org.alvato.R.id.tvIdAddress)).getText()
						.toString();
				positionEdited = position;
				int idAddress = Integer.parseInt(idReceive);
				Intent intent = new Intent(getActivity(), ContactDetails.class);
				intent.putExtra("idOERP", idAddress);
				intent.putExtra("fromView", 3);
				// Request code 1 routes the answer to onActivityResult.
				startActivityForResult(intent, 1);
				return true;
			}

		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Modif ou suppression d'adresse
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				// editResult reads the edited fields from these extras.
				Bundle extras = data.getExtras();
				editResult(extras);
			} else if (resultCode == RESULT_DELETE) {
				editResultDelete();
			}
		}
	}

	/**
	 * Deletes the address at positionEdited on the server from a worker thread and removes its id
	 * from idsAlphabeticalOrder there. The field handler then updates the list on the UI thread:
	 * message 0 after a successful unlink, 1 when the server refused.
	 */
	public void editResultDelete() {
		pdUnlink.show();
		new Thread() {
			@Override
			public void run() {
				// unlink takes an id array, here holding the single address id.
				Boolean delete = connection.unlink("res.partner.address",
						new Integer[] { listAddress.get(positionEdited).getIdAddress() });
				if (delete) {
					deleteOneAddress(listAddress.get(positionEdited)
							.getIdAddress());
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	/**
	 * Copies the edited fields into the row at positionEdited, then re-sorts with Address's
	 * natural ordering before redrawing. If the extras or the address2 extra are missing, the
	 * NullPointerException is caught before any field changes.
	 */
	public void editResult(Bundle extras) {
		try {

			// On vient de la modification d'adresse
			if (!extras.getString("address2").equals("")) {
				listAddress.get(positionEdited).setAddress(
						extras.getString("address")
								+ "\n"
								+ extras.getString("address2")
								);
			} else {
				listAddress.get(positionEdited).setAddress(extras.getString("address"));
			}
			
			listAddress.get(positionEdited).setPhone(extras.getString("phone"));
			// The combined zipCity value is stored as the zip code, and the city is emptied.
			listAddress.get(positionEdited).setZipCode(
					extras.getString("zipCity"));
			listAddress.get(positionEdited).setVille("");
			Collections.sort(listAddress);
			addressAdapter.notifyDataSetChanged();

		} catch (NullPointerException e) {
			// Rien à faire
		}

	}

	public void setData(int idPartner) {
		this.idPartner = idPartner;
	}

	/**
	 * Reads the list built by getSaveConfig in the same order: task, noElement, ids, count. It
	 * must run before onActivityCreated for the ids to be reused there.
	 */
	@SuppressWarnings("unchecked")
	public void restoreConfig(ArrayList<Object> saveConfig) {
		if (saveConfig != null) {
			taskFillAddress = (FillAddress) saveConfig.get(0);
			noElement = (Boolean) saveConfig.get(1);
			idsAlphabeticalOrder = (Integer[]) saveConfig.get(2);
			numberAddress = (Integer) saveConfig.get(3);
		}

	}

	/**
	 * Each id equal to id is dropped and lowers numberAddress and loadedAddress, so paging goes on
	 * from the right position; for example ids {4,9,7} with loadedAddress 3 and id 9 give {4,7},
	 * numberAddress 2 and loadedAddress 2.
	 */
	public void deleteOneAddress(int id) {
		List<Integer> newsIds = new ArrayList<Integer>();
		for (int i = 0; i < idsAlphabeticalOrder.length; i++) {
			if (idsAlphabeticalOrder[i] != id) {
				newsIds.add(idsAlphabeticalOrder[i]);
			} else {
				numberAddress--;
				loadedAddress--;
			}
		}
		idsAlphabeticalOrder = new Integer[newsIds.size()];
		for (int i = 0; i < newsIds.size(); i++) {
			idsAlphabeticalOrder[i] = newsIds.get(i);
		}
	}

	/**
	 * An empty field does nothing; otherwise spaces are removed before the zip search.
	 */
	public void searchAction() {
		if (etSearchAddress.getText().length() > 0) {
			finishLoad = false;
			taskSearchAddress = new SearchAddress();
			taskSearchAddress.execute(etSearchAddress.getText().toString()
					.replace(" ", ""));
			etSearchAddress.clearFocus();
		}
	}

	/**
	 * When true, fillAddress starts a fresh first page instead of reattaching the saved task.
	 */
	public void setLandLarge(boolean from) {
		fromLandLarge = from;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			searchAction();
			handled = true;
		}
		return handled;
	}

	/**
	 * This handler binds to the looper of the calling thread, the UI thread from
	 * onActivityCreated. Message 0 goes on to fillAddress; message 1 comes from a
	 * NullPointerException in loadInformation and is handled as having no address.
	 */
	public void loadStartInformation() {
		// Handler qui permet d'avoir du feedback
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Sans erreur
				case 0:
					lvAddress.setVisibility(View.VISIBLE);
					tvLoadAddress.setVisibility(View.GONE);
					pbLoadAddress.setVisibility(View.GONE);
					tvNothing.setVisibility(View.GONE);
					fillAddress();
					break;
				// Pas de réponse serveur.
				case 1:
					// With a partner list fragment present, the empty state is shown in place;
					// otherwise the whole screen switches to the noelement layout.
					PartnerFragment fragment = (PartnerFragment) getFragmentManager()
							.findFragmentById(R.id.fragmentListPartner);
					if (fragment != null) {
						displayNoAddress();
						lvAddress.setVisibility(View.GONE);
						tvNothing.setVisibility(View.VISIBLE);
						tvLoadAddress.setVisibility(View.GONE);
						btSearchAddress.setEnabled(false);
						etSearchAddress.setEnabled(false);
					} else {
						getActivity().setContentView(R.layout.noelement);
					}
					noElement = true;

					break;
				}
			}
		};

		// On rend les bons éléments visibles
		lvAddress.setVisibility(View.GONE);
		tvLoadAddress.setVisibility(View.VISIBLE);
		pbLoadAddress.setVisibility(View.VISIBLE);

		// Le nouveau thread
		new Thread() {
			@Override
			public void run() {
				try {
					// On execute la méthode qui fait le gros du travail
					loadInformation();
					handler.sendEmptyMessage(0);

				} catch (NullPointerException e) {
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	/**
	 * Starts the first page with clearing, or reattaches a task kept from before a configuration
	 * change; with 10 ids the first page covers positions 1..10, with 40 it covers 1..24.
	 */
	public void fillAddress() {
		btSearchAddress.setEnabled(true);
		etSearchAddress.setEnabled(true);
		if (taskFillAddress == null || fromLandLarge) {
			taskFillAddress = new FillAddress(this);
			// 1 = vider la liste avant de la remplir
			if (idsAlphabeticalOrder.length >= 24) {
				taskFillAddress.execute(Integer.valueOf(1), Integer.valueOf(1),
						Integer.valueOf(24));
			} else {
				taskFillAddress.execute(Integer.valueOf(1), Integer.valueOf(1),
						Integer.valueOf(idsAlphabeticalOrder.length));
			}
		} else {
			taskFillAddress.attach(this);
			// A reattached search that found nothing shows the empty-state text again.
			if (previousWasSearch && ((lvAddress.getCount() == 0))) {
				tvNothing.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Blocking network call, run off the UI thread. A null search result makes ids.length throw
	 * the NullPointerException that loadStartInformation catches.
	 */
	public void loadInformation() throws NullPointerException {

		@SuppressWarnings("unchecked")

		// On récupère d'un seul coup l'ensemble des id triés par code postal
		Integer[] ids = (Integer[]) connection
				.search("res.partner.address", false, Integer.valueOf(0),
						"zip", new Object[] { new Object[] { "partner_id", "=",
								Integer.valueOf(idPartner) } });
		// On utilisera les ids si besoin dans "fillAddress"

		idsAlphabeticalOrder = ids;
		numberAddress = ids.length;

	}

	/**
	 * Same empty-state switch as message 1 in loadStartInformation; FillAddress calls it when a
	 * page leaves the list empty.
	 */
	public void changeView() {
		PartnerFragment fragment = (PartnerFragment) getFragmentManager()
				.findFragmentById(R.id.fragmentListPartner);
		if (fragment != null) {
			displayNoAddress();
			lvAddress.setVisibility(View.GONE);
			tvNothing.setVisibility(View.VISIBLE);
			tvLoadAddress.setVisibility(View.GONE);
			btSearchAddress.setEnabled(false);
			etSearchAddress.setEnabled(false);
		} else {
			getActivity().setContentView(R.layout.noelement);
		}
		noElement = true;
	}

	/**
	 * Detaches the page task so it stops pointing at this fragment and keeps the list, then packs
	 * the state in the order restoreConfig reads it.
	 */
	public List<Object> getSaveConfig() {
		if (taskFillAddress != null)
			taskFillAddress.detach();
		List<Object> saveConfig = new ArrayList<Object>();
		saveConfig.add(taskFillAddress);
		saveConfig.add(noElement);
		saveConfig.add(idsAlphabeticalOrder);
		saveConfig.add(numberAddress);
		return saveConfig;
	}

	public void displayNoServerResponse() {
		AlertDialog alerte = new AlertDialog.Builder(getActivity()).create();
		alerte.setTitle(getString(R.string.noServerResponseTitle));
		alerte.setMessage(getString(R.string.noServerResponseMessage));
		alerte.setIcon(android.R.drawable.stat_sys_warning);
		alerte.setButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alerte.show();
	}

	public void displayNoAddress() {
		AlertDialog alerte = new AlertDialog.Builder(getActivity()).create();
		alerte.setTitle(getString(R.string.noAddressTitle));
		alerte.setMessage(getString(R.string.noAddressMessage));
		alerte.setIcon(android.R.drawable.stat_sys_warning);
		alerte.setButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alerte.show();
	}

	/**
	 * Appends one Address for each record that has zip, city and street; the server gives a
	 * missing field as Boolean false, hence the instanceof tests. Returns true when listAddress is
	 * still empty afterwards.
	 */
	public boolean fillOnResult(List<HashMap<String, Object>> result) {
		String phone;
		Address address;

		for (HashMap<String, Object> item : result) {
			// On ne remplit pas si pas d'adresse
			// TODO Est-ce que bug si addresse qui vaut false du côté server ??
			if (!(item.get("zip") instanceof Boolean)
					&& !(item.get("city") instanceof Boolean)
					&& !(item.get("zip") instanceof Boolean)
					&& !(item.get("street") instanceof Boolean)) {

				if ((item.get("phone") instanceof Boolean)) {
					// A fixed placeholder text stands in for a missing phone.
					phone = "Aucun numéro";
				} else {
					phone = item.get("phone").toString();
				}

				// On ne remplit pas le street2 si pas présent.
				if (!(item.get("street2") instanceof Boolean)) {
					// street2, when present, is joined to street on a new line.
					address = new Address((Integer) (item.get("id")), item.get("zip").toString(),
							item.get("city").toString(), item.get("street")
									.toString()
									+ "\n"
									+ item.get("street2").toString(), phone);
				} else {
					address = new Address((Integer) (item.get("id")), item.get("zip").toString(),
							item.get("city").toString(), item.get("street")
									.toString(), phone);
				}

				listAddress.add(address);
			}
		}
		
		//Permet de savoir dans la méthode appelant si la liste des adresses est vide
		return listAddress.size() == 0;

	}

	/**
	 * Static, so it reaches the fragment only through the activity field, which detach clears and
	 * attach sets again. Its parameters are the clear flag and the first and last 1-based
	 * positions in the id array.
	 */
	static class FillAddress extends
			AsyncTask<Integer, Void, List<HashMap<String, Object>>> {

		AddressFragment activity = null;
		/**
		 * Fragment's list saved by detach and added back by attach.
		 */
		ArrayList<Address> liste = null;
		Boolean previousSearch = false;
		String searchText = "";
		int currentPosition = 0;
		boolean reponse = false;
		Integer[] ids;
		OpenErpConnect connection;
		boolean clear = false;
		/**
		 * Last position requested; copied into loadedAddress when the page is shown.
		 */
		int end = 0;
		List<HashMap<String, Object>> result;// kept when the task ends while detached

		FillAddress(AddressFragment activity) {
			this.activity = activity;
		}

		/**
		 * Reattaching restores the state that detach saved into the new fragment; list rows are
		 * added again only when a list was saved, then a page that ended while detached is shown.
		 */
		void attach(AddressFragment activity) {
			this.activity = activity;
			activity.previousWasSearch = previousSearch;
			activity.etSearchAddress.setText(searchText);
			if (liste != null) {
				activity.listAddress.addAll(liste);
				activity.addressAdapter.notifyDataSetChanged();
			}
			// Restores the first visible row saved by detach.
			if (currentPosition > 0)
				activity.lvAddress.setSelection(currentPosition);
			activity.loadedAddress = end;
			if (result != null)
				onPostExecute(result);
		}

		/**
		 * Saves the list, scroll position and search state, then drops the fragment reference; if
		 * a NullPointerException is thrown, as when activity is already null, nothing is saved.
		 */
		void detach() {
			try {
				liste = activity.listAddress;
				currentPosition = activity.lvAddress
						.getFirstVisiblePosition();
				previousSearch = activity.previousWasSearch;
				searchText = activity.etSearchAddress.getText().toString();
				activity = null;
			} catch (NullPointerException e) {
			}

		}

		@Override
		protected void onPreExecute() {
			activity.tvLoadAddress.setVisibility(View.VISIBLE);
			activity.pbLoadAddress.setVisibility(View.VISIBLE);
			// Blocks paging from the scroll listener until onPostExecute clears it.
			activity.loading = true;
			// read here, on the UI thread: a rotation may detach the task while it runs
			ids = activity.idsAlphabeticalOrder;
			connection = activity.connection;
		}

		@Override
		protected List<HashMap<String, Object>> doInBackground(
				Integer... params) {
			// First parameter 1 means the list is cleared before filling (in onPostExecute, on
			// the UI thread); 0 means the new page is appended to what is already shown.
			clear = params[0] == 1;
			end = params[2];

			// params[1] = indice du début
			// params[2] = indice de la fin
			// On copie juste l'intervalle que l'on veut
			Integer[] idsToLoad = new Integer[params[2] - params[1] + 1];
			// On remplit uniquement les éléments nécessaires
			for (int i = 0; i < params[2] - params[1] + 1; i++) {
				// Positions are 1-based: params 25 and 30 copy ids[24] through ids[29], six ids.
				idsToLoad[i] = ids[params[1] + i - 1];
			}

			@SuppressWarnings("unchecked")
			List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) connection
					.read("res.partner.address", idsToLoad, new String[] {
					// Ne pas oublier l'id pour pouvoir executer le bon code
					// lors de la suppression
							"id", "zip", "city", "street", "street2", "phone" },
							connection.getContextLang());

			return list;
		}

		/**
		 * A result that arrives while detached is kept for attach to deliver; otherwise it is
		 * cleared so attach does not deliver it twice.
		 */
		@Override
		protected void onPostExecute(List<HashMap<String, Object>> result) {
			if (activity == null) {
				this.result = result;
				return;
			}
			this.result = null;
			if (clear)
				activity.listAddress.clear();
			// loadedAddress counts ids read, not rows shown, since records without an address are
			// skipped.
			activity.loadedAddress = end;
			reponse = activity.fillOnResult(result);
			activity.addressAdapter.notifyDataSetChanged();
			activity.lvAddress.setVisibility(View.VISIBLE);
			activity.tvLoadAddress.setVisibility(View.GONE);
			activity.pbLoadAddress.setVisibility(View.GONE);
			if(reponse)
				activity.changeView();
			activity.loading = false;
		}

	}

	/**
	 * Inner class, so it reads and changes the fragment's fields directly and is not carried
	 * across a configuration change.
	 */
	class SearchAddress extends
			AsyncTask<String, Void, List<HashMap<String, Object>>> {
		@Override
		protected void onPreExecute() {
			listAddress.clear();
			addressAdapter.clear();
			addressAdapter.notifyDataSetChanged();
			tvLoadAddress.setVisibility(View.VISIBLE);
			pbLoadAddress.setVisibility(View.VISIBLE);
			lvAddress.setVisibility(View.GONE);
		}

		@Override
		protected List<HashMap<String, Object>> doInBackground(String... params) {
			// On récupère l'id interne grâce au champ zip
			@SuppressWarnings("unchecked")
			Integer[] ids = (Integer[]) connection.search(
					"res.partner.address", false, Integer.valueOf(0), "zip",
					new Object[] {
							new Object[] { "zip", "ilike", params[0] },
							new Object[] { "partner_id", "=",
									Integer.valueOf(idPartner) } });
			// On récupère les informations.
			List<HashMap<String, Object>> list = null;
			// When the search returns null no read happens, and onPostExecute shows the
			// empty-state text.
			if (ids != null)
				list = (List<HashMap<String, Object>>) connection.read(
						"res.partner.address", ids, new String[] { "id", "zip",
								"city", "street", "street2", "phone" },
						connection.getContextLang());

			return list;
		}

		@Override
		protected void onPostExecute(List<HashMap<String, Object>> result) {
			tvLoadAddress.setVisibility(View.GONE);
			pbLoadAddress.setVisibility(View.GONE);
			if (result == null) {
				tvNothing.setVisibility(View.VISIBLE);
			} else {
				tvNothing.setVisibility(View.GONE);
				fillOnResult(result);
				lvAddress.setVisibility(View.VISIBLE);
			}
			// Set even when nothing was found, so clearing the field afterwards reloads the normal
			// list.
			previousWasSearch = true;
			addressAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Handles editResultDelete's messages on the UI thread: 0 removes the row at positionEdited
	 * and, if that empties the list outside a search, shows the empty state; 1 reports that the
	 * delete failed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				listAddress.remove(positionEdited);
				if (listAddress.size() == 0 && !previousWasSearch) {
					// On teste si intégré à la vue avec partenaires.
					PartnerFragment fragment = (PartnerFragment) getFragmentManager()
							.findFragmentById(R.id.fragmentListPartner);
					if (fragment != null) {
						lvAddress.setVisibility(View.GONE);
						tvNothing.setVisibility(View.VISIBLE);
						tvLoadAddress.setVisibility(View.GONE);
						btSearchAddress.setEnabled(false);
						etSearchAddress.setEnabled(false);
					} else {
						// On est sur un téléphone et la dernière adresse vient d'être supprimée.
						getActivity().setContentView(R.layout.noelement);
						TextView tvNoElement = (TextView) getActivity().findViewById(R.id.tvNoElement);
						tvNoElement.setText(getString(R.string.tvNoElementAddress));
						
					}
				}
				addressAdapter.notifyDataSetChanged();
				pdUnlink.dismiss();
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.deleteAddress),
						Toast.LENGTH_SHORT).show();
			} else {
				pdUnlink.dismiss();
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.impossibleDeleteAddress),
						Toast.LENGTH_LONG).show();
			}
		}
	};
}
