/*
 * Shows a searchable list of purchase orders with open lines for the user's default site and
 * storeroom, filled in by typing or by a barcode scan. onCreateLoader reads the site and storeroom
 * from user preferences into a PurchaseOrderLoader stored in the activity's loader manager, and
 * each search change goes to that loader through updateQuery. In the background the loader fetches
 * orders whose ponum, description or status match and that have lines, up to the configured
 * maximum, then looks up each order's lines for that site and storeroom and drops orders with no
 * such lines or with every line covered. onLoadFinished then updates the list, the empty-state
 * text and the limited-fetch banner.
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
import android.text.TextUtils;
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
import com.vallezo.informer.inventorymanagement.controllers.PurchaseOrderAdapter;
import com.vallezo.informer.inventorymanagement.model.POLine;
import com.vallezo.informer.inventorymanagement.model.PurchaseOrder;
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

public class SelectPurchaseOrderFragment extends AbstractCameraScanningFragment implements
        InformerLoaderCallbacks<List<PurchaseOrder>>,
        SearchView.OnQueryTextListener {

    public static final String EXTRA_SEARCH = "EXTRA_SEARCH";

    /**
     * Loader id in the activity's loader manager; it must differ from the person screen's 19.
     */
    private final int LOADER_NUM = 18;

    private RecyclerView poRecyclerView;
    private ProgressBar poProgressBar;
    private PurchaseOrderAdapter mAdapter;
    private SearchView searchView;
    private TextView poEmptyState;
    private TextView limitedFetchText;
    private AppBarLayout limitedFetchAppBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The fragment instance survives configuration changes, so its fields persist while its
        // views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search_po));
        SearchAnimation.animateToSearch((AppCompatActivity) getActivity(), searchView);
        // The loader outlives a rebuilt menu, so its stored query is read back to restore the
        // search text, for example after a rotation.
        Loader loader = getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);
        if (loader != null) {
            String previousQuery = ((PurchaseOrderLoader) loader).getQuery();
            // A null or empty earlier query leaves the search view showing the hint.
            if (!TextUtils.isEmpty(previousQuery)) {
                searchView.setQuery(previousQuery, false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poselect, container, false);

        limitedFetchText = (TextView) view.findViewById(R.id.limited_fetch_text);
        limitedFetchAppBar = (AppBarLayout) view.findViewById(R.id.po_limited_fetch_appbar);
        mAdapter = new PurchaseOrderAdapter();
        poRecyclerView = (RecyclerView) view.findViewById(R.id.po_recycler_view);
        poRecyclerView.setHasFixedSize(true);
        poRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        poRecyclerView.setAdapter(mAdapter);
        poRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Util.hideKeyboard(getActivity());
            }
        };
        poRecyclerView.addOnScrollListener(onScrollListener);

        // Assigned before initLoader below, because onCreateLoader makes this progress bar visible
        // and can run during that call.
        poProgressBar = (ProgressBar) view.findViewById(R.id.po_progress_circle);
        poEmptyState = (TextView) view.findViewById(R.id.po_empty_state);
        // Start the loader
        getActivity().getSupportLoaderManager().initLoader(LOADER_NUM, null, this);
        return view;
    }

    @Override
    public Loader<TaskResults<List<PurchaseOrder>>> onCreateLoader(int id, Bundle args) {
        this.poProgressBar.setVisibility(View.VISIBLE);
        SharedPreferences sharedPreferences = SharedPreferenceGetter.getUserPreferences(getContext());
        // Either value is null when the preference is unset. They are fixed for the loader's
        // lifetime, since initLoader reuses an existing loader, so a later change of preference
        // does not reach a running one.
        String currentSite = sharedPreferences.getString("default_site", null);
        String currentStoreroom = sharedPreferences.getString("default_storeroom", null);
        return new PurchaseOrderLoader(getActivity(), currentSite, currentStoreroom);
    }

    @Override
    public void onLoadFinished(Loader<TaskResults<List<PurchaseOrder>>> loader,
                               TaskResults<List<PurchaseOrder>> data) {
        if (data.successful()) {
            mAdapter.setData(data.getOutput());
            // Hidden directly, without the crossfade used on the person screen.
            poProgressBar.setVisibility(View.GONE);
            if (mAdapter.getItemCount() > 0) {
                poRecyclerView.setVisibility(View.VISIBLE);
                poEmptyState.setVisibility(View.GONE);
                // Only limited results carry the counts, so the cast follows the check; the counts
                // are the ones computed after the storeroom filter in loadInBackground.
                if (LimitedFetchUtils.isLengthLimited(data)) {
                    LimitedFetchTaskResults results = (LimitedFetchTaskResults) data;
                    limitedFetchText.setText(getString(
                            R.string.limited_fetch_text,
                            results.getFetchedCount(),
                            results.getTotalCount()
                    ));
                    limitedFetchAppBar.setVisibility(View.VISIBLE);
                } else {
                    limitedFetchAppBar.setVisibility(View.GONE);
                }
            } else {
                poRecyclerView.setVisibility(View.GONE);
                poEmptyState.setVisibility(View.VISIBLE);
                limitedFetchAppBar.setVisibility(View.GONE);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            // On failure the list and views keep their previous state under the toast.
            TaskUtils.logError(data, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(getContext(),
                    R.string.load_purchaseorders_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskResults<List<PurchaseOrder>>> loader) {

    }

    public void updateQuery(String query) {
        // Requires the loader created in onCreateView, so this is called only between onCreateView
        // and onDestroy.
        PurchaseOrderLoader loader = (PurchaseOrderLoader)
                getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);
        loader.updateQuery(query);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scans reach this screen only while it is in the foreground, between onResume and
        // onPause.
        EventBus.getDefault().register(this);
        // update anything that might have changed while we were away
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        String code = event.getValue();
        // Sets the scanned code as the search text without submitting it, then expands the search
        // view.
        searchView.setQuery(code, false);
        searchView.setIconified(false);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        updateQuery(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView; filtering already happens on every text
        // change.
        return false;
    }

    @Override
    public void onDetach() {
        SearchAnimation.closeSearchStyle((AppCompatActivity) getActivity(), searchView);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Needed because the loader belongs to the activity's manager and would otherwise outlive
        // this fragment.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_NUM);
        super.onDestroy();
    }

    /**
     * Static, so it keeps no reference to the fragment; it holds the site, storeroom and current
     * query used by every load.
     */
    private static class PurchaseOrderLoader extends CatalogLoader<List<PurchaseOrder>> {
        private String siteid;
        private String storeroom;

        private String query = "";

        PurchaseOrderLoader(Context context, String siteid, String storeroom) {
            super(context);
            this.siteid = siteid;
            this.storeroom = storeroom;
        }

        void updateQuery(String query) {
            this.query = query;
            onContentChanged();
        }

        /**
         * Read by onCreateOptionsMenu to put the earlier search text back.
         */
        public String getQuery() {
            return this.query;
        }

        /**
         * ORMLite's Where keeps clauses on a stack: or(3) joins the three LIKE clauses and and(2)
         * joins that group with the line-count test, giving (ponum LIKE p OR description LIKE p OR
         * status LIKE p) AND numLines <> 0. Example: query "APPR" keeps orders with at least one
         * line whose ponum, description or status contains "APPR".
         */
        private void setWhere(QueryBuilder<PurchaseOrder, Long> queryBuilder) throws SQLException {
            queryBuilder
                    .orderBy("ponum", true)
                    .where()
                    .like("ponum", new SelectArg("%" + query + "%"))
                    .like("description", new SelectArg("%" + query + "%"))
                    .like("status", new SelectArg("%" + query + "%"))
                    .or(3)
                    // PO should not have 0 lines
                    .ne("numLines", 0)
                    .and(2);
        }

        @Override
        protected TaskResults<List<PurchaseOrder>> loadInBackground(InformerClient client) {
            try {
                QueryBuilder<PurchaseOrder, Long> queryBuilder = client.<PurchaseOrder, Long>getCatalogDao(PurchaseOrder.class).queryBuilder();
                setWhere(queryBuilder);
                IIMApplication application = (IIMApplication) (getContext().getApplicationContext());
                // The configured maximum, read through getMaxResults(50), caps how many orders the
                // first query returns; the storeroom filter below can only shrink that list
                // further.
                int maxResults = (int) application.getApplicationConfig().getMaxResults(50);
                LimitedFetchTaskResults<List<PurchaseOrder>> limitedPoResults = LimitedFetchUtils.queryAndCollectResults(queryBuilder, maxResults);
                List<PurchaseOrder> purchaseOrders = limitedPoResults.getOutput();

                // Number of orders fetched from the database before the storeroom filter; compared
                // with the total count below.
                long numberMatchingPo = purchaseOrders.size();

                Dao<POLine, Long> dao =  client.getCatalogDao(POLine.class);
                for (int i = 0; i < purchaseOrders.size(); i++) {
                    PurchaseOrder po = purchaseOrders.get(i);

                    // Find the lines of this PO for the site and storeroom (or without a storeroom).
                    List<POLine> lines = dao.queryBuilder()
                            .where()
                            .eq("poid", po.getRecordId())
                            .eq("tositeid", new SelectArg(siteid))
                            .raw("(storeloc == ? OR storeloc IS NULL)", new SelectArg("storeloc", storeroom))
                            .and(3)
                            .query();

                    // remove purchase orders without lines at this storeroom.
                    if (lines.size() == 0) {
                        // Removing shifts the next order into index i. Example: removing the order
                        // at index 2 moves the one at index 3 down to 2; i-- makes it 1 and the
                        // loop's increment brings it back to 2.
                        purchaseOrders.remove(i);
                        // decrement Index so that we don't skip an element.
                        i--;
                        continue;
                    }

                    // Starts by counting every line as complete and subtracts one for each open
                    // line. Example: 4 lines, one with received 3 plus pending 1 below ordered 5,
                    // gives 3 complete; 3 is less than 4, so the order stays.
                    long completedPoLines = lines.size();

                    // remove purchase order if it is completed for this storeroom
                    for (POLine line: lines) {
                        // Null quantities are treated as 0 and written back onto the line objects
                        // before the comparison.
                        line.receivedQty = line.receivedQty == null ? 0 : line.receivedQty;
                        line.orderQty = line.orderQty == null ? 0 : line.orderQty;
                        line.pendingQty = line.pendingQty == null ? 0 : line.pendingQty;
                        if ((line.receivedQty + line.pendingQty) < line.orderQty) {
                            completedPoLines--;
                        }
                    }
                    po.numLinesForStoreroom = lines.size();
                    po.numCompletedForStoreroom = completedPoLines;
                    // An order is dropped when every line's received plus pending quantity reaches
                    // its ordered quantity.
                    if (po.numCompletedForStoreroom >= po.numLinesForStoreroom) {
                        purchaseOrders.remove(i);
                        // Same index adjustment as above, so the next order is not skipped.
                        i--;
                    }
                }

                int shownPoLines = purchaseOrders.size();
                // Both counts are of purchase orders, not lines. If the first query fetched every
                // match, the total becomes the count left after filtering, for example 30 fetched
                // of 30 with 10 dropped gives 20 of 20. Otherwise the database total is kept, so
                // 50 fetched of 120 with 8 dropped gives 42 of 120.
                long totalPoLineCount = numberMatchingPo == limitedPoResults.getTotalCount() ? shownPoLines : limitedPoResults.getTotalCount();

                return new LimitedTaskResultsBuilder<List<PurchaseOrder>>()
                        .setOutput(purchaseOrders)
                        .specifyPartialResults(shownPoLines, totalPoLineCount)
                        .build();
            } catch (SQLException e) {
                // Failure is set explicitly, so onLoadFinished takes its error branch, logs the
                // exception and shows the toast.
                return new TaskResultsBuilder<List<PurchaseOrder>>()
                        .setSuccessful(false)
                        .setException(e)
                        .setMessage(getContext().getString(R.string.failed_to_load_po_models))
                        .build();
            }
        }
    }

    public interface PurchaseOrderSelector {
        void updatePurchaseOrder(String poNum, String siteId, String storeroom, String status);
    }
}
