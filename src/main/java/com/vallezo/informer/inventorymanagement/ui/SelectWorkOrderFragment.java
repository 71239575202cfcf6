/*
 * Shows a searchable list of work orders read from the local catalog database and lets a scan fill
 * the search box. onCreateView starts a loader under a fixed id on the activity's loader manager,
 * and onCreateLoader builds it from the default site and storeroom in user preferences plus the
 * fragment arguments. Each change of the search text goes through updateQuery to that loader,
 * which reloads with an ORMLite query filtered by the text. onLoadFinished fills the adapter and
 * switches between the list, the empty state and a banner shown when the fetch was capped.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.event.MimeTypes;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.WorkOrderAdapter;
import com.vallezo.informer.inventorymanagement.model.ActualMaterial;
import com.vallezo.informer.inventorymanagement.model.WorkOrder;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.inventorymanagement.utility.SearchAnimation;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.inventorymanagement.utility.fetchlimit.LimitedFetchTaskResults;
import com.vallezo.informer.inventorymanagement.utility.fetchlimit.LimitedFetchUtils;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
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
 * Serves as both the loader callbacks and the search listener, so the search view and the list
 * always talk to the same loader through LOADER_NUM.
 */
public class SelectWorkOrderFragment extends AbstractCameraScanningFragment implements
        LoaderManager.LoaderCallbacks<TaskResults<List<WorkOrder>>>,
        SearchView.OnQueryTextListener {

    /**
     * Contract for a receiver of a chosen work order's number and site.
     */
    public interface WorkOrderSelector {
        void updateWorkOrder(String number, String site);
    }

    /**
     * Argument keys read in onCreateLoader; both are optional in the arguments bundle.
     */
    public static final  String ARGUMENT_INCLUDE_COMP = "IncludeComp";
    public static final String ARG_FOR_RETURNS = "ForReturns";
    /**
     * Loader id on the activity's loader manager; onCreateOptionsMenu, updateQuery and onDestroy
     * all look the loader up by it.
     */
    private final int LOADER_NUM = 13;

    private SearchView      searchView;
    private WorkOrderAdapter mAdapter;
    private RecyclerView    woRecyclerView;
    private ProgressBar     woProgressBar;
    private TextView        woEmptyState;
    private AppBarLayout limitedFetchAppBar;
    private TextView limitedFetchText;

    public SelectWorkOrderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setHasOptionsMenu(true);
        // The fragment instance survives configuration changes, but its views and menu are
        // rebuilt, which is why the menu restores the query from the loader.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops menu items added by others so only the search action remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search_wo));
        // A loader that already exists, for example after the menu is recreated, still holds the
        // last query text.
        Loader loader = getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);

        if (loader != null) {
            String query = ((WorkOrderLoader) loader).getQuery();
            if (!TextUtils.isEmpty(query)) {
                // Puts the stored query back into the new search view without submitting, so the
                // box matches the filtered list.
                searchView.setQuery(query, false);
            }
        }
        SearchAnimation.animateToSearch((AppCompatActivity) getActivity(), searchView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_woselect, container, false);

        limitedFetchText = (TextView) view.findViewById(R.id.limited_fetch_text);
        limitedFetchAppBar = (AppBarLayout) view.findViewById(R.id.workorder_limited_fetch_appbar);

        mAdapter = new WorkOrderAdapter();
        woRecyclerView = (RecyclerView) view.findViewById(R.id.wo_recycler_view);
        woRecyclerView.setHasFixedSize(true);
        woRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        woRecyclerView.setAdapter(mAdapter);
        woRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change of scroll state hides the soft keyboard so it does not cover the
                // list.
                Util.hideKeyboard(getActivity());
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        };
        woRecyclerView.addOnScrollListener(onScrollListener);
        woProgressBar = (ProgressBar) view.findViewById(R.id.wo_progress_circle);
        woEmptyState = (TextView) view.findViewById(R.id.wo_empty_state);
        // Must come after woProgressBar is assigned, because onCreateLoader, called here when no
        // loader with this id exists yet, makes the progress bar visible; an existing loader is
        // reused instead.
        getActivity().getSupportLoaderManager().initLoader(LOADER_NUM, null, this);

        return view;
    }

    @Override
    public Loader<TaskResults<List<WorkOrder>>> onCreateLoader(int id, Bundle bundle) {
        // The spinner appears only when a new loader is built; onLoadFinished hides it once output
        // arrives.
        woProgressBar.setVisibility(View.VISIBLE);
        SharedPreferences prefs = SharedPreferenceGetter.getUserPreferences(getContext());
        boolean shouldLimitSearch = getArguments() != null && getArguments().getBoolean("should_limit_search", false);
        // A missing arguments bundle gives false, while a bundle without this key gives true, so
        // includeComp defaults to true only when arguments were set.
        boolean includeComp = getArguments() != null && getArguments().getBoolean(ARGUMENT_INCLUDE_COMP, true);
        boolean forReturns = getArguments() != null && getArguments().getBoolean(ARG_FOR_RETURNS, false);
        return new WorkOrderLoader(getActivity(),
                prefs.getString("default_site", null),
                prefs.getString("default_storeroom", null),
                shouldLimitSearch,
                includeComp,
                forReturns
        );
    }

    @Override
    public void onLoadFinished(Loader<TaskResults<List<WorkOrder>>> loader,
            TaskResults<List<WorkOrder>> results) {
        // A null output from a successful task leaves the views unchanged.
        if (results.getOutput() != null) {
            mAdapter.setData(results.getOutput());
            woProgressBar.setVisibility(View.GONE);
            if (mAdapter.getItemCount() > 0) {
                woRecyclerView.setVisibility(View.VISIBLE);
                woEmptyState.setVisibility(View.GONE);

                // When the fetch was capped, the banner reports fetched against total, for example
                // 50 of 120.
                if (LimitedFetchUtils.isLengthLimited(results)) {
                    LimitedFetchTaskResults<List<WorkOrder>> limitedResults = (LimitedFetchTaskResults<List<WorkOrder>>) results;
                    limitedFetchText.setText(getString(R.string.limited_fetch_text, limitedResults.getFetchedCount(), limitedResults.getTotalCount()));
                    limitedFetchAppBar.setVisibility(View.VISIBLE);
                } else {
                    limitedFetchAppBar.setVisibility(View.GONE);
                }

            } else {
                woRecyclerView.setVisibility(View.GONE);
                woEmptyState.setVisibility(View.VISIBLE);
                limitedFetchAppBar.setVisibility(View.GONE);
            }
            mAdapter.notifyDataSetChanged();
        } else if (!results.successful()) {
            // On failure the list keeps whatever data it showed before, and only a log entry and a
            // toast are produced.
            TaskUtils.logError(results, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(getContext(), R.string.load_workorders_failed, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onLoaderReset(Loader<TaskResults<List<WorkOrder>>> loader) {
    }


    @Override
    public boolean onQueryTextChange(String s) {
        // Every keystroke triggers a reload; returning true marks the change as handled.
        updateQuery(s);
        return true;
    }

    /**
     * The loader must already exist, created in onCreateView, because the cast result is used
     * directly.
     */
    public void updateQuery(String query) {
        WorkOrderLoader loader =
                (WorkOrderLoader) getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);
        loader.updateQuery(query);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Filtering already happens on each text change, so submit is left to the search view's
        // default behaviour.
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered only between resume and pause, so scan events reach this list only while it
        // is in front.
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
    public void onDetach() {
        // Undoes the toolbar styling applied by animateToSearch when the menu was built.
        SearchAnimation.closeSearchStyle((AppCompatActivity) getActivity(), searchView);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Since the instance is retained, this runs only when the fragment really goes away;
        // destroying the loader lets the next instance build a new one from fresh preferences and
        // arguments.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_NUM);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        String val = event.getValue();
        // Writes the scanned value into the search box without submitting, and expands the view so
        // the text is visible.
        searchView.setQuery(val, false);
        searchView.setIconified(false);
    }

    /**
     * Static, so it holds no reference to the fragment; the search text lives here and outlives
     * the fragment's views.
     */
    private static class WorkOrderLoader extends CatalogLoader<List<WorkOrder>> {

        /**
         * Starts empty, which makes each LIKE pattern '%%', matching any non-null value.
         */
        private       String query = "";
        private String siteid;
        private String storeroom;
        private boolean shouldLimitSearch;
        private boolean includeComp;
        private boolean isForReturns;

        WorkOrderLoader(Context context, String siteid, String storeroom, boolean shouldLimitSearch, boolean includeComp, boolean forReturns) {
            super(context);
            this.siteid = siteid;
            this.storeroom = storeroom;
            this.shouldLimitSearch = shouldLimitSearch;
            this.includeComp = includeComp;
            this.isForReturns = forReturns;
        }

        /**
         * Reload filter: a broadcast must carry one of the three actions and a data type matching
         * any catalog directory MIME type.
         */
        @Override
        protected IntentFilter getReloadIntentFilter()
                throws IntentFilter.MalformedMimeTypeException {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("vnd.com.vallezo.informer.CREATED");
            intentFilter.addAction("vnd.com.vallezo.informer.UPDATED");
            intentFilter.addAction("vnd.com.vallezo.informer.REMOVED");
            intentFilter.addDataType(MimeTypes.forAnyCatalogDir());
            return intentFilter;
        }

        void updateQuery(String query) {
            this.query = query;
            // On a started loader this forces a new load; on a stopped one it marks the content
            // changed so a reload follows when it starts again.
            onContentChanged();
        }

        public String getQuery() {
            return this.query;
        }

        // For returns, only work orders that have returnable issued material in this site are offered.
        private void setWhere(QueryBuilder<WorkOrder, Long> qb) throws SQLException {
            // Sorts by wonum ascending. ORMLite's where builder is stack based: and(n) and or(n)
            // combine the last n clauses, and the query text is bound through SelectArg with % on
            // both sides, so "12" matches "WO1234".
            Where<WorkOrder, Long> where = qb.orderBy("wonum", true).where();
            // Issue type comes from the user preference "ISSUE", with "ISSUE" as the fallback
            // value.
            String issueType = SharedPreferenceGetter.getUserPreferences(getContext()).getString("ISSUE", "ISSUE");

            // With includeComp the text may match status and no status is excluded; without it
            // only wonum and description are searched and rows with status COMP are dropped.
            if (includeComp) {
                // Result is (wonum, description or status LIKE text) AND siteid equals the site
                // AND wonum IN the returnable-material subquery.
                if (isForReturns) {
                    // Selects only wonum so the subquery can feed the IN clause.
                    QueryBuilder<ActualMaterial, Long> amQb = getClient().<ActualMaterial, Long>getCatalogDao(ActualMaterial.class).queryBuilder().selectColumns("wonum");
                    // Builds (site and issue type match) AND (qtyreturned is null OR
                    // positivequantity > qtyreturned) AND the item has a balance row at the
                    // default storeroom; issued 5 and returned 2 qualifies, issued 5 and returned
                    // 5 does not.
                    amQb.where()
                            .eq("siteid", siteid)
                            .eq("issuetype", issueType)
                            .and(2)
                            .isNull("qtyreturned")
                            .raw("positivequantity > qtyreturned")
                            .or(2)
                            .raw("EXISTS (select 1 from balance where actualmaterial.inventoryid = balance.inventoryid and balance.location = ?)",
                                    new SelectArg("location", storeroom)).and(3);
                    where.like("wonum", new SelectArg("%" + query + "%"))
                            .like("description", new SelectArg("%" + query + "%"))
                            .like("status", new SelectArg("%" + query + "%"))
                            .or(3)
                            .eq("siteid", siteid)
                            .in("wonum", amQb)
                            .and(3);
                } else {
                    where.like("wonum", new SelectArg("%" + query + "%"))
                            .like("description", new SelectArg("%" + query + "%"))
                            .like("status", new SelectArg("%" + query + "%"))
                            .or(3)
                            .eq("siteid", siteid)
                            .and(2);
                }
            } else {
                // For returns this gives four ANDed terms: text match on wonum or description,
                // site, status not COMP, and the subquery; otherwise three, without the subquery.
                if (isForReturns) {
                    QueryBuilder<ActualMaterial, Long> amQb = getClient().<ActualMaterial, Long>getCatalogDao(ActualMaterial.class).queryBuilder().selectColumns("wonum");
                    // Same returnable-material subquery as in the includeComp branch.
                    amQb.where()
                            .eq("siteid", siteid)
                            .eq("issuetype", issueType)
                            .and(2)
                            .isNull("qtyreturned")
                            .raw("positivequantity > qtyreturned")
                            .or(2)
                            .raw("EXISTS (select 1 from balance where actualmaterial.inventoryid = balance.inventoryid and balance.location = ?)",
                                    new SelectArg("location", storeroom)).and(3);
                    where.like("wonum", new SelectArg("%" + query + "%"))
                            .like("description", new SelectArg("%" + query + "%"))
                            .or(2)
                            .eq("siteid", siteid)
                            .ne("status", "COMP")
                            .in("wonum", amQb)
                            .and(4);
                } else {
                    where.like("wonum", new SelectArg("%" + query + "%"))
                            .like("description", new SelectArg("%" + query + "%"))
                            .or(2)
                            .eq("siteid", siteid)
                            .ne("status", "COMP")
                            .and(3);
                }
            }
        }

        /**
         * Runs off the main thread; the result count is capped by the application config's
         * getMaxResults, called with 50, and the returned counts feed the banner in
         * onLoadFinished.
         */
        @Override
        protected TaskResults<List<WorkOrder>> loadInBackground(InformerClient client) {
            try {
                QueryBuilder<WorkOrder, Long> qb = client.<WorkOrder, Long>getCatalogDao(WorkOrder.class)
                        .queryBuilder();
                setWhere(qb);
                return LimitedFetchUtils.queryAndCollectResults(qb, ((IIMApplication)getContext().getApplicationContext()).getApplicationConfig().getMaxResults(50));
            } catch (SQLException e) {

                // A database error becomes a result carrying a message and the exception instead
                // of being thrown, so it reaches onLoadFinished on its failure path.
                return new TaskResultsBuilder<List<WorkOrder>>().setMessage(
                        getContext().getString(R.string.failed_to_load_workorder_models)
                ).setException(e).build();
            }
        }
    }
}
