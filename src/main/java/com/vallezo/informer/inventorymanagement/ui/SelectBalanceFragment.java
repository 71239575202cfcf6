/*
 * Shows the storeroom balances stored in the local catalog as a searchable list and hands a chosen
 * balance to the host activity. A BalanceLoader registered on the activity's loader manager under
 * LOADER_NUM runs the queries in the background. Search text and scanned values feed its query,
 * and each change starts a new load that onLoadFinished binds to the adapter. When a "Wonum"
 * argument is present, the list starts with a planned section of reserved materials, followed by
 * an ad hoc section. onEvent casts the host activity to BalanceReceiver, so the host must
 * implement that interface.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.BalanceAdapter;
import com.vallezo.informer.inventorymanagement.model.Asset;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.PlannedMaterial;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.inventorymanagement.utility.CrossfadeAnimation;
import com.vallezo.informer.inventorymanagement.utility.ItemDetailTransition;
import com.vallezo.informer.inventorymanagement.utility.SearchAnimation;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.inventorymanagement.utility.fetchlimit.LimitedFetchTaskResults;
import com.vallezo.informer.inventorymanagement.utility.fetchlimit.LimitedFetchUtils;
import com.vallezo.informer.inventorymanagement.utility.fetchlimit.LimitedTaskResultsBuilder;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskUtils;
import com.vallezo.informer.tools.util.BarcodeScanActivity;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Responsible for using a loader to load data according to constraints and displaying them on the fragment.
 * In this particular case we are loading the Balance list and putting it in a RecyclerView.
 *
 *
 * @see BalanceAdapter
 * @see BalanceLoader
 * @see SimpleDividerItemDecoration
 */
public class SelectBalanceFragment extends AbstractCameraScanningFragment implements InformerLoaderCallbacks<List<BalanceAdapter.BalanceListEntry>>, SearchView.OnQueryTextListener,
        ItemDetailTransition.SearchableFragment  {

    /**
     * Created in onCreateView. Its item count before and after each load decides whether the list
     * and the empty text crossfade, and whether onResume shows the progress circle.
     */
    private BalanceAdapter mAdapter;
    private TextView balanceEmptyStateTextView;
    private ProgressBar balanceProgressBar;
    private RecyclerView balanceRecyclerView;
    private SearchView searchView;
    private MenuItem cameraScan;
    /**
     * Argument key that, when present, replaces the default taken from the application config in
     * onCreateLoader.
     */
    public static final String EXTRA_REMOVE_ZEROES = "RemoveZeroes";
    /**
     * Banner that stays visible only while the latest non-empty result reports that it was cut
     * short by the fetch limit.
     */
    private AppBarLayout limitedFetchAppBar;
    private TextView limitedFetchText;
    //unique number to identifier loader
    private static final int LOADER_NUM = 24;

    /**
     * Argument key whose text is used as the starting search, but only when the existing loader
     * has no query of its own.
     */
    public static final String EXTRA_SEARCH = "EXTRA_SEARCH";

    /**
     * Called by FragmentManager
     * @param icicle
     * @see FragmentManager
     */
    @Override
    public void onCreate(Bundle icicle) {
        // Options menu items come from onCreateOptionsMenu, which clears the host's menu first.
        super.onCreate(icicle);
        //add menu items
        setHasOptionsMenu(true);
        // Keeps this instance, and so its fields, across configuration changes. The loader belongs
        // to the activity, so a typed query also survives, and onCreateOptionsMenu restores it.
        setRetainInstance(true);
    }


    /**
     * Called by android when createing menu options
     * @param menu - reference to main screens menu
     *
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // With camera scanning turned off in the config, this only hides the scan item. Otherwise
        // it wires the search view, which onCreateOptionsMenu has already assigned, so that
        // opening a search hides the scan item and closing it shows the item again.
        IIMApplication app = (IIMApplication)getActivity().getApplicationContext();
        if (!app.getApplicationConfig().isShowCameraScan()) {
            if (cameraScan != null)
                cameraScan.setVisible(false);
        }
        else {
            // Search menu button clicked
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The scan button is hidden while the search field is open and is restored by
                    // the close listener below.
                    if (cameraScan != null)
                        cameraScan.setVisible(false);
                    //we need to set style the search view
                    SearchAnimation.openSearchStyle((AppCompatActivity) getActivity(), searchView);
                    //set focus request for search view
                    searchView.requestFocus();
                }
            });
            //we need to set the style for search view when it is closed
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    if (cameraScan != null)
                        cameraScan.setVisible(true);
                    SearchAnimation.closeSearchStyle((AppCompatActivity) getActivity(), searchView);
                    //complete default actions performed when the SearchView closes.
                    return false;
                }
            });
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * called by FragmentManager
     * @param menu -reference to menu that is supposed to be filled
     * @param inflater - MenuInflater to pull in menu
     * @see FragmentManager
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the host or other fragments, so only the search and
        // camera scan items appear.
        super.onCreateOptionsMenu(menu, inflater);
        //clear whatever is already in menu
        menu.clear();
        //we will use search and camera items in menu
        inflater.inflate(R.menu.menu_search_camerascan, menu);
        //set the menu accordingly
        MenuItem searchItem = menu.findItem(R.id.search);
        // May be null, which is why every visibility change on it is guarded.
        cameraScan = menu.findItem(R.id.camera_scan);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Each keystroke reaches onQueryTextChange, which reloads the list.
        searchView.setOnQueryTextListener(this);
        //set query hint
        searchView.setQueryHint(getString(R.string.search_items));
        //we need to request focus for search view
        searchView.requestFocus();
        //set look and feel for search
        SearchAnimation.enableInlineSearchStyle((AppCompatActivity) getActivity(), searchView);
        //current loader and it's query text
        Loader loader = getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);
        // Restoring the search state has three cases. A non-empty query already held by the loader
        // (for example after rotation) wins. Otherwise an EXTRA_SEARCH argument is applied and
        // pushed into the loader. Otherwise the search stays collapsed. Without a loader, nothing
        // is restored.
        if (loader != null) {
            String query = ((BalanceLoader)loader).getQuery();
            if (query != null && !query.isEmpty()) {
                searchView.setQuery(query, false);
                searchView.setIconified(false);
                searchView.requestFocus();
                if (cameraScan != null) {
                    cameraScan.setVisible(false);
                }
                SearchAnimation.openSearchStyle((AppCompatActivity) getActivity(), searchView);
            } else if (getArguments() != null && getArguments().containsKey(EXTRA_SEARCH)) {
                searchView.setQuery(getArguments().getString(EXTRA_SEARCH), false);
                searchView.setIconified(false);
                // Setting the text alone is not relied on to reload, so the loader gets the
                // argument text explicitly.
                updateQuery(getArguments().getString(EXTRA_SEARCH));
                searchView.requestFocus();
                if (cameraScan != null) {
                    cameraScan.setVisible(false);
                }
                SearchAnimation.openSearchStyle((AppCompatActivity) getActivity(), searchView);
            } else {
                searchView.setQuery("", false);
                searchView.setIconified(true);
            }
        }
    }

    /**
     * called by FragmentManager
     * @param item
     * @see FragmentManager
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The up arrow behaves like the back key.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            // REQUEST_CODE_SCAN comes from AbstractCameraScanningFragment.
            case R.id.camera_scan:
                Intent intent = new Intent(getActivity(), BarcodeScanActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SCAN);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * @param s - capture that what is enteread into the search bar
     * @return
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false lets the SearchView run its default submit handling, since filtering
        // already happens on every text change.
        return false;
    }

    /**
     * @param newText - capture that what is entered into the search bar to perform appropriate action
     * @return
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Null or empty text becomes "", which turns each LIKE pattern into "%%" and matches any
        // non-null column, so the full list comes back. Only non-empty text is reported as
        // handled.
        if (newText == null || newText.length() == 0) {
            updateQuery("");
            return false;
        } else {
            updateQuery(newText);
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle bundle) {
        // The adapter, progress bar and views must exist before initLoader at the end.
        // onCreateLoader shows the progress bar, and a loader that already has data can deliver it
        // to onLoadFinished straight away.
        View v = inflater.inflate(R.layout.fragment_balanceselect, viewgroup, false);
        //create the BalanceAdapter
        mAdapter = new BalanceAdapter(true);
        limitedFetchText = (TextView) v.findViewById(R.id.limited_fetch_text);
        limitedFetchAppBar = (AppBarLayout) v.findViewById(R.id.balanceselect_limited_fetch_appbar);
        //find recycleview and empty text and progress bar
        balanceRecyclerView = (RecyclerView) v.findViewById(R.id.balance_recycler_view);
        balanceEmptyStateTextView = (TextView) v.findViewById(R.id.balance_empty_state);
        balanceProgressBar = (ProgressBar) v.findViewById(R.id.balance_progress_circle);
        balanceRecyclerView.setHasFixedSize(true);
        //we need to set layout manager for the recyclerview
        balanceRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        //set the adapter for the list
        balanceRecyclerView.setAdapter(mAdapter);
        //addItemDecoration in RecycleVIew
        balanceRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        //hide the keyboard whenever the list is scrolled
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change in scroll state, including the start of a drag, closes the soft
                // keyboard.
                Util.hideKeyboard(getActivity());
            }
        };
        //we need to add scroll listener with above
        balanceRecyclerView.addOnScrollListener(onScrollListener);

        // Initialize loader
        getActivity().getSupportLoaderManager().initLoader(LOADER_NUM, null, this);
        return v;
    }


    /**
     * called by FragmentManager to destroy fragment
     * @see FragmentManager
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader sits in the activity's loader manager, so it would outlive this fragment.
        // Because the instance is retained, onDestroy runs only when the fragment is really
        // removed, which is when the loader and its query are dropped.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_NUM);
    }

    /**
     * @param i
     * @param bundle
     * @return - Loader
     */
    @Override
    public Loader<TaskResults<List<BalanceAdapter.BalanceListEntry>>> onCreateLoader(int i, Bundle bundle) {
        //at first we need to make the form show processso make progressbar visible
        balanceProgressBar.setVisibility(View.VISIBLE);

        //create necessary variables with usersheredpreferences, applicationconfig to create balance loader
        SharedPreferences appPrefs = SharedPreferenceGetter.getUserPreferences(getContext());
        // Unset preferences give "", and the queries then compare site and location against an
        // empty string.
        String defaultSite = appPrefs.getString("default_site", "");
        String defaultStoreroom = appPrefs.getString("default_storeroom", "");
        IIMApplication app = ((IIMApplication)getActivity().getApplication());
        // Zero balances are hidden unless the config allows negative balances. For example,
        // allowNegativeBalance() true gives removeZeroes false, so every balance is listed. An
        // EXTRA_REMOVE_ZEROES argument overrides this either way.
        boolean removeZeroes = !app.getApplicationConfig().allowNegativeBalance();
        if (getArguments() != null && getArguments().containsKey(EXTRA_REMOVE_ZEROES)) {
            removeZeroes = getArguments().getBoolean(EXTRA_REMOVE_ZEROES);
        }
        // Without a "Wonum" argument, the loader builds no planned section and no ad hoc header.
        String wonum = null;
        if (getArguments() != null && getArguments().containsKey("Wonum")) {
            wonum = getArguments().getString("Wonum");
        }

        //create balance loader
        BalanceLoader loader = new BalanceLoader(getActivity(), defaultSite, defaultStoreroom, wonum, removeZeroes);
        return loader;
    }

    /**
     * @param loader
     * @param listTaskResults - result from loader after loading is finished
     */
    @Override
    public void onLoadFinished(Loader<TaskResults<List<BalanceAdapter.BalanceListEntry>>> loader, TaskResults<List<BalanceAdapter.BalanceListEntry>> listTaskResults) {
        // On failure the previous list and the view visibility stay as they were. The error is
        // only logged and shown in a toast.
        if (listTaskResults.successful()) {
            //after loading is successful we dont need progressbar, so make it invisible
            balanceProgressBar.setVisibility(View.GONE);

            //set the data to adapter from retrieved list task result
            boolean hadItems = mAdapter.getItemCount() > 0;
            // hadItems is taken before setData, so a crossfade runs only on a change from empty to
            // non-empty or back, not on every reload.
            mAdapter.setData(listTaskResults.getOutput());


            if (mAdapter.getItemCount() > 0) {
                //we got something in adapetr thus make list of inventory visible
                if (!hadItems) {
                    //do crossfaded animation when previous of list was empty
                    CrossfadeAnimation.animateCrossfadeTransition(balanceRecyclerView, balanceProgressBar, null);
                }
                balanceEmptyStateTextView.setVisibility(View.GONE);

                // The cast holds because BalanceLoader always builds its result with
                // LimitedTaskResultsBuilder. The message is formatted from the fetched and total
                // counts, for example 50 and 120.
                if (LimitedFetchUtils.isLengthLimited(listTaskResults)) {
                    LimitedFetchTaskResults<List<BalanceAdapter.BalanceListEntry>> limitedInspecFormResults = (LimitedFetchTaskResults<List<BalanceAdapter.BalanceListEntry>>) listTaskResults;
                    String limitedFetchMessage = getString(R.string.limited_fetch_text,
                            limitedInspecFormResults.getFetchedCount(),
                            limitedInspecFormResults.getTotalCount());
                    if (!TextUtils.isEmpty(limitedFetchMessage)) {
                        //if text is not null or empty update adapter, set limited text card view to visible
                        limitedFetchText.setText(limitedFetchMessage);
                        limitedFetchAppBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    limitedFetchAppBar.setVisibility(View.GONE);
                }
            } else {
                // An empty result hides both the list and the limit banner, crossfading to the
                // empty text only if rows were shown before.
                if (hadItems) {
                    //do crossfaded animation when previous of list was not empty
                    CrossfadeAnimation.animateCrossfadeTransition(balanceEmptyStateTextView, balanceProgressBar, null);
                }
                // hide the balance list and the limited fetch bar
                balanceRecyclerView.setVisibility(View.GONE);
                limitedFetchAppBar.setVisibility(View.GONE);
            }
            // Runs after the visibility changes so the RecyclerView redraws with the new data.
            mAdapter.notifyDataSetChanged();
        } else {
            //somehting went wrong, log error
            TaskUtils.logError(listTaskResults, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(getContext(),
                    R.string.load_balances_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * called by FragmentManager when wno longer needed
     * @see FragmentManager
     * @param loader
     */
    @Override
    public void onLoaderReset(Loader<TaskResults<List<BalanceAdapter.BalanceListEntry>>> loader) {
    }


    /**
     * updates the search query
     * @param queryValue - value to upadte
     */
    public void updateQuery(String queryValue) {
        // Requires the loader started in onCreateView. The cast relies on LOADER_NUM always
        // holding a BalanceLoader.
        BalanceLoader balanceLoader = (BalanceLoader)getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);
        balanceLoader.updateQuery(queryValue);
    }

    /**
     * Receives the selected balance
     */
    public interface BalanceReceiver {
        /**
         * onEvent calls this form when a scanned value matches exactly one balance.
         */
        void onBalanceSelected(Balance balance);
        void onBalanceSelected(Balance item, ImageView thumbnail, TextView itemNumTextView, int position);
    }

    /**
     * Runs the catalog queries off the main thread for one site, storeroom and optional work
     * order. It reloads whenever updateQuery changes the search text.
     */
    private static class BalanceLoader extends CatalogLoader<List<BalanceAdapter.BalanceListEntry>> {

        private String site;
        private String storeroom;
        private String wonum;
        /**
         * Starts as "", so the first load uses "%%" patterns and is not filtered by text.
         */
        private String query = "";
        private String itemNum = null;
        private boolean removeZeroes = false;

        BalanceLoader(Context context
                , String site, String storeroom, String wonum, boolean removeZeroes) {
            super(context);
            this.site = site;
            this.storeroom = storeroom;
            this.wonum = wonum;
            this.removeZeroes = removeZeroes;
        }

        /**
         * For a started loader, onContentChanged forces a new load. Otherwise it marks the content
         * as changed for the next start.
         */
        void updateQuery(String newQuery) {
            query = newQuery;
            onContentChanged();
        }

        String getQuery() {
            return query;
        }

        /**
         * ORMLite refresh fills the foreign item and inventory objects from their ids. Rotating
         * items also get their assets, matched on itemnum and the item's itemsetid.
         */
        private static void fillTheBalance(Balance balance, Dao<Item, Long> itemDao, Dao<Inventory, Long> inventoryDao,
                                          Dao<Asset, Long> assetDao) throws SQLException {
            itemDao.refresh(balance.item);
            inventoryDao.refresh(balance.inventory);
            if (balance.item != null && balance.item.rotating) {
                balance.assets = assetDao.queryBuilder().where().eq("itemnum", new SelectArg(balance.itemNum)).and().eq("itemsetid", balance.item.itemSetId).query();
            }
        }

        /**
         * Builds the flat list the adapter shows. With a work order, it holds a planned header,
         * then per planned material a pair of entries for each matching balance, then an ad hoc
         * header. After that come the other balances of the site and storeroom, up to maxResults
         * entries in total.
         */
        @Override
        protected TaskResults<List<BalanceAdapter.BalanceListEntry>> loadInBackground(InformerClient informerClient) {
            // These values are passed unchanged as the second BalanceListEntry argument.
            // plannedHeader is only an index offset in the arithmetic below.
            int sePQty = 2;
            int inRePQty = 3;
            int plannedHeader = 1;
            try {
                // Caps the whole list, headers included, with 50 as the fallback.
                long maxResults = ((IIMApplication) getContext().getApplicationContext()).getApplicationConfig()
                        .getMaxResults(50);
                // Totals reported as the partial-results counts. Planned balances add one to each.
                long storedResults = 0;
                long availableResults = 0;

                Dao<Balance, Long> balanceDao = informerClient.getCatalogDao(Balance.class);
                Dao<Item, Long> itemDao = informerClient.getCatalogDao(Item.class);
                Dao<Inventory, Long> inventoryDao = informerClient.getCatalogDao(Inventory.class);
                Dao<Asset, Long> assetDao = informerClient.getCatalogDao(Asset.class);
                List<BalanceAdapter.BalanceListEntry> toReturn = new ArrayList<>();
                // Record ids of balances already placed under a planned material. The ad hoc query
                // excludes them, so no balance is listed twice.
                List<Long>

                        reserved = new ArrayList<Long>();
                if (wonum != null) {
                    Dao<PlannedMaterial, Long> plannedMaterialDAO =
                            informerClient.getCatalogDao(PlannedMaterial.class);
                   QueryBuilder<PlannedMaterial, Long>  plannedMaterialBuilder = plannedMaterialDAO.queryBuilder();
                    toReturn.add(new BalanceAdapter.BalanceListEntry(getContext().getResources().getString(R.string.planned)));

                    Where<PlannedMaterial, Long>  plannedWhereClause = plannedMaterialBuilder
                            .orderBy("description", true).where();
                    // Only materials reserved for this work order at this site and storeroom with
                    // a reserved quantity above zero are used, sorted by description, at most
                    // maxResults of them.
                    plannedWhereClause.eq("siteid", new SelectArg(site)).and().eq("location", new SelectArg(storeroom)).and()
                            .eq("wonum", new SelectArg(wonum)).and().gt("reservedqty", 0);
                    LimitedFetchTaskResults<List<PlannedMaterial>> plannedResults = LimitedFetchUtils.queryAndCollectResults(
                            plannedMaterialBuilder, maxResults);
                    List<PlannedMaterial> planned = plannedResults.getOutput();
                    for (int i = 0; i < planned.size(); i++) {
                        PlannedMaterial pm = planned.get(i);
                        // Slot where the second entry of this material's first balance lands. With
                        // only the header in the list (size 1), newItemIndex is 2, and the first
                        // balance is detected by the size still being 1.
                        int newItemIndex = toReturn.size() + plannedHeader;
                        if (pm.inventoryId != null ) {
                            // or(5) joins the five LIKE tests into one OR, and and(2) joins that
                            // to the inventoryid test. For the query "A1", a balance of this
                            // inventory matches when any of the five columns contains "A1".
                            Where<Balance, Long> whereClause = balanceDao.queryBuilder().where()
                             .eq("inventoryid", pm.inventoryId)
                                    .like("itemnum", new SelectArg("%" + query + "%"))
                                    .like("itemdescription", new SelectArg("%" + query + "%"))
                                    .like("binnum", new SelectArg("%" + query + "%"))
                                    .like("lotnum", new SelectArg("%" + query + "%"))
                                    .like("conditioncode", new SelectArg("%" + query + "%")).or(5).and(2);

                            if (removeZeroes) {
                                whereClause.and().gt("curbal", 0.0);
                            }
                            List<Balance> queriedResult = whereClause.query();
                            for (Balance balance : queriedResult) {
                                fillTheBalance(balance, itemDao, inventoryDao, assetDao);
                                // Copies the reservation details onto each balance so the adapter
                                // can show them.
                                balance.plannedQty = pm.reservedQty;
                                balance.invReseveIdLocal = pm.getRecordId();
                                balance.resType = pm.resType;
                                storedResults++;
                                availableResults++;
                                reserved.add(balance.getRecordId());
                                if (toReturn.size() == newItemIndex - plannedHeader)
                                {
                                    //Adding plannedHeader empty text (not null) so that it won't be removed later...
                                    toReturn.add(new BalanceAdapter.BalanceListEntry(balance, sePQty));
                                    //...only add the second header between sepp and inplan if different bins or one
                                    // doesn't exist (don't want header between inplan items in same bin)
                                    if (balance.inventory.binNum == null || balance.binNum == null || !balance
                                            .inventory.binNum.equals(balance.binNum)){
                                        // The null holds slot newItemIndex so that a later balance
                                        // in the inventory's own bin can take that slot through
                                        // set().
                                        toReturn.add(null);
                                    }
                                    toReturn.add(new BalanceAdapter.BalanceListEntry(balance, inRePQty));
                                }
                                else {
                                    // A later balance in the inventory's bin replaces whatever
                                    // occupies slot newItemIndex. One in another bin is appended
                                    // after it.
                                    if ( balance.inventory.binNum != null && balance.inventory.binNum.equals(balance.binNum) ){
                                        toReturn.set(newItemIndex, new BalanceAdapter.BalanceListEntry(balance, inRePQty));
                                    }
                                    else {
                                        //Item with diff bin
                                        toReturn.add(new BalanceAdapter.BalanceListEntry(balance, inRePQty));
                                    }
                                }
                            }
                            //If no other planned items with same ID added to list then remove the empty text
                            if (toReturn.size() > newItemIndex && toReturn.get(newItemIndex) == null)
                            {
                                // A placeholder that no same-bin balance replaced is dropped. For
                                // example, the list [header, A, null, B] becomes [header, A, B].
                                toReturn.remove(newItemIndex);
                            }
                        }
                    }

                 // Added after the planned section even when that section found nothing.
                 toReturn.add(new BalanceAdapter.BalanceListEntry(getContext().getResources().getString(R.string.adhoc)));
                }
                // Headers and planned entries use up the cap. For example, with maxResults 50 and
                // 12 entries already in the list, at most 38 ad hoc balances are fetched, and none
                // when the list is already full.
                if (toReturn.size() < maxResults) {
                    QueryBuilder<Balance, Long> balanceBuilder = balanceDao.queryBuilder();
                    // This is the same text filter as the planned query, but here and(2) joins the
                    // OR with the site-and-location condition, and rows are sorted by item
                    // description.
                    Where<Balance, Long> whereClause = balanceBuilder.orderBy("itemdescription", true).where();
                    whereClause.eq("siteid", new SelectArg(site)).and()
                            .eq("location", new SelectArg(storeroom));
                        whereClause
                                .like("itemnum", new SelectArg("%" + query + "%"))
                                .like("itemdescription", new SelectArg("%" + query + "%"))
                                .like("binnum", new SelectArg("%" + query + "%"))
                                .like("lotnum", new SelectArg("%" + query + "%"))
                                .like("conditioncode", new SelectArg("%" + query + "%")).or(5).and(2);
                        if (removeZeroes) {
                            whereClause.and().gt("curbal", 0.0);
                        }
                        // notIn is added only for a non-empty list, so without planned balances
                        // there is no record id filter.
                        if (reserved.size() > 0)
                            whereClause.and().notIn("recordid", reserved);

                    LimitedFetchTaskResults<List<Balance>> balancesResults = LimitedFetchUtils.queryAndCollectResults(
                            balanceBuilder, maxResults - toReturn.size());
                    List<Balance> queriedResult = balancesResults.getOutput();
                    if (queriedResult != null) {
                        // For example, 3 planned balances plus 38 fetched of 120 available give
                        // stored 41 and available 123.
                        storedResults += balancesResults.getFetchedCount();
                        availableResults += balancesResults.getTotalCount();
                        for (Balance balance : queriedResult) {
                            fillTheBalance(balance, itemDao, inventoryDao, assetDao);
                            toReturn.add(new BalanceAdapter.BalanceListEntry(balance));
                        }
                    }
                }
                // The stored and available counts travel with the output, and onLoadFinished
                // builds the limit banner text from them.
                return new LimitedTaskResultsBuilder<List<BalanceAdapter.BalanceListEntry>>()
                        .setOutput(toReturn).specifyPartialResults(storedResults, availableResults).build();
            } catch (SQLException e) {
                // Any SQLException, whether in the planned or the ad hoc part, discards the
                // partial list and returns only the message and the exception.
                return new LimitedTaskResultsBuilder<List<BalanceAdapter.BalanceListEntry>>()
                        .setMessage(getContext().getString(R.string.failed_to_load_balances))
                        .setException(e).build();
            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus rejects a second registration of the same subscriber, so registration is
        // checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // An empty adapter may still be loading, so the progress circle is shown until
        // onLoadFinished hides it.
        if (mAdapter == null || mAdapter.getItemCount() == 0) {
            balanceProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        Util.hideKeyboard(getContext());
        // Scan events reach this fragment only while it is resumed.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Puts the toolbar style back in case the fragment leaves while a search is still open.
        SearchAnimation.closeSearchStyle((AppCompatActivity) getActivity(), searchView);
        super.onDetach();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent scanEvent) {
        // Counts the listed balances whose bin or item number equals the scanned value, each
        // balance at most once. Header entries have no model and are skipped.
        String queryValue = scanEvent.getValue();
        List<BalanceAdapter.BalanceListEntry> bals = mAdapter.getData();
        Balance currentBalance = null;
        int resultCount = 0;
        for (int i = 0; i < bals.size(); i++) {
            Balance bal = bals.get(i).model;
            if (bal != null && (queryValue.equals(bal.binNum) || queryValue.equals(bal.itemNum) || queryValue.equals(bal.itemNum) || queryValue.equals(bal.binNum))) {
                resultCount++;
                currentBalance = bal;
            }
        }
        // A unique match is handed straight to the host. For example, a bin holding three balances
        // gives resultCount 3, and the value goes into the open search field instead.
        if (resultCount == 1) {
            ((BalanceReceiver) getActivity()).onBalanceSelected(currentBalance);
        } else {
            searchView.setQuery(queryValue, false);
            searchView.setIconified(false);
            searchView.requestFocus();
            if (cameraScan != null) {
                cameraScan.setVisible(false);
            }
        }
    }

    /**
     * Used by ItemDetailTransition. This is null until onCreateOptionsMenu has run.
     */
    @Override
    public SearchView getSearchView() {
        return searchView;
    }


}
