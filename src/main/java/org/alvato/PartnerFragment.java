/*
 * Shows the partners (res.partner records) of a remote server as a name-ordered list that loads in
 * pages, with a name search and a link to each partner's addresses. At start a worker thread
 * fetches every partner id in name order, then the UI thread runs FillPartner for the first 24
 * positions, and each idle scroll at the bottom asks for the next 23 until numberPartner is
 * reached. SearchPartner replaces the rows with matching partners and sets previousWasSearch,
 * which stops paging until the field is emptied and the first page reloads. Both tasks share
 * listPartner, the adapter and the flags loading, finishLoad and firstLoad with the fragment.
 * Across recreation getSaveConfig detaches the fill task and stores it with the ids, and
 * restoreConfig plus fillPartner attach it to the new fragment.
 */
package org.alvato;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnEditorActionListener so the keyboard's search key on etSearchPartner starts the
 * same search as the button.
 */
public class PartnerFragment extends Fragment implements TextView.OnEditorActionListener {
    //Tâches
    private FillPartner taskFillPartner;
    /**
     * Kept so onDestroy can cancel it; unlike taskFillPartner it is not stored by getSaveConfig.
     */
    private SearchPartner taskSearchPartner;

    //Interface graphique
    private EditText etSearchPartner = null;
    private Button btSearchPartner = null;
    private TextView tvLoadPartner = null;
    private TextView tvNothing = null;
    private TextView tvListPartnerTitle = null;
    private ProgressBar pbLoadPartner = null;
    private ListView lvPartner = null;

    //Adaptateur
    private PartnerAdapter partnerAdapter;

    //Liste des partenaires
    private ArrayList<Partner> listPartner;

    //Liste des id des partenaires trier par ordre alphabétique
    private Integer[] idsAlphabeticalOrder;

    //Connection au serveur OpenERP
    private OpenErpConnect connection;

    //Signaleur
    private boolean firstLoad = false;
    /**
     * Set once paging has reached the last partner so idle scrolls start no more FillPartner;
     * cleared by searchAction and by a failed page.
     */
    private boolean finishLoad = false;
    /**
     * True while the list shows search results; it blocks scroll paging and lets emptying the
     * field bring the default list back.
     */
    private boolean previousWasSearch = false;
    /**
     * Set when the id query fails; it switches to the noelement layout and is saved across
     * recreation so the query is not retried.
     */
    private boolean noElement = false;
    /**
     * True from FillPartner.onPreExecute to onPostExecute; the scroll listener ignores idle events
     * meanwhile so two pages never overlap.
     */
    private boolean loading = false;

    //Nombre de partenaires
    private int numberPartner;

    /**
     * Inflates listpartner without attaching it to container; the views are found later through
     * the activity in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.listpartner, container, false);
        return v;
    }

    /**
     * Search controls start disabled and fillPartner enables them once the id list is known.
     * Whether idsAlphabeticalOrder is already set, as after restoreConfig, decides between a fresh
     * server query and reuse of the saved ids.
     */
    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);

        //Recherche des partenaires
        this.etSearchPartner = (EditText) getActivity().findViewById(R.id.etSearchPartner);
        this.etSearchPartner.setHint(getString(R.string.etSearchPartner));
        this.etSearchPartner.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        this.etSearchPartner.setOnEditorActionListener(this);
        this.etSearchPartner.setEnabled(false);

        //Bouton de recherche de partenaire
        this.btSearchPartner = (Button) getActivity().findViewById(R.id.btSearchPartner);
        this.btSearchPartner.setEnabled(false);

        //Chargement des partenaires
        this.tvLoadPartner = (TextView) getActivity().findViewById(R.id.tvLoadPartner);
        tvLoadPartner.setText(getString(R.string.tvLoadPartner));

        //Aucun élément trouvé
        this.tvNothing = (TextView) getActivity().findViewById(R.id.tvNothingPartner);
        this.tvNothing.setVisibility(View.GONE);

        //Titre
        this.tvListPartnerTitle = (TextView) getActivity().findViewById(R.id.tvListPartnerTitle);
        tvListPartnerTitle.setText(R.string.partner);

        //Barre de progression de chargement des partenaires
        this.pbLoadPartner = (ProgressBar) getActivity().findViewById(R.id.pbLoadPartner);

        //Liste des partenaires
        this.lvPartner = (ListView) getActivity().findViewById(R.id.lvPartner);

        //On cache les layout de chargement des partenaires
        this.pbLoadPartner.setVisibility(View.GONE);
        this.tvLoadPartner.setVisibility(View.GONE);

        //Adaptateur de la liste des partenaires
        this.listPartner = new ArrayList<Partner>();
        // The adapter wraps listPartner itself, so tasks add to listPartner and then call
        // notifyDataSetChanged.
        this.partnerAdapter = new PartnerAdapter(getActivity(), listPartner);
        this.lvPartner.setAdapter(partnerAdapter);

        //Ecoute si l'utilisateur descend dans la liste
        this.lvPartner.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //Si l'utilisateur est en fin de liste
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Paging is checked only when scrolling stops, and skipped while a FillPartner
                    // is running.
                    boolean load = PartnerFragment.this.loading;
                    if (!load) {
                        int lastVisible = view.getLastVisiblePosition();
                        int allOfThem = view.getCount();
                        // lastVisible + 1 == count means the last row is on screen. Paging is off
                        // while search results are shown or the field holds text.
                        if (lastVisible + 1 == allOfThem
                                && !previousWasSearch
                                && PartnerFragment.this.etSearchPartner.getText().length() == 0) {
                            if ((lastVisible + 2) > allOfThem) {
                                // FillPartner takes 1-based inclusive positions: with 24 rows
                                // shown (lastVisible 23) it asks for 25 to 47, that is 23 more
                                // partners.
                                int loadTo = lastVisible + 1 + 23;
                                // Near the end the page is cut at numberPartner. Example: 30
                                // partners with 24 shown gives loadTo 47, clamped to 30, so rows
                                // 25 to 30 load and finishLoad stops later pages.
                                if (loadTo > numberPartner) {
                                    loadTo = numberPartner;
                                    // If the last row shown is already the last partner, nothing
                                    // remains to load.
                                    if ((lvPartner.getLastVisiblePosition() + 1) == numberPartner) {
                                        finishLoad = true;
                                    }
                                    if (!finishLoad) {
                                        taskFillPartner = new FillPartner(PartnerFragment.this);
                                        taskFillPartner.execute(0, lastVisible + 2, loadTo);
                                    }
                                    // Set after the clamped request so the block below does not
                                    // send the same range a second time.
                                    finishLoad = true;
                                }

                                //On recharge d'autres partenaires
                                if (!finishLoad) {
                                    taskFillPartner = new FillPartner(PartnerFragment.this);
                                    taskFillPartner.execute(0, lastVisible + 2, loadTo);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        //Ecoute si l'utilisateur clique sur le bouton de recherche des partenaires
        this.btSearchPartner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAction();
            }
        });

        // The shared connection is used from background threads by both tasks and by
        // loadInformation.
        this.connection = StartContact.getConnection();

        // A restored noElement of true means the earlier id query failed, so the activity layout
        // is swapped for the noelement message and nothing is loaded.
        if (!noElement) {
            if (null == idsAlphabeticalOrder) {
                loadStartInformation();
            } else {
                fillPartner();
            }
        } else {
            getActivity().setContentView(R.layout.noelement);
            TextView tvNoElement = (TextView) getActivity().findViewById(R.id.tvNoElement);
            tvNoElement.setText(getString(R.string.tvNoElementPartner));
        }

        //Ecoute si le champ de recherche est vide
        this.etSearchPartner.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires only when the field is emptied after a search: the results are replaced by
                // the first page, up to 24 rows, as a fresh load so listPartner is cleared first.
                // previousWasSearch is reset first so scroll paging works again.
                if (s.length() == 0 && previousWasSearch) {
                    //Chargement de la liste des partenaires par défaut
                    previousWasSearch = false;
                    PartnerFragment.this.tvNothing.setVisibility(View.GONE);
                    PartnerFragment.this.lvPartner.setVisibility(View.VISIBLE);
                    taskFillPartner = new FillPartner(PartnerFragment.this);
                    if (numberPartner >= 24) {
                        taskFillPartner.execute(1, 1, 24);
                    } else {
                        taskFillPartner.execute(1, 1, numberPartner);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //Lancement de l'activité d'un partenaire
        this.lvPartner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Récupération de l'identifiant du partenaire
                TextView tvIdPartner = (TextView) lvPartner.getAdapter().getView(position, null, null).
                        findViewById(R.id.tvIdPartner);
                // The partner id is read back as text from the tvIdPartner view of a row built for
                // that position, then parsed as an int.
                String idReceive = tvIdPartner.getText().toString();

                AddressFragment viewer = (AddressFragment) getFragmentManager()
                        .findFragmentById(R.id.fragmentListAddress);

                // In a layout that holds a visible address fragment it is reloaded in place;
                // otherwise AddressActivity starts with the id under the extra key idPartner.
                if (viewer != null && viewer.isVisible()) {
                    viewer.setLandLarge(true);
                    viewer.setData(Integer.parseInt(idReceive));
                    viewer.loadStartInformation();
                } else {
                    //Lancement de l'activité correspondant au partenaire
                    Intent intentAddress = new Intent(getActivity(), AddressActivity.class);
                    int idSend = Integer.parseInt(idReceive);
                    intentAddress.putExtra("idPartner", idSend);
                    getActivity().startActivity(intentAddress);
                }
            }
        });
    }

    /**
     * Cancels both tasks; a cancelled AsyncTask skips onPostExecute, so it no longer updates this
     * fragment's views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != taskFillPartner) {
            taskFillPartner.cancel(true);
        }
        if (null != taskSearchPartner) {
            taskSearchPartner.cancel(true);
        }
    }

    /**
     * Called after a fresh FillPartner load: when the address fragment is in the layout it shows
     * the addresses of the partner at position 0. A NullPointerException along the way is
     * swallowed, so the list still shows when the address pane cannot be filled.
     */
    public void firstAddressLoad() {
        try {
            AddressFragment viewer = (AddressFragment) getFragmentManager().findFragmentById(R.id.fragmentListAddress);
            if (null != viewer && viewer.isInLayout()) {
                TextView tvIdPartner = (TextView) lvPartner.getAdapter().getView(0, null, null).findViewById(R.id.tvIdPartner);
                String idReceive = tvIdPartner.getText().toString();
                viewer.setLandLarge(true);
                viewer.setData(Integer.parseInt(idReceive));
                viewer.loadStartInformation();
            }
        } catch (NullPointerException e) {

        }

    }

    /**
     * Empty text starts nothing. finishLoad is reset so paging can resume after the search is
     * cleared and the first page reloads.
     */
    public void searchAction() {
        if (etSearchPartner.getText().length() > 0) {
            this.finishLoad = false;
            this.taskSearchPartner = new SearchPartner();
            // The text, trimmed, is used as the name filter.
            this.taskSearchPartner.execute(etSearchPartner.getText().toString().trim());
            this.etSearchPartner.clearFocus();
        }
    }

    //Tâche de remplissage de la liste
    static class FillPartner extends AsyncTask<Integer, Void, Boolean> {
        /**
         * The class is static so it holds no implicit fragment reference; the fragment is reached
         * through this field, which detach sets to null and attach replaces after recreation.
         */
        PartnerFragment activity = null;
        /**
         * Rows saved by detach; attach appends them to the new fragment's list.
         */
        ArrayList<Partner> liste = null;
        Boolean previousSearch = false;
        String searchText = "";
        /**
         * First visible row saved by detach and restored by attach so the scroll place survives
         * recreation.
         */
        int currentPosition = 0;
        boolean clear = false;
        /**
         * Server rows read in doInBackground and consumed by onPostExecute on the UI thread.
         */
        List<HashMap<String, Object>> list;


        FillPartner(PartnerFragment activity) {
            this.activity = activity;
        }

        /**
         * Rebinds a task stored by getSaveConfig to the recreated fragment, restoring search mode,
         * search text, saved rows and scroll position. It runs from fillPartner on the UI thread.
         */
        void attach(PartnerFragment activity) {
            this.activity = activity;
            this.activity.previousWasSearch = this.previousSearch;
            this.activity.etSearchPartner.setText(this.searchText);
            if (null != liste) {
                // If nothing was saved and no search was shown, the first page (up to 24) is
                // loaded again by a new task, off the UI thread.
                if (liste.size() <= 0 && !this.activity.previousWasSearch) {
                    this.activity.taskFillPartner = new FillPartner(this.activity);
                    if (this.activity.numberPartner >= 24) {
                        this.activity.taskFillPartner.execute(1, 1, 24);
                    } else {
                        this.activity.taskFillPartner.execute(1, 1, this.activity.numberPartner);
                    }
                } else {
                    // The new fragment's list starts empty in onActivityCreated, so appending
                    // yields exactly the saved rows.
                    this.activity.listPartner.addAll(this.liste);
                    this.activity.partnerAdapter.notifyDataSetChanged();
                }
            }
            // Position 0 needs no selection because the list opens at the top.
            if (currentPosition > 0) {
                this.activity.lvPartner.setSelection(currentPosition);
            }
        }

        /**
         * Called by getSaveConfig before the fragment is torn down; it copies the UI state into
         * the task and drops the fragment reference.
         */
        void detach() {
            // a fresh load cut short leaves nothing to keep, so attach loads it again
            this.liste = this.clear && getStatus() != Status.FINISHED ? new ArrayList<Partner>() : this.activity.listPartner;
            this.currentPosition = this.activity.lvPartner.getFirstVisiblePosition();
            this.previousSearch = this.activity.previousWasSearch;
            this.searchText = this.activity.etSearchPartner.getText().toString();
            this.activity = null;
        }

        @Override
        protected void onPreExecute() {
            this.activity.tvLoadPartner.setVisibility(View.VISIBLE);
            this.activity.pbLoadPartner.setVisibility(View.VISIBLE);
            this.activity.loading = true;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // A first parameter of 1 means a fresh load. onPostExecute empties the list and sets
            // firstLoad so that it opens the first partner's addresses.
            this.clear = params[0] == 1;

            //Liste des id des partenaires à charger
            Integer[] idsToLoad = new Integer[params[2] - params[1] + 1];
            // params[1] and params[2] are 1-based inclusive positions in idsAlphabeticalOrder,
            // hence the -1: execute(1, 1, 24) copies indexes 0 to 23, so 24 ids.
            for (int i = 0; i < params[2] - params[1] + 1; i++) {
                idsToLoad[i] = this.activity.idsAlphabeticalOrder[params[1] + i - 1];
            }

            //Lecture des informations sur les partenaires sur le serveur
            list = this.activity.connection.read("res.partner", idsToLoad, 
            		new String[]{"id", "name"}, 
            		this.activity.connection.getContextLang());

            // A null reply from read means the server call failed; onPostExecute then shows the
            // no-response alert.
            return list != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (this.clear) {
                    this.activity.listPartner.clear();
                    this.activity.firstLoad = true;
                }
                //Remplissage de la liste à partir du résultat, sur le thread de l'interface
                this.activity.fillOnResult(list);
                this.activity.partnerAdapter.notifyDataSetChanged();
                this.activity.lvPartner.setVisibility(View.VISIBLE);
                this.activity.tvLoadPartner.setVisibility(View.GONE);
                this.activity.pbLoadPartner.setVisibility(View.GONE);
                // firstLoad is cleared right after use so later pages leave the address pane
                // alone.
                if (this.activity.firstLoad) {
                    this.activity.firstAddressLoad();
                    this.activity.firstLoad = false;
                }
            } else {
                this.activity.tvLoadPartner.setVisibility(View.GONE);
                this.activity.pbLoadPartner.setVisibility(View.GONE);
                this.activity.displayNoServerResponse();
                // A failed page clears finishLoad so a later idle scroll can ask for the remaining
                // rows again.
                if (this.activity.finishLoad) {
                    this.activity.finishLoad = false;
                }
            }

            // Cleared after success and failure alike so paging can resume.
            this.activity.loading = false;
        }
    }

    /**
     * An inner class, so it reaches the fragment through PartnerFragment.this; getSaveConfig
     * neither detaches nor stores it.
     */
    class SearchPartner extends AsyncTask<String, Void, List<HashMap<String, Object>>> {
        @Override
        protected void onPreExecute() {
            // The rows are cleared before the request so stale entries vanish while it runs and
            // the results are not appended to them.
            PartnerFragment.this.listPartner.clear();
            PartnerFragment.this.partnerAdapter.clear();
            PartnerFragment.this.partnerAdapter.notifyDataSetChanged();

            PartnerFragment.this.tvLoadPartner.setVisibility(View.VISIBLE);
            PartnerFragment.this.pbLoadPartner.setVisibility(View.VISIBLE);

            PartnerFragment.this.lvPartner.setVisibility(View.GONE);
        }

        /**
         * Searches res.partner with an ilike filter on name, ordered by name, then reads the names
         * of the matching ids. A null from the search skips the read and gives null.
         */
        @Override
        protected List<HashMap<String, Object>> doInBackground(String... params) {
            //Requête les partenaires correspondant à la recherche
            Integer[] ids = PartnerFragment.this.connection.search("res.partner", false, 0, "name",
                    new Object[]{new Object[]{"name", "ilike", params[0]}});

            //Remplissage de la liste des partenaires
            return ids != null ? PartnerFragment.this.connection.read("res.partner", ids, 
            				new String[] {"name"}, 
            				PartnerFragment.this.connection.getContextLang() ) : null;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, Object>> result) {
            PartnerFragment.this.tvLoadPartner.setVisibility(View.GONE);
            PartnerFragment.this.pbLoadPartner.setVisibility(View.GONE);
            // A null result shows tvNothing and leaves the list hidden.
            if (result == null) {
                PartnerFragment.this.tvNothing.setVisibility(View.VISIBLE);
            } else {
                PartnerFragment.this.tvNothing.setVisibility(View.GONE);
                PartnerFragment.this.fillOnResult(result);
                PartnerFragment.this.lvPartner.setVisibility(View.VISIBLE);
            }

            // Set in both cases so scroll paging stays off and emptying the field brings the
            // default list back.
            PartnerFragment.this.previousWasSearch = true;
            PartnerFragment.this.partnerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Expects the four-item list built by getSaveConfig, in the same order. It must run before
     * onActivityCreated for the saved ids to skip the server query and for fillPartner to reattach
     * the saved task. A null list leaves every field at its default.
     */
    public void restoreConfig(List<Object> saveConfig) {
        if (null != saveConfig) {
            taskFillPartner = (FillPartner) saveConfig.get(0);
            noElement = (Boolean) saveConfig.get(1);
            idsAlphabeticalOrder = (Integer[]) saveConfig.get(2);
            numberPartner = (Integer) saveConfig.get(3);
        }
    }

    /**
     * Detaches the fill task first so it stores rows, scroll position and search state. The order
     * task, noElement, ids, numberPartner matches the indexes restoreConfig reads.
     */
    public List<Object> getSaveConfig() {
        if (null != taskFillPartner) {
            taskFillPartner.detach();
        }

        List<Object> saveConfig = new ArrayList<Object>();
        saveConfig.add(taskFillPartner);
        saveConfig.add(noElement);
        saveConfig.add(idsAlphabeticalOrder);
        saveConfig.add(numberPartner);

        return saveConfig;
    }

    /**
     * Called once the ids are known, from the start-up handler or directly after restoration. A
     * null taskFillPartner means a first start, which loads positions 1 to the smaller of 24 and
     * the id count; otherwise the saved task is reattached.
     */
    public void fillPartner() {
        //Activer le bouton de recherche et le champ de recherche
        this.btSearchPartner.setEnabled(true);
        this.etSearchPartner.setEnabled(true);

        //Tâche de remplissage de la liste
        if (null == this.taskFillPartner) {
            this.taskFillPartner = new FillPartner(this);
            if (idsAlphabeticalOrder.length >= 24) {
                this.taskFillPartner.execute(1, 1, 24);
            } else {
                this.taskFillPartner.execute(1, 1, idsAlphabeticalOrder.length);
            }
        } else {
            this.taskFillPartner.attach(this);
            // After recreation during a search, an empty list means the search found nothing, so
            // the message is shown again.
            if (this.previousWasSearch && this.lvPartner.getCount() == 0) {
                this.tvNothing.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the worker thread of loadStartInformation. A null id array from search makes .length
     * throw NullPointerException, which the caller turns into the no-element screen.
     */
    public void loadInformation() throws NullPointerException {
        //Liste des id des partenaires dans l'ordre alphabétique des noms
        this.idsAlphabeticalOrder = this.connection.search("res.partner", false, 0, "name", new Object[0]);

        //Nombre de partenaires
        this.numberPartner = this.idsAlphabeticalOrder.length;
    }

    /**
     * The thread only queries ids; the Handler, created here on the UI thread, applies the outcome
     * there. Message 0 shows the list and calls fillPartner; message 1 swaps in the noelement
     * layout and sets noElement so later recreations skip the query.
     */
    public void loadStartInformation() {
        //Handler de chargement
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        PartnerFragment.this.lvPartner.setVisibility(View.VISIBLE);
                        PartnerFragment.this.tvLoadPartner.setVisibility(View.GONE);
                        PartnerFragment.this.pbLoadPartner.setVisibility(View.GONE);
                        PartnerFragment.this.fillPartner();
                        break;
                    case 1:
                        getActivity().setContentView(R.layout.noelement);
                        TextView tvNoElement = (TextView) getActivity().findViewById(R.id.tvNoElement);
                        tvNoElement.setText(getString(R.string.tvNoElementPartner));
                        noElement = true;
                        break;
                    default:
                        break;
                }
            }
        };

        //Cacher la liste des partenaires et afficher la barre de chargement
        this.lvPartner.setVisibility(View.GONE);
        this.tvLoadPartner.setVisibility(View.VISIBLE);
        this.pbLoadPartner.setVisibility(View.VISIBLE);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    PartnerFragment.this.loadInformation();
                    handler.sendEmptyMessage(0);
                } catch (NullPointerException e) {
                    handler.sendEmptyMessage(1);
                }
            }
        };
        thread.start();
    }

    //Action clavier
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            this.searchAction();
            result = true;
        }
        return result;
    }

    //Alerte si aucun message reçu du serveur
    public void displayNoServerResponse() {
        //Affichage d'une alerte de non reçu d'information du serveur
        AlertDialog alerte = new AlertDialog.Builder(getActivity()).create();
        alerte.setTitle(getString(R.string.noServerResponseTitle));
        alerte.setMessage(getString(R.string.noServerResponseMessage));
        alerte.setIcon(android.R.drawable.stat_sys_warning);
        alerte.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alerte.show();
    }

    /**
     * Appends and never replaces, so callers clear listPartner first when needed and call
     * notifyDataSetChanged afterwards. Each map's id is cast to Integer and its name to String.
     */
    public void fillOnResult(List<HashMap<String, Object>> result) {
        for (HashMap<String, Object> map : result) {
            Partner partner = new Partner((Integer) map.get("id"), ((String) map.get("name")));
            this.listPartner.add(partner);
        }
    }
}
