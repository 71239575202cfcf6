/*
 * Shows a searchable list of shipments for the user's default site that still have incomplete
 * lines bound for the default storeroom, and feeds typed or scanned text back into the search.
 * onCreateView sets up the list and starts loader 22 on the activity's LoaderManager, and
 * onCreateLoader builds a ShipmentLoader from the default_site and default_storeroom preferences.
 * Each change to the SearchView text, including text set by a ScanEvent received while the
 * fragment is resumed, updates the loader's query and triggers a reload. The loader runs a capped,
 * filtered query, then drops shipments that have no lines for the storeroom or whose lines are all
 * complete. onLoadFinished chooses between the list, the empty-state text and the limited-fetch
 * bar showing fetched against total counts.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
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
import com.vallezo.informer.inventorymanagement.controllers.ShipmentAdapter;
import com.vallezo.informer.inventorymanagement.model.Shipment;
import com.vallezo.informer.inventorymanagement.model.ShipmentLine;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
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
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @see com.vallezo.informer.inventorymanagement.controllers.ShipmentAdapter for display of result.
 */
public class SelectShipmentFragment extends AbstractCameraScanningFragment implements
        InformerLoaderCallbacks<List<Shipment>>, SearchView.OnQueryTextListener {

    /**
     * Created in onCreateView and filled by onLoadFinished; onResume only redraws it, which is why
     * it checks for null there.
     */
    private ShipmentAdapter mAdapter;
    /**
     * Set in onCreateOptionsMenu, then used by onEvent and onDetach, so it is null until the
     * options menu has been created.
     */
    private SearchView searchView;
    /**
     * Loader id used by initLoader, getLoader and destroyLoader on the activity's shared
     * LoaderManager, so it must not clash with ids used by other fragments in the same activity,
     * such as 28 in SelectShipmentLineFragment.
     */
    private final int LOADER_NUM = 22;
    private RecyclerView shipmentRecyclerView;
    private ProgressBar shipmentProgressBar;
    private TextView shipmentEmptyState;

    // app bar showing the fetched count against the total count when results are limited
    private AppBarLayout limitedFetchAppBar;
    private TextView limitedFetchText;

    public interface ShipmentSelector {
        /**
         * Called when a shipment has been selected.
         */
        void updateShipment(String shipmentnum, String carrier, String slipNum, long recordId);
    }

    public SelectShipmentFragment() {
        // mandatory empty constructor.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps its fields across configuration changes, so onCreate is not
        // repeated on rotation and onDestroy only runs when the fragment is really removed.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the activity or other fragments so that only the search menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // The SearchView comes from the action_search item's action view, and this fragment
        // receives its text changes.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search_shipment));

        // animating the search bar transition
        SearchAnimation.animateToSearch((AppCompatActivity) getActivity(), searchView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_shipmentselect, container, false);

        limitedFetchText = (TextView) view.findViewById(R.id.limited_fetch_text);
        limitedFetchAppBar = (AppBarLayout) view.findViewById(R.id.ship_limited_fetch_appbar);
        
        // A fresh adapter on each view creation; it stays empty until the loader delivers results.
        mAdapter = new ShipmentAdapter();

        shipmentRecyclerView = (RecyclerView) view.findViewById(R.id.shipment_recycler_view);
        shipmentRecyclerView.setHasFixedSize(true);
        shipmentRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        shipmentRecyclerView.setAdapter(mAdapter);
        shipmentRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        // hides the keyboard when scrolling
        RecyclerView.OnScrollListener myListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Called on every scroll state change, including the change back to idle, so the
                // keyboard is closed as soon as the user touches the list.
                Util.hideKeyboard(getActivity());
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        };
        shipmentRecyclerView.addOnScrollListener(myListener);

        shipmentProgressBar = (ProgressBar) view.findViewById(R.id.shipment_progress_circle);
        shipmentEmptyState = (TextView) view.findViewById(R.id.shipment_empty_state);

        // If a loader with id 22 already exists, the LoaderManager reuses it and redelivers its
        // last result instead of calling onCreateLoader; otherwise onCreateLoader builds a new
        // ShipmentLoader.
        getActivity().getSupportLoaderManager().initLoader(LOADER_NUM, null, this);
        return view;
    }

    @Override
    public Loader<TaskResults<List<Shipment>>> onCreateLoader(int id, Bundle args) {
        // The progress bar is shown only when a new loader is built; onLoadFinished hides it on
        // success.
        shipmentProgressBar.setVisibility(View.VISIBLE);
        SharedPreferences preferences = SharedPreferenceGetter.getUserPreferences(getContext());

        // Preferences are read only when the loader is created, so changes to the defaults take
        // effect only after the loader is destroyed and rebuilt.
        String siteid = preferences.getString("default_site", null);
        String location = preferences.getString("default_storeroom", null);
        // get the bundle that has been passed in
        Bundle bundle = getArguments();

        // getArguments may return null, in which case the flag is false.
        boolean shouldLimitSearch = bundle != null && bundle.getBoolean("should_limit_search", false);
        return new ShipmentLoader(getActivity(), siteid, location, shouldLimitSearch);
    }

    @Override
    public void onLoadFinished(Loader<TaskResults<List<Shipment>>> loader, TaskResults<List<Shipment>> results) {
        if (results.successful()) {
            // setData runs first so that getItemCount below reflects the new results rather than
            // the previous list.
            mAdapter.setData(results.getOutput());
            shipmentProgressBar.setVisibility(View.GONE);

            if (mAdapter.getItemCount() > 0) {
                shipmentRecyclerView.setVisibility(View.VISIBLE);
                shipmentEmptyState.setVisibility(View.GONE);

                // The bar appears only for a non-empty list whose results are marked as limited;
                // the text is filled from the fetched and total counts set by
                // ShipmentLoader.loadInBackground.
                if (LimitedFetchUtils.isLengthLimited(results)) {
                    LimitedFetchTaskResults<List<Shipment>> shipmentResults = (LimitedFetchTaskResults<List<Shipment>>) results;
                    // call setText to populate the text contents in TextView
                    limitedFetchText.setText(getString(R.string.limited_fetch_text, shipmentResults.getFetchedCount(), shipmentResults.getTotalCount()));
                    limitedFetchAppBar.setVisibility(View.VISIBLE);
                } else {
                    // limitedFetchAppBar is hidden from the layout
                    limitedFetchAppBar.setVisibility(View.GONE);
                }
            } else {
                // the recycler view is hidden from the layout
                shipmentRecyclerView.setVisibility(View.GONE);
                // empty state TextView is visible in the layout
                shipmentEmptyState.setVisibility(View.VISIBLE);
                // An empty result always hides the limited-fetch bar, even if the query was
                // capped.
                limitedFetchAppBar.setVisibility(View.GONE);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            TaskUtils.logError(results, Constants.INFORMER_APP_LOGGER);
            // On failure the previous list stays on screen and only the log entry and toast report
            // the error.
            Toast.makeText(getContext(), R.string.load_purchaseorders_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskResults<List<Shipment>>> loader) {

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView, because filtering already
        // happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke triggers a new database load, so the list narrows as the user types.
        updateQuery(newText);
        return true;
    }

    public void updateQuery(String query) {
        // Must run after onCreateView has called initLoader; before that, getLoader returns null
        // and the call below fails.
        ShipmentLoader loader = (ShipmentLoader) getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);
        loader.updateQuery(query);
    }

    @Override
    public void onDetach() {
        // closeSearchStyle closes the search bar and the style of the toolbar
        SearchAnimation.closeSearchStyle((AppCompatActivity) getActivity(), searchView);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means scan events are only handled while
        // the fragment is resumed.
        EventBus.getDefault().register(this);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        // hides the keyboard when the fragment gets destroyed
        Util.hideKeyboard(getContext());
        // Because the instance is retained, this runs only on real removal; destroying loader 22
        // means the next fragment gets a new loader with fresh preferences and an empty query.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_NUM);
        super.onDestroy();
    }

    /**
     * MAIN thread mode lets the handler change the SearchView directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent scanEvent) {
        final String scanValue = scanEvent.getValue();

        // Setting the query text fires onQueryTextChange, which calls updateQuery and reloads;
        // passing false means the query is not submitted, and setIconified(false) expands the
        // search field so the scanned value is visible.
        searchView.setQuery(scanValue, false);
        searchView.setIconified(false);
    }


    private static class ShipmentLoader extends CatalogLoader<List<Shipment>> {

        /**
         * With the initial empty query each pattern becomes "%%", which matches every non-null
         * value, so the first load is filtered only by site.
         */
        private String query = "";
        private boolean shouldLimitSearch;
        /**
         * storeroom is not used in setWhere; it filters the shipment lines inside
         * loadInBackground.
         */
        private String siteid, storeroom;

        ShipmentLoader(Context context, String siteid, String location, boolean shouldLimitSearch){
            super(context);
            this.siteid = siteid;
            this.storeroom = location;
            this.shouldLimitSearch = shouldLimitSearch;
        }

        void updateQuery(String query) {
            // The new query is stored before the content-changed signal, so the next
            // loadInBackground builds its WHERE clause from it.
            this.query = query;
            onContentChanged(); // this calls onStartLoading() of the Loader.
        }

        /**
         * Builds ORDER BY shipmentnum ASC with WHERE (shipmentnum LIKE ? OR carrier LIKE ? OR
         * packingslipnum LIKE ?) AND siteid = ?; or(3) joins the three most recent clauses, and
         * and(2) joins that group with the site test. The query "AB" becomes "%AB%" in each LIKE,
         * and SelectArg passes it as a bound parameter rather than splicing it into the SQL, but
         * "%" or "_" typed by the user still act as wildcards.
         */
        private void setWhere(QueryBuilder<Shipment, Long> shipmentBuilder) throws SQLException {
            // setting the query order
            shipmentBuilder.orderBy("shipmentnum", true)
                    // any of the three fields matches the query, and the site matches
                    .where()
                        .like("shipmentnum", new SelectArg("%" + query + "%"))
                        .like("carrier", new SelectArg("%" + query + "%"))
                        .like("packingslipnum", new SelectArg("%" + query + "%"))
                    .or(3)
                    .eq("siteid", siteid)
                .and(2);
        }

        @Override
        protected TaskResults<List<Shipment>> loadInBackground(InformerClient client) {
            try {
                QueryBuilder<Shipment, Long> shipmentBuilder = client.<Shipment, Long>getCatalogDao(Shipment.class).queryBuilder();
                setWhere(shipmentBuilder);

                // The configured maximum result count is narrowed to int and used as the row cap
                // for the shipment query.
                int limit = (int) ((IIMApplication)getContext().getApplicationContext()).getApplicationConfig().getMaxResults(50);

                // Runs the query with the cap applied; the returned results carry both the fetched
                // list and the total number of matches.
                LimitedFetchTaskResults<List<Shipment>> results = LimitedFetchUtils.queryAndCollectResults(shipmentBuilder, limit);

                List<Shipment> shipments = results.getOutput();

                // Captured before any shipments are removed so that it can be compared with the
                // total count at the end.
                long fetchedCount = shipments.size();
                Dao<ShipmentLine, Long> shipmentLineDao = client.getCatalogDao(ShipmentLine.class);

                // Shipments are removed in place with remove(i--), so the element that shifts into
                // slot i is checked next: removing index 2 sets i to 1, and the loop increment
                // brings it back to 2, which now holds the former index 3.
                for (int i = 0; i < shipments.size(); i++) {
                    Shipment shipment = shipments.get(i);
                    // One extra query per shipment, counting only lines whose tostoreloc equals
                    // the default storeroom.
                    List<ShipmentLine> shipmentLines = shipmentLineDao.queryBuilder().where().eq("shipmentid", shipment.getRecordId()).and().eq("tostoreloc", storeroom).query();

                    if (shipmentLines.size() == 0) {
                        // the shipment has no lines for this storeroom
                        shipments.remove(i--);
                        continue;
                    }

                    // The count starts at the number of lines and is reduced for each incomplete
                    // line, which leaves the number of completed lines.
                    long shipmentLineCount = shipmentLines.size();

                    for (ShipmentLine shipmentLine : shipmentLines) {
                        // a line with a missing quantity or with receivedQty < shippedQty
                        // is not complete
                        if (shipmentLine.receivedQty == null
                                || shipmentLine.shippedQty == null
                                || shipmentLine.receivedQty < shipmentLine.shippedQty) {
                            shipmentLineCount--;
                        }
                    }

                    // The per-storeroom counts are stored on the shipment object, which is what
                    // the adapter receives.
                    shipment.numLinesForStoreroom = shipmentLines.size();
                    shipment.numCompletedForStoreroom = shipmentLineCount;

                    // shipments whose lines are all complete are dropped
                    if (shipment.numCompletedForStoreroom >= shipment.numLinesForStoreroom) {
                        shipments.remove(i--);
                    }
                }

                // The fetched count reported is the number of shipments left after filtering. If
                // every match was fetched, the total is set to the same number; otherwise the
                // original total is kept. With a cap of 50 and 120 matches, 50 fetched and 30
                // remaining gives (30, 120). With 40 matches all fetched and 25 remaining, it
                // gives (25, 25).
                return new LimitedTaskResultsBuilder<List<Shipment>>().setOutput(shipments).specifyPartialResults(shipments.size(), fetchedCount == results.getTotalCount() ? shipments.size() : results.getTotalCount()).build();
            } catch (SQLException e) {
                // A database error becomes a failed result, which onLoadFinished logs and reports
                // with a toast.
                return new TaskResultsBuilder<List<Shipment>>()
                        .setSuccessful(false).setException(e)
                        .setMessage(getContext().getString(R.string.failed_to_load_po_models))
                        .build();
            }
        }

    }
}
