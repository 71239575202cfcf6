/*
 * Shows a searchable list of count balances for the user's default site and storeroom, loaded in
 * the background by a CountBalanceLoader kept in the activity's LoaderManager under LOADER_NUM.
 * The loader owns all query state: the search text and the today and discrepancy flags. The search
 * box, scan events and the two filter buttons change that state and call onContentChanged, which
 * reruns the query. onLoadFinished then passes the rows to the adapter and switches between the
 * list, the empty-state text and the progress circle. The filter and query methods look the loader
 * up and cast it, so they need initLoader in onCreateView to have run first.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.CountAdapter;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.inventorymanagement.utility.CrossfadeAnimation;
import com.vallezo.informer.inventorymanagement.utility.FilterInfo;
import com.vallezo.informer.inventorymanagement.utility.ItemDetailTransition;
import com.vallezo.informer.inventorymanagement.utility.SearchAnimation;
import com.vallezo.informer.inventorymanagement.utility.fetchlimit.LimitedFetchTaskResults;
import com.vallezo.informer.inventorymanagement.utility.fetchlimit.LimitedFetchUtils;
import com.vallezo.informer.inventorymanagement.utility.fetchlimit.LimitedTaskResultsBuilder;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskUtils;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the loader's callbacks and as the search box listener, and gives ItemDetailTransition
 * access to its SearchView.
 */
public class CountFragment extends AbstractCameraScanningFragment implements InformerLoaderCallbacks<List<Balance>>, SearchView.OnQueryTextListener, ItemDetailTransition.SearchableFragment{
    private CountAdapter mAdapter;
    private RecyclerView countRecyclerView;
    private TextView countEmptyStateTextView;
    private ProgressBar countProgressBar;
    private TextView limitedFetchText;
    private MenuItem cameraScan;
    private SearchView searchView;
    /**
     * Loader id in the activity-wide LoaderManager; whatever loader is stored under it is cast to
     * CountBalanceLoader throughout, so no other loader of the same activity may use it.
     */
    private final int LOADER_NUM = 17;
    /**
     * Argument key for a search string that pre-fills the search box and the loader query when the
     * menu is built.
     */
    public static final String EXTRA_SEARCH = "EXTRA_SEARCH";
    /**
     * Argument key for a parcelable FilterInfo whose raw SQL is added to every query of the
     * loader.
     */
    public static final String ARGUMENT_FILTER = "FilterInfo";
    private View discrepancyBorder;
    private View todayBorder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps the fragment instance across configuration changes, while the list state itself
        // survives in the activity's loader.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the menu so only this fragment's search and camera items remain
        // after inflation.
        menu.clear();
        inflater.inflate(R.menu.menu_search_camerascan, menu);

        final MenuItem item = menu.findItem(R.id.search);
        cameraScan = menu.findItem(R.id.camera_scan);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search_counts));
        SearchAnimation.enableInlineSearchStyle((AppCompatActivity) getActivity(), searchView);

        // Null if the menu is built before onCreateView has called initLoader; the search box then
        // keeps its default state.
        Loader<TaskResults<List<Balance>>> loader = getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);
        if(loader != null){
            CountBalanceLoader balanceLoader = (CountBalanceLoader) loader;
            // A non-empty query held by the loader takes precedence over EXTRA_SEARCH, so text
            // typed before a rotation is restored instead of the launch search.
            if(balanceLoader.getQuery() != null && !balanceLoader.getQuery().isEmpty()){
                searchView.setQuery(balanceLoader.getQuery(), false);
                searchView.setIconified(false);
                searchView.requestFocus();
                if(cameraScan != null){
                    cameraScan.setVisible(false);
                }
                SearchAnimation.openSearchStyle((AppCompatActivity) getActivity(), searchView);
            }else if(getArguments() != null && getArguments().containsKey(EXTRA_SEARCH)){
                searchView.setQuery(getArguments().getString(EXTRA_SEARCH), false);
                searchView.setIconified(false);
                // Also pushes the argument text into the loader, which makes the query non-empty
                // and starts a reload; later menu rebuilds then take the first branch.
                updateQuery(getArguments().getString(EXTRA_SEARCH));
                searchView.requestFocus();
                if(cameraScan != null){
                    cameraScan.setVisible(false);
                }
                SearchAnimation.openSearchStyle((AppCompatActivity) getActivity(), searchView);
            }else{
                searchView.setQuery("", false);
                searchView.setIconified(true);
            }

        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Re-registered each time the menu is prepared; opening the search hides the camera item,
        // and closing it shows the item again.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraScan != null){
                    cameraScan.setVisible(false);
                }
                SearchAnimation.openSearchStyle((AppCompatActivity) getActivity(), searchView);
                searchView.requestFocus();
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (cameraScan != null){
                    cameraScan.setVisible(true);
                }
                SearchAnimation.closeSearchStyle((AppCompatActivity) getActivity(), searchView);
                // Returning false lets SearchView carry out its own close handling after the style
                // is reset.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup card, Bundle args) {
        View rootView = inflater.inflate(R.layout.fragment_item_count, card, false);
        limitedFetchText = (TextView) rootView.findViewById(R.id.limited_fetch_text);
        mAdapter = new CountAdapter();
        countRecyclerView = (RecyclerView) rootView.findViewById(R.id.count_recycler_view);
        countEmptyStateTextView = (TextView) rootView.findViewById(R.id.count_empty_state);
        countProgressBar = (ProgressBar) rootView.findViewById(R.id.count_progress_circle);
        countRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        countRecyclerView.setLayoutManager(layoutManager);
        countRecyclerView.setAdapter(mAdapter);
        countRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        // do an initial load; results are preserved across orientation changes.
        getActivity().getSupportLoaderManager().initLoader(LOADER_NUM, null, this);

        this.discrepancyBorder = rootView.findViewById(R.id.item_count_discrepancy_border);
        this.todayBorder = rootView.findViewById(R.id.item_count_today_border);

        // Flips the flag on the loader, which starts a reload, then reads the flag back to colour
        // the border, so the border follows the loader state and not a local copy.
        rootView.findViewById(R.id.item_count_discrepancy_button).setOnClickListener((view) ->
        {
            toggleDiscrepancyFilter();

            boolean show = getDiscrepancyFilter();

            updateDiscrepancyBorder(show);
        });

        rootView.findViewById(R.id.item_count_today_button).setOnClickListener((view) ->
        {
            toggleTodayFilter();

            boolean show = getTodayFilter();

            updateTodayBorder(show);
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shown on every resume; onLoadFinished hides it again.
        countProgressBar.setVisibility(View.VISIBLE);
        EventBus.getDefault().register(this);
        // A view recreated after rotation starts with its layout colours, so the borders are
        // repainted from the flags kept in the loader.
        updateDiscrepancyBorder(getDiscrepancyFilter());
        updateTodayBorder(getTodayFilter());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void toggleTodayFilter()
    {
        Loader<TaskResults<List<Balance>>> loader = getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);

        ((CountBalanceLoader)loader).today = !((CountBalanceLoader)loader).today;

        // Reloads at once if the loader is started; otherwise the change is recorded and picked up
        // when the loader next starts.
        loader.onContentChanged();
    }

    public boolean getTodayFilter()
    {
        // Requires the loader to exist; the flag is read directly from the loader's field.
        return ((CountBalanceLoader)getActivity().getSupportLoaderManager().getLoader(LOADER_NUM)).today;
    }

    public void toggleDiscrepancyFilter()
    {
        Loader<TaskResults<List<Balance>>> loader = getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);

        ((CountBalanceLoader)loader).discrepancy = !((CountBalanceLoader)loader).discrepancy;

        loader.onContentChanged();
    }

    public boolean getDiscrepancyFilter()
    {
        return ((CountBalanceLoader)getActivity().getSupportLoaderManager().getLoader(LOADER_NUM)).discrepancy;
    }

    private void updateDiscrepancyBorder(boolean show)
    {
        // Primary dark marks an active filter and light gray an inactive one; updateTodayBorder
        // uses the same scheme.
        if(show)
        {
            this.discrepancyBorder.setBackgroundResource(R.color.colorPrimaryDark);
        }
        else
        {
            this.discrepancyBorder.setBackgroundResource(R.color.gray_light);
        }
    }

    private void updateTodayBorder(boolean show)
    {
        if(show)
        {
            this.todayBorder.setBackgroundResource(R.color.colorPrimaryDark);
        }
        else
        {
            this.todayBorder.setBackgroundResource(R.color.gray_light);
        }
    }

    @Override
    public Loader<TaskResults<List<Balance>>> onCreateLoader(int id, Bundle args) {
        // Runs only when no loader with this id exists yet, so site, storeroom and filter are
        // fixed for the loader's lifetime; preferences changed later have no effect until a new
        // loader is created. A missing preference gives an empty string.
        countProgressBar.setVisibility(View.VISIBLE);
        countEmptyStateTextView.setVisibility(View.GONE);
        SharedPreferences preferences = SharedPreferenceGetter.getUserPreferences(getContext());
        String siteid = preferences.getString("default_site", "");
        String storeroom = preferences.getString("default_storeroom", "");
        FilterInfo filterInfo = null;
        if(getArguments() != null && getArguments().containsKey(ARGUMENT_FILTER)){
            filterInfo = getArguments().getParcelable(ARGUMENT_FILTER);
        }
        return new CountBalanceLoader(getContext(), siteid, storeroom, filterInfo);
    }

    @Override
    public void onLoadFinished(Loader<TaskResults<List<Balance>>> loader, TaskResults<List<Balance>> results) {
        countProgressBar.setVisibility(View.GONE);
        // On failure the error is logged and a toast is shown; the previous list stays in the
        // adapter and the progress circle stays hidden.
        if (!results.successful() || results.getOutput() == null) {
            TaskUtils.logError(results, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(getContext(), R.string.load_balances_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // Captured before setData so the crossfade only runs when the list goes from empty to
        // filled. For example, 0 rows to 12 rows fades the list in, while 12 rows to 15 rows only
        // updates the text.
        final boolean hadItems = mAdapter.getItemCount() > 0;
        mAdapter.setData(results.getOutput());

        if(mAdapter.getItemCount() > 0){
            if(!hadItems) {
                CrossfadeAnimation.animateCrossfadeTransition(countRecyclerView, countProgressBar, null);
            }
            countEmptyStateTextView.setVisibility(View.GONE);
            if (LimitedFetchUtils.isLengthLimited(results)) {
                // A capped fetch reports fetched and total counts, for instance 50 of 230 when the
                // cap is 50.
                LimitedFetchTaskResults<List<Balance>> limited = (LimitedFetchTaskResults<List<Balance>>) results;
                limitedFetchText.setText(getString(R.string.limited_fetch_text, limited.getFetchedCount(), limited.getTotalCount()));
            } else {
                limitedFetchText.setText(limitedFetchText.getResources().getString(R.string.items_in_count, results.getOutput().size()));
            }
        }
        else{
            // Fades to the empty state only when rows were shown before; otherwise the text is
            // simply made visible. In both cases the list is hidden.
            if(hadItems) {
                CrossfadeAnimation.animateCrossfadeTransition(countEmptyStateTextView, countProgressBar, null);
            } else {
                countEmptyStateTextView.setVisibility(View.VISIBLE);
            }
            countRecyclerView.setVisibility(View.GONE);
            limitedFetchText.setText(limitedFetchText.getResources().getString(R.string.items_in_count, results.getOutput().size()));
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<TaskResults<List<Balance>>> loader) {
        // intentionally blank
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns false so SearchView performs its default submit; filtering already happens on
        // each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke updates the loader query and reruns the search; returning true marks the
        // change as handled.
        updateQuery(newText);
        return true;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        // Puts the scanned value into an expanded search box without submitting it, and hides the
        // camera item the way opening the search does.
        String id = event.getValue();
        searchView.setIconified(false);
        searchView.setQuery(id, false);
        if(cameraScan != null){
            cameraScan.setVisible(false);
        }
    }

    /**
     * Stores the text on the loader, which reloads through onContentChanged.
     */
    public void updateQuery(String query){
        Loader<TaskResults<List<Balance>>> loader = getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);

        ((CountBalanceLoader)loader).updateQuery(query);
    }

    /**
     * Static, so the loader holds no reference to the fragment and its state outlives recreated
     * fragment instances; the enclosing class reads and writes today and discrepancy directly.
     */
    private static class CountBalanceLoader extends CatalogLoader<List<Balance>> {
        private String site;
        private String storeroom;
        private FilterInfo filter;
        /**
         * With an empty query each LIKE pattern becomes "%%", which matches any non-null column
         * value, so the search group does not narrow the results.
         */
        private String query = "";
        private boolean today = false;
        private boolean discrepancy = false;

        CountBalanceLoader(Context context, String site, String storeroom, FilterInfo filter) {
            super(context);
            this.site = site;
            this.storeroom = storeroom;
            this.filter = filter;
        }

        void updateQuery(String query) {
            this.query = query;
            onContentChanged();
        }

        public String getQuery(){return query;}

        @Override
        protected TaskResults<List<Balance>> loadInBackground(InformerClient informerClient) {
            try {
                // Maximum number of rows handed to queryAndCollectResults, taken from the
                // application config with 50 as the argument.
                long maxResultLimit = ((IIMApplication) getContext().getApplicationContext()).getApplicationConfig().getMaxResults(50);
                QueryBuilder<Balance, ?> balanceBuilder = informerClient.getCatalogDao(Balance.class).queryBuilder();
                // Results are sorted by item description in ascending order.
                Where where = balanceBuilder.orderBy("ITEMDESCRIPTION", true).where();
                // Without a filter, and(3) joins site, location and the OR group of the three LIKE
                // clauses. With a filter, ORMLite's clause stack is combined: or(3) joins
                // the three LIKE clauses, then and(4) joins site, location, the raw filter and
                // that OR group. For example, a query of "ab" matches rows whose itemnum,
                // itemdescription or binnum contains "ab".
                if(this.filter == null) {
                    where.eq("SITEID", new SelectArg(this.site)).eq("LOCATION", new SelectArg(this.storeroom))
                            .like("itemnum", new SelectArg("%" + query + "%")).like("itemdescription", new SelectArg("%" + query + "%")).like("binnum", new SelectArg("%" + query + "%")).or(3).and(3);
                } else {
                    where.eq("SITEID", new SelectArg(this.site)).eq("LOCATION", new SelectArg(this.storeroom)).raw(this.filter.filter)
                            .like("itemnum", new SelectArg("%" + query + "%")).like("itemdescription", new SelectArg("%" + query + "%")).like("binnum", new SelectArg("%" + query + "%")).or(3).and(4);
                }
                // Uses SQLite date functions to keep rows whose physcntdate lies on the current
                // local day, from midnight today up to midnight tomorrow.
                if(today){
                    where.and().raw("date(physcntdate) >= date('now','localtime') and date(physcntdate) < date('now','+1 day','localtime')");
                }
                // Keeps rows whose current balance differs from the physical count and that are
                // not yet reconciled.
                if(discrepancy){
                    where = where.and().raw("curbal != physcnt AND reconciled = 0");
                }
                where.and().isNotNull("itemdescription");
                where.and().eq("itemrotating", false);
                where.and().eq("stagingbin", false);
                where.and().eq("itemtype", "ITEM");
                // Before this call the fixed conditions drop rows with a null itemdescription,
                // rotating items, staging bins and any itemtype other than ITEM. The returned
                // result carries fetched and total counts for the limited-fetch text.
                LimitedFetchTaskResults<List<Balance>> balances = LimitedFetchUtils.queryAndCollectResults(balanceBuilder, maxResultLimit);
                List<Balance> balanceList = balances.getOutput();
                if (balanceList != null) {
                    for (Balance balance : balanceList) {
                        // Loads the full Item and Inventory rows into each balance's related
                        // objects, one refresh per DAO per balance, so the cost grows with the row
                        // count up to the cap.
                        informerClient.getCatalogDao(Item.class).refresh(balance.item);
                        informerClient.getCatalogDao(Inventory.class).refresh(balance.inventory);
                    }
                }
                return balances;
            } catch (SQLException e) {
                // onLoadFinished treats a result that is unsuccessful or has no output as a
                // failure and shows the load-failed toast.
                return new LimitedTaskResultsBuilder<List<Balance>>()
                        .setMessage("Failed to load count balances")
                        .setException(e)
                        .build();
            }
        }
    }

    @Override
    public SearchView getSearchView() {
        // Null until onCreateOptionsMenu has run.
        return searchView;
    }

    @Override
    public void onPause() {
        // Matches the registration in onResume, so scan events only reach the fragment while it is
        // resumed.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }
}
