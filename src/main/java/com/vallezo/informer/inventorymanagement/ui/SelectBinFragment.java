/*
 * Shows a searchable list of bins in one site's storeroom and hands the picked or newly typed bin
 * number back to the host activity. The LOAD_ITEM_BALANCE argument picks one of two loaders on the
 * activity's loader manager. BinLoader lists storeroom bins and puts bins holding a balance of the
 * given item first, under headers. ItemBalanceLoader lists that item's balances directly. Search
 * text from the SearchView, a scanned value or the EXTRA_SEARCH argument goes to the active loader
 * through updateQuery, which stores it and reloads, and each load's callback fills the shared
 * adapter and switches between the list, progress and empty views.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.StoreroomBinAdapter;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.StoreroomBinInfo;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.inventorymanagement.utility.CrossfadeAnimation;
import com.vallezo.informer.inventorymanagement.utility.SearchAnimation;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.inventorymanagement.utility.fetchlimit.LimitedFetchTaskResults;
import com.vallezo.informer.inventorymanagement.utility.fetchlimit.LimitedFetchUtils;
import com.vallezo.informer.inventorymanagement.utility.fetchlimit.LimitedTaskResultsBuilder;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as its own loader callback for BinLoader and its own query listener; balance mode uses
 * the inner ItemBalanceLoaderCallback instead, so a given instance creates only one of the two
 * loaders.
 */
public class SelectBinFragment extends AbstractCameraScanningFragment
        implements InformerLoaderCallbacks<List<StoreroomBinInfo>>, SearchView.OnQueryTextListener {

    /**
     * Argument flag; when true and the fragment is not in balance mode, the menu offers a create
     * action for typing a new bin number.
     */
    public static final String ARGUMENT_CAN_PICK = "CanPick";
    /**
     * Argument key for the item number; when it is absent, BinLoader skips its balance lookup and
     * ItemBalanceLoader returns an empty list.
     */
    public static final String ARGUMENT_ITEM = "ItemNum";

    /**
     * Argument flag choosing the mode: true runs ItemBalanceLoader under
     * R.id.task_loader_item_balance, false runs BinLoader under LOADER_NUM; a missing key reads as
     * false.
     */
    public static final String LOAD_ITEM_BALANCE = "loaditemBalance";

    /**
     * Argument key for search text applied when the menu is built and the BinLoader holds no query
     * yet.
     */
    private static final String EXTRA_SEARCH = "EXTRA_SEARCH";

    /**
     * Loader id for BinLoader; every lookup of the bin loader uses it, so it must not clash with
     * other loaders on the same activity.
     */
    private final int LOADER_NUM = 14364;

    private RecyclerView binRecyclerView;

    private TextView binEmptyStateTextView;
    private ProgressBar binProgressBar;
    /**
     * Shared by both modes: bin results go in through setData and balance results through
     * setBalanceData.
     */
    private StoreroomBinAdapter mAdapter;

    private SearchView mSearchView;
    /**
     * The camera scan item and the create item each exist in only one of the two menu layouts, so
     * either may be null and each use checks for it.
     */
    private MenuItem mCameraScan;
    private MenuItem create;

    /**
     * Banner shown when BinLoader's result was cut off at the fetch limit.
     */
    private TextView limitedFetchText;
    private AppBarLayout limitedFetchAppBar;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps its fields across configuration changes, and the loaders
        // live on the activity's loader manager, so onCreateView reconnects to them rather than
        // starting over.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_binselect, container, false);

        limitedFetchText = (TextView) v.findViewById(R.id.limited_fetch_text);
        limitedFetchAppBar = (AppBarLayout) v.findViewById(R.id.balanceselect_limited_fetch_appbar);

        mAdapter = new StoreroomBinAdapter();
        binRecyclerView = (RecyclerView) v.findViewById(R.id.bin_recycler_view);
        binEmptyStateTextView = (TextView) v.findViewById(R.id.bin_empty_state);
        binProgressBar = (ProgressBar) v.findViewById(R.id.bin_progress_circle);
        binRecyclerView.setHasFixedSize(true);
        binRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        binRecyclerView.setAdapter(mAdapter);
        binRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        // Hides the soft keyboard whenever the scroll state changes, so the search keyboard does
        // not stay over the list; onScrolled adds nothing.
        RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Util.hideKeyboard(getActivity());
            }
        };
        binRecyclerView.addOnScrollListener(listener);

        // Arguments must be set before the view is created. initLoader reuses an existing loader
        // with the same id, such as one kept across a rotation, and creates one only when none
        // exists.
        if (getArguments().getBoolean(LOAD_ITEM_BALANCE)){
            getActivity().getSupportLoaderManager().initLoader(R.id.task_loader_item_balance, null, new ItemBalanceLoaderCallback());
        }else{
            getActivity().getSupportLoaderManager().initLoader(LOADER_NUM, null, this);
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Removes items already in the menu so only this fragment's items show.
        menu.clear();
        // This is null in balance mode, because that mode never creates LOADER_NUM, so the query
        // restore below runs only for BinLoader.
        Loader<TaskResults<List<StoreroomBinInfo>>> loader =
                getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);

        MenuItem searchItem;
        // Create is offered only when picking is allowed outside balance mode; otherwise the
        // layout with the camera scan item is used, and the two layouts give the search item
        // different ids.
        if (getArguments() != null &&
                getArguments().containsKey(ARGUMENT_CAN_PICK) &&
                getArguments().getBoolean(ARGUMENT_CAN_PICK) &&
                !getArguments().getBoolean(LOAD_ITEM_BALANCE)){
            inflater.inflate(R.menu.menu_search_create, menu);
            searchItem = menu.findItem(R.id.action_search);
        }else{
            inflater.inflate(R.menu.menu_search_camerascan, menu);
            searchItem = menu.findItem(R.id.search);
        }
        mCameraScan = menu.findItem(R.id.camera_scan);
        create = menu.findItem(R.id.action_create);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(getString(R.string.search_bins));

        // Restores the search state when the menu is rebuilt. A query already held by the loader
        // wins, then the EXTRA_SEARCH argument, which is also passed to updateQuery to reload.
        // Otherwise the search view starts collapsed and empty.
        if (loader != null){
            String query = ((BinLoader) loader).getQuery();

            if (!TextUtils.isEmpty(query)){
                mSearchView.setQuery(query, false);
                mSearchView.setIconified(false);
                mSearchView.requestFocus();

                if(mCameraScan != null)
                    mCameraScan.setVisible(false);

                SearchAnimation.openSearchStyle((AppCompatActivity) getActivity(), mSearchView);

            } else if (getArguments() != null && getArguments().containsKey(EXTRA_SEARCH)){
                mSearchView.setQuery(getArguments().getString(EXTRA_SEARCH), false);
                mSearchView.setIconified(false);
                updateQuery(getArguments().getString(EXTRA_SEARCH));
                mSearchView.requestFocus();

                if(mCameraScan != null)
                    mCameraScan.setVisible(false);

                SearchAnimation.openSearchStyle((AppCompatActivity) getActivity(), mSearchView);
            } else {
                mSearchView.setQuery("", false);
                mSearchView.setIconified(true);
            }
        }
        // Applied in every case, after any restored search state.
        SearchAnimation.enableInlineSearchStyle((AppCompatActivity) getActivity(), mSearchView);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Set each time the menu is prepared. Expanding search hides the scan and create items and
        // switches the bar to the search style, and closing brings them back.
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCameraScan != null)
                    mCameraScan.setVisible(false);
                if (create != null){
                    create.setVisible(false);
                }
                SearchAnimation.openSearchStyle((AppCompatActivity) getActivity(), mSearchView);
                mSearchView.requestFocus();
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if(mCameraScan != null)
                    mCameraScan.setVisible(true);
                if (create != null){
                    create.setVisible(true);
                }

                SearchAnimation.closeSearchStyle((AppCompatActivity) getActivity(), mSearchView);

                // Returning false lets SearchView run its default close, which clears the text and
                // collapses the view.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_create:
                createBin();
                return true;
            case android.R.id.home:
                // The up arrow behaves like the back button.
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a dialog for a new bin number, prefilled with the current search text. It looks up
     * BinLoader, so it is reached only from the create item, which appears only outside balance
     * mode.
     */
    private void createBin(){
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        LayoutInflater binInflater = getActivity().getLayoutInflater();
        View dialogView = binInflater.inflate(R.layout.dialog_enter_text, null);

        b.setTitle(R.string.enter_new_bin_number);
        BinLoader loader = (BinLoader) getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);
        final String query = loader.getQuery();

        // Maximum bin number length, enforced by the input filter and checked again before the
        // value is returned.
        final int binLength = 8;

        final EditText binNumber = (EditText) dialogView.findViewById(R.id.dialog_edittext);
        binNumber.setSingleLine(true);
        binNumber.setHint(R.string.new_bin_number);
        binNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The LengthFilter also applies to setText, so a prefilled query longer than 8 characters
        // is cut to its first 8.
        binNumber.setFilters(new InputFilter[] {new InputFilter.LengthFilter(binLength)});
        if (query != null && !query.isEmpty()){
            binNumber.setText(query);
        }
        // OK returns the typed text as a new bin; an empty field still returns a bin, with an
        // empty number.
        b.setPositiveButton(R.string.OK, (dialog, which) -> {
            String binNum = binNumber.getText().toString();

            if (binNum.length() > binLength){
                Toast.makeText(getContext(), getString(R.string.bin_max_chars, binLength), Toast.LENGTH_LONG).show();
            } else {
                returnBinSelection(binNum);
            }
        });

        // Cancel does nothing beyond the dialog's default dismissal.
        b.setNegativeButton(R.string.cancel, (dialog, which) -> {

        });

        b.setView(dialogView);

        AlertDialog dialog = b.create();
        // Asks for the keyboard to appear as soon as the dialog shows.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Makes the keyboard's Done key act like OK. Unlike the button, this path must dismiss the
        // dialog itself, and returning true marks the action as handled.
        binNumber.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String binNum = v.getText().toString();

                if (binNum.length() > binLength) {
                    Toast.makeText(getContext(), getString(R.string.bin_max_chars, binLength), Toast.LENGTH_LONG).show();
                } else {
                    returnBinSelection(binNum);
                }
                dialog.dismiss();
                return true;
            }
            return false;
        });

        dialog.show();
    }

    /**
     * Every change, including clearing the text, goes to updateQuery, which reloads the active
     * list; an empty string makes the bin filter match every bin in the storeroom.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // called when the query text is changed by the user
        if(newText == null || newText.length() == 0) {
            updateQuery("");
            return false;
        }

        updateQuery(newText);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting adds nothing, since filtering already follows each text change.
        return false;
    }

    @Override
    public void onDestroy(){
        // Destroys only the loader this mode created, so it does not outlive the fragment on the
        // activity's loader manager.
        if (getArguments().getBoolean(LOAD_ITEM_BALANCE)){
            getActivity().getSupportLoaderManager().destroyLoader(R.id.task_loader_item_balance);
        }else{
            getActivity().getSupportLoaderManager().destroyLoader(LOADER_NUM);
        }
        super.onDestroy();
    }

    @Override
    public void onPause(){
        // Paired with registration in onResume, so scan events reach the fragment only while it is
        // resumed.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Undoes the search styling applied to the activity's action bar.
        SearchAnimation.resetActionBar((AppCompatActivity) getActivity());

        super.onDetach();
    }

    /**
     * Runs on the main thread because it touches the SearchView. Puts the scanned value in the
     * search box without submitting, then expands the box.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event){
        String itemNum = event.getValue();
        mSearchView.setQuery(itemNum, false);
        mSearchView.setIconified(false);
    }

    /**
     * The host activity must implement BinReceiver, or the cast throws ClassCastException; only
     * the bin number is set on the returned object.
     */
    private void returnBinSelection(String binNumber){
        BinReceiver receiver = (BinReceiver) getActivity();
        StoreroomBinInfo returnBin = new StoreroomBinInfo(binNumber);
        receiver.receiveBin(returnBin);
    }

    /**
     * Called only for LOADER_NUM. Site and Storeroom are required, while the item number may be
     * null, which makes BinLoader list bins without the matching-balance section.
     */
    @Override
    public Loader<TaskResults<List<StoreroomBinInfo>>> onCreateLoader(int id, Bundle args) {
        binProgressBar.setVisibility(View.VISIBLE);

        String site = getArguments().getString("Site");
        String storeroom = getArguments().getString("Storeroom");
        String itemnum = getArguments().getString(ARGUMENT_ITEM);

        if (site == null || storeroom == null){
            throw new NullPointerException("Insufficient input to SelectBinFragment");
        }

        return new BinLoader(getActivity(), site, storeroom, itemnum);
    }

    /**
     * hadItems is read before setData so the crossfade runs only on a change: to the list when
     * rows first appear, to the empty text when a list that had rows becomes empty.
     */
    @Override
    public void onLoadFinished(Loader<TaskResults<List<StoreroomBinInfo>>> loader, TaskResults<List<StoreroomBinInfo>> data) {
        if (data.successful()) {
            boolean hadItems = mAdapter.getItemCount() > 0;
            mAdapter.setData(data.getOutput());
            binProgressBar.setVisibility(View.GONE);
            if (mAdapter.getItemCount() > 0) {
                if (!hadItems) {
                    CrossfadeAnimation.animateCrossfadeTransition(binRecyclerView, binProgressBar, null);
                }
                binEmptyStateTextView.setVisibility(View.GONE);

                // A length-limited result shows a banner with the fetched and total counts, for
                // example 50 fetched of 120.
                if (LimitedFetchUtils.isLengthLimited(data)){
                    LimitedFetchTaskResults<List<StoreroomBinInfo>> results = (LimitedFetchTaskResults<List<StoreroomBinInfo>>) data;
                    String limitedFetchText = getString(R.string.limited_fetch_text, results.getFetchedCount(), results.getTotalCount());

                    if (!TextUtils.isEmpty(limitedFetchText)) {
                        this.limitedFetchText.setText(limitedFetchText);
                        this.limitedFetchAppBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    limitedFetchAppBar.setVisibility(View.GONE);
                }
            } else {
                binRecyclerView.setVisibility(View.GONE);
                binEmptyStateTextView.setVisibility(View.VISIBLE);
                limitedFetchAppBar.setVisibility(View.GONE);
                if (hadItems) {
                    CrossfadeAnimation.animateCrossfadeTransition(binEmptyStateTextView, binProgressBar, null);
                }
            }

            mAdapter.notifyDataSetChanged();
        } else {
            // On failure the previous rows stay, the error is logged and a toast is shown.
            TaskUtils.logError(data, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(getContext(), R.string.load_balances_failed, Toast.LENGTH_LONG).show();
            binProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskResults<List<StoreroomBinInfo>>> loader) {
    }

    /**
     * Stores the query on the current mode's loader and calls onContentChanged on it, which
     * reloads if the loader is started; the loader for the mode must already exist.
     */
    public void updateQuery(String query){
        if (getArguments().getBoolean(LOAD_ITEM_BALANCE)) {
            ((ItemBalanceLoader) getActivity().getSupportLoaderManager().getLoader(R.id.task_loader_item_balance)).updateQuery(query);
            return;
        }
        BinLoader loader = (BinLoader)
                getActivity().getSupportLoaderManager()
                        .getLoader(LOADER_NUM);

        loader.updateQuery(query);
    }

    @Override
    public void onResume(){
        super.onResume();

        EventBus.getDefault().register(this);

        // Forces a fresh load on every resume, so returning from another screen shows current
        // data; the progress bar stays until a load callback hides it.
        binProgressBar.setVisibility(View.VISIBLE);
        Loader<?> activeLoader = getActivity().getSupportLoaderManager().getLoader(
                getArguments().getBoolean(LOAD_ITEM_BALANCE) ? R.id.task_loader_item_balance : LOADER_NUM);
        if (activeLoader != null) {
            activeLoader.onContentChanged();
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Implemented by the host activity to receive the picked or created bin.
     */
    public interface BinReceiver {
        void receiveBin(StoreroomBinInfo bin);
    }

    /**
     * Loads the bins of one site and storeroom that match the search text. It is static, so it
     * holds no reference to the fragment, and it keeps the current query across reloads.
     */
    private static class BinLoader extends CatalogLoader<List<StoreroomBinInfo>> {

        private String site;
        private String storeroom;
        private String itemnum;
        /**
         * Starts empty, so the first load matches every bin.
         */
        private String query = "";

        BinLoader(Context context, String site, String storeroom, String itemnum){
            super(context);
            this.site = site;
            this.storeroom = storeroom;
            this.itemnum = itemnum;
        }

        void updateQuery(String q){
            query = q;
            onContentChanged();
        }

        String getQuery(){
            return query;
        }

        /**
         * Runs off the main thread. With an item number, it first finds that item's balances whose
         * bin matches the query. If any exist, it returns a matching-balances header, those
         * balances' bins, an other-balances header and the remaining matching bins; otherwise it
         * returns just the matching bins.
         */
        @Override
        protected TaskResults<List<StoreroomBinInfo>> loadInBackground(InformerClient client) {
            try {
                // Cap on rows fetched for the limited part of the result, read from the
                // application config.
                long limit = ((IIMApplication) getContext().getApplicationContext()).getApplicationConfig().getMaxResults(50);
                Dao<StoreroomBinInfo, String> binInfoDao = client.getCatalogDao(StoreroomBinInfo.class);
                Dao<Balance,String> balanceDao = client.getCatalogDao(Balance.class);
                //attempt to narrow results based on if a balance exists matching this search query
                List<Balance> matchingBalances = new ArrayList<>();
                if (itemnum != null) {
                    // Builds siteid = site AND location = storeroom AND itemnum = itemnum AND
                    // (binnum LIKE %query% OR binnum IS NULL): or(2) joins the last two clauses,
                    // then and(4) joins the remaining four. With query A1, a balance in bin XA12
                    // or with no bin matches.
                    matchingBalances = balanceDao.queryBuilder()
                            .where().eq("siteid", new SelectArg(site))
                            .eq("location", new SelectArg(storeroom))
                            .eq("itemnum", new SelectArg(itemnum))
                            .like("binnum", new SelectArg("%"+query+"%"))
                            .isNull("binnum")
                            .or(2)
                            .and(4)
                            .query();
                }

                QueryBuilder<StoreroomBinInfo, String> results = binInfoDao.queryBuilder();

                List<StoreroomBinInfo> bins;

                if (matchingBalances.size() > 0) {
                    List<String> foundBins = new ArrayList<>();

                    bins = new ArrayList<>();
                    //attempt to continue using narrowed results
                    bins.add(StoreroomBinInfo.createHeader(getContext().getResources().getString(R.string.matching_balances)));
                    for (Balance matchingBal : matchingBalances) {
                        // A balance with no bin has no bin row to look up, and a bin number with
                        // no row in this storeroom is skipped. foundBins records the bins added,
                        // so they are left out of the second list.
                        if (matchingBal.binNum != null) {
                            StoreroomBinInfo bin = binInfoDao.queryBuilder()
                                    .where().eq("siteid", new SelectArg(site))
                                    .and().eq("location", new SelectArg(storeroom))
                                    .and().eq("binnum", matchingBal.binNum)
                                    .queryForFirst();
                            if (bin != null) {
                                foundBins.add(matchingBal.binNum);
                                bins.add(bin);
                            }
                        }
                    }

                    bins.add(StoreroomBinInfo.createHeader(getContext().getResources().getString(R.string.other_balances)));
                    // Builds (siteid = site AND location = storeroom) AND ((binnum LIKE %query%
                    // AND binnum NOT IN foundBins) OR binnum IS NULL), in ascending bin order.
                    results
                            .orderBy("binnum",true)
                            .where().eq("siteid", new SelectArg(site))
                            .eq("location", new SelectArg(storeroom))
                            .and(2)
                            .like("binnum", new SelectArg("%" + query + "%"))
                            .notIn("binnum", foundBins)
                            .and(2)
                            .isNull("binnum")
                            .or(2)
                            .and(2);

                    LimitedFetchTaskResults<List<StoreroomBinInfo>> partialResults;

                    // Fetches at most limit rows and also carries the total count used for the
                    // banner.
                    partialResults = LimitedFetchUtils.queryAndCollectResults(results, limit);

                    if (partialResults.getOutput() != null) {
                        bins.addAll(partialResults.getOutput());
                    }

                    LimitedTaskResultsBuilder<List<StoreroomBinInfo>> builder = new LimitedTaskResultsBuilder<>();

                    // The fetched count leaves out the two header rows, and the total adds the
                    // bins found above. For example, 3 found bins plus 50 of 120 other bins give
                    // 55 rows, reported as 53 of 123.
                    return  builder
                            .setOutput(bins)
                            .specifyPartialResults(bins.size() - 2, partialResults.getTotalCount() + foundBins.size())
                            .build();

                } else {
                    // Builds (siteid = site AND location = storeroom) AND (binnum LIKE %query% OR
                    // binnum IS NULL), in ascending bin order.
                    results.orderBy("binnum", true)
                            .where()
                            .eq("siteid", site)
                            .eq("location", storeroom)
                            .and(2)
                            .like("binnum", new SelectArg("%" + query + "%"))
                            .isNull("binnum")
                            .or(2)
                            .and(2);

                    return LimitedFetchUtils.queryAndCollectResults(results, limit);
                }
            } catch (SQLException e) {
                // A database error becomes an unsuccessful result carrying the exception, which
                // onLoadFinished logs and reports with a toast.
                return new TaskResultsBuilder<List<StoreroomBinInfo>>()
                        .setMessage(getContext().getString(R.string.failed_to_load_balances))
                        .setException(e)
                        .build();
            }
        }
    }

    /**
     * Loads the balances of one item in one site and storeroom whose bin matches the search text
     * or is empty, with no fetch limit; a null item number gives an empty, successful result.
     */
    public static class ItemBalanceLoader extends CatalogLoader<List<Balance>> {

        private String site;
        private String storeroom;
        private String itemnum;
        private String query = "";

        public ItemBalanceLoader(Context context, String site, String storeroom, String itemnum){
            super(context);
            this.site = site;
            this.storeroom = storeroom;
            this.itemnum = itemnum;
        }

        void updateQuery(String q){
            query = q;
            onContentChanged();
        }

        @Override
        protected TaskResults<List<Balance>> loadInBackground(InformerClient client) {
            ((IIMApplication) getContext().getApplicationContext()).getApplicationConfig().getMaxResults(50);
            try {
                Dao<Balance,String> balanceDao = client.getCatalogDao(Balance.class);

                List<Balance> balances = new ArrayList<>();
                if (itemnum != null) {
                    // site, location and item must match; the bin must match the query or be empty
                    balances = balanceDao.queryBuilder()
                            .where().eq("siteid", new SelectArg(site))
                            .eq("location", new SelectArg(storeroom))
                            .eq("itemnum", new SelectArg(itemnum))
                            .like("binnum", new SelectArg("%" + query + "%"))
                            .isNull("binnum")
                            .or(2)
                            .and(4)
                            .query();
                }
                return new TaskResultsBuilder<List<Balance>>()
                        .setOutput(balances)
                        .build();
            } catch (SQLException e) {
                return new TaskResultsBuilder<List<Balance>>()
                        .setMessage(getContext().getString(R.string.failed_to_load_bin_info))
                        .setException(e)
                        .build();
            }
        }
    }

    /**
     * Loader callbacks for balance mode. The class is non-static so it can reach the fragment's
     * arguments, adapter and views.
     */
    public class ItemBalanceLoaderCallback implements InformerLoaderCallbacks<List<Balance>>{
        @Override
        public Loader<TaskResults<List<Balance>>> onCreateLoader(int id, Bundle args) {
            String site = getArguments().getString("Site");
            String storeroom = getArguments().getString("Storeroom");
            String itemnum = getArguments().getString(ARGUMENT_ITEM);

            return new SelectBinFragment.ItemBalanceLoader(getContext(), site, storeroom, itemnum);
        }

        @Override
        public void onLoadFinished(Loader<TaskResults<List<Balance>>> loader, TaskResults<List<Balance>> data) {
            if (data.successful()) {
                boolean hadItems = mAdapter.getItemCount() > 0;
                mAdapter.setBalanceData(data.getOutput());
                binProgressBar.setVisibility(View.GONE);
                if (mAdapter.getItemCount() > 0) {
                    if (!hadItems) {
                        CrossfadeAnimation.animateCrossfadeTransition(binRecyclerView, binProgressBar, null);
                    }
                    binEmptyStateTextView.setVisibility(View.GONE);
                } else {
                    if (hadItems) {
                        CrossfadeAnimation.animateCrossfadeTransition(binEmptyStateTextView, binProgressBar, null);
                    }
                    binRecyclerView.setVisibility(View.GONE);
                    binEmptyStateTextView.setVisibility(View.VISIBLE);
                }

                mAdapter.notifyDataSetChanged();
            } else {
                TaskUtils.logError(data, Constants.INFORMER_APP_LOGGER);
                Toast.makeText(getContext(), R.string.load_balances_failed, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onLoaderReset(Loader<TaskResults<List<Balance>>> loader) {

        }
    }

    /**
     * Lets a host receive a chosen balance.
     */
    public interface IssueBinPicker{
        public void issueBin(Balance balance);
    }

}
