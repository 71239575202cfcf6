/*
 * Lists the actual material lines of one work order that can still be returned, and lets the user
 * multi-select them and hand the selection to the host activity. onCreateView builds the adapter
 * and list, restores saved ids and starts a loader on the activity's loader manager.
 * onCreateLoader reads the work order number from the "Wonum" argument and the site and storeroom
 * from user preferences, then builds ActualMaterialLoader to query the database in the background.
 * onLoadFinished fills the adapter and switches between the progress circle, the list and the
 * empty-state text. Menu actions select all or deliver the adapter's materials through
 * ActualMaterialsReceiver, and the loader is destroyed with the view.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.ActualMaterialAdapter;
import com.vallezo.informer.inventorymanagement.model.ActualMaterial;
import com.vallezo.informer.inventorymanagement.model.Asset;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.inventorymanagement.utility.CrossfadeAnimation;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

/**
 * Needs a "Wonum" argument and a host activity that implements ActualMaterialsReceiver.
 */
public class SelectActualMaterialFragment extends Fragment implements InformerLoaderCallbacks<List<ActualMaterial>> {
    /**
     * Bundle key under which the adapter's id array survives instance state saves.
     */
    public static final String BUNDLE_ITEMS = "SelectActualMaterial_BundleItems";
    /**
     * Loader id shared by initLoader and destroyLoader. Because the loader manager belongs to the
     * activity, the id must not clash with other loaders of that activity.
     */
    private final int LOADER_NUM = 26;

    private RecyclerView actualMaterialRecyclerView;
    private TextView actualMaterialEmptyStateTextView;
    private ProgressBar actualMaterialProgressBar;
    private ActualMaterialAdapter mAdapter;

    public interface ActualMaterialsReceiver {
        void selectActualMaterials(List<ActualMaterial> actualMaterials);
    }

    public SelectActualMaterialFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_actualmaterialselect, container, false);
        mAdapter = new ActualMaterialAdapter();

        // Ids saved by a previous instance are passed to the new adapter before any data is
        // loaded.
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_ITEMS)) {
            mAdapter.setActualMaterialIds(savedInstanceState.getLongArray(BUNDLE_ITEMS));
        }

        actualMaterialRecyclerView = (RecyclerView) v.findViewById(R.id.actualmaterial_recycler_view);
        actualMaterialEmptyStateTextView = (TextView) v.findViewById(R.id.actualmaterial_empty_state);
        actualMaterialProgressBar = (ProgressBar) v.findViewById(R.id.actualmaterial_progress_circle);

        actualMaterialRecyclerView.setHasFixedSize(true);

        //Initialize the recycler view to have the linear layout of the list
        actualMaterialRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        //Initialize the recycler view with adapter defined above
        actualMaterialRecyclerView.setAdapter(mAdapter);
        actualMaterialRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        // Any scroll state change hides the soft keyboard; onScrolled only calls super.
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Util.hideKeyboard(getActivity());
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int x, int y) {
                super.onScrolled(recyclerView, x, y);
            }
        };

        actualMaterialRecyclerView.addOnScrollListener(onScrollListener);

        // initLoader reuses a live loader with this id, for example after a configuration change,
        // and calls onCreateLoader only when none exists.
        getActivity().getSupportLoaderManager().initLoader(LOADER_NUM, null, this);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by other fragments, such as the checkmark from the screen underneath,
        // before the multiselect menu is added.
        menu.clear();

        inflater.inflate(R.menu.menu_multiselect, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_select:
                complete();
                return true;
            case R.id.action_select_all:
                selectAll();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mAdapter is null if the view was never created, and then nothing is saved.
        if (mAdapter != null) {
            outState.putLongArray(BUNDLE_ITEMS, mAdapter.getPlannedMaterialsIds());
        }
        super.onSaveInstanceState(outState);
    }

    public void selectAll() {
        mAdapter.toggleSelectAll();
    }

    /**
     * Passes the adapter's materials list straight to the host activity.
     */
    public void complete() {
        ((ActualMaterialsReceiver) getActivity()).selectActualMaterials(mAdapter.getActualMaterials());
    }

    @Override
    public Loader<TaskResults<List<ActualMaterial>>> onCreateLoader(int id, Bundle args) {
        // The progress circle appears as soon as a new load starts; a reused loader skips this
        // method.
        actualMaterialProgressBar.setVisibility(View.VISIBLE);

        String wonum = getArguments().getString("Wonum");

        SharedPreferences preferences = SharedPreferenceGetter.getUserPreferences(getContext());

        String site = preferences.getString("default_site", "");
        String storeroom = preferences.getString("default_storeroom", "");

        // Fails immediately on an empty site or work order number, because the loader could return
        // nothing useful.
        if (TextUtils.isEmpty(site) || TextUtils.isEmpty(wonum)) {
            throw new NullPointerException("Missing Bundle Input to SelectActualMaterialFragment");
        }


        return new ActualMaterialLoader(getActivity(), site, storeroom, wonum);
    }

    @Override
    public void onLoadFinished(Loader<TaskResults<List<ActualMaterial>>> loader, TaskResults<List<ActualMaterial>> results) {
        if (results.successful()) {
            // Whether the list had rows before setData decides the transition. Empty to filled
            // crossfades from the progress circle to the list. Filled to empty crossfades to the
            // empty text. Empty to empty just swaps visibility.
            boolean hadData = mAdapter.getItemCount() > 0;
            mAdapter.setData(results.getOutput());

            if (mAdapter.getItemCount() > 0) {
                if (!hadData) {
                    CrossfadeAnimation.animateCrossfadeTransition(actualMaterialRecyclerView, actualMaterialProgressBar, null);
                }
                actualMaterialEmptyStateTextView.setVisibility(View.GONE);
            } else {
                if (hadData) {
                    CrossfadeAnimation.animateCrossfadeTransition(actualMaterialEmptyStateTextView, actualMaterialProgressBar, null);
                } else {
                    actualMaterialEmptyStateTextView.setVisibility(View.VISIBLE);
                    actualMaterialProgressBar.setVisibility(View.GONE);
                }
                actualMaterialRecyclerView.setVisibility(View.GONE);
            }

            mAdapter.notifyDataSetChanged();
        } else {
            TaskUtils.logError(results, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(getContext(), R.string.load_actual_materials_failed, Toast.LENGTH_LONG).show();
            actualMaterialProgressBar.setVisibility(View.GONE);
            // On failure the rows already shown are kept, and the empty text appears only when
            // there are none.
            if (mAdapter.getItemCount() == 0) {
                actualMaterialEmptyStateTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the progress circle again when no rows are loaded, unless the empty state is
        // already on screen.
        if (mAdapter.getItemCount() == 0 && actualMaterialEmptyStateTextView.getVisibility() != View.VISIBLE) {
            actualMaterialProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskResults<List<ActualMaterial>>> loader) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the loader with the view means the next onCreateView starts a fresh load with
        // the current arguments instead of reusing stale results.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_NUM);
    }

    /**
     * Static, so it keeps no reference to the fragment; every input comes through the constructor.
     */
    private static class ActualMaterialLoader extends CatalogLoader<List<ActualMaterial>> {

        private String site = "";
        private String storeroom = "";
        private String wonum = "";

        ActualMaterialLoader(Context context, String site, String storeroom, String wonum) {
            super(context);
            this.site = site;
            this.storeroom = storeroom;
            this.wonum = wonum;
        }

        @Override
        protected TaskResults<List<ActualMaterial>> loadInBackground(InformerClient client) {
            // Returns an unsuccessful result without querying when the site or work order number
            // is empty.
            if (site.isEmpty() || wonum.isEmpty()) {
                return new TaskResultsBuilder<List<ActualMaterial>>()
                        .setSuccessful(false)
                        .build();
            }

            try {

                SharedPreferences preferences = SharedPreferenceGetter.getUserPreferences(getContext());
                String issueType = preferences.getString("ISSUE", "ISSUE");

                Dao<ActualMaterial, Long> amDao = client.getCatalogDao(ActualMaterial.class);

                // Orders by description and filters on site, work order, issue type and a non-null
                // inventory id. It keeps lines with quantity left to return: a null qtyreturned
                // with positivequantity 3 gives 0 < 3 and is kept, while a qtyreturned of 3 drops
                // the line. Finally, the inventory must have a balance row at the default
                // storeroom, which is bound as a parameter.
                List<ActualMaterial> actualMaterialList = amDao.queryBuilder()
                        .orderBy("description", true)
                        .where()
                        .eq("siteid", new SelectArg(site))
                        .and()
                        .eq("wonum", new SelectArg(wonum))
                        .and()
                        .eq("ISSUETYPE", issueType)
                        .and()
                        .isNotNull("inventoryid")
                        .and()
                        .raw("(IFNULL(qtyreturned, 0) < positivequantity)")
                        .and()
                        .raw("EXISTS (select 1 from balance where actualmaterial.inventoryid = balance.inventoryid and balance.location = ?)",
                                new SelectArg("location", storeroom))
                        .query();

                for (int i = 0; i < actualMaterialList.size(); i++) {
                    ActualMaterial s = actualMaterialList.get(i);
                    // Null becomes 0 to match the query's IFNULL, then the related item and
                    // inventory rows are refreshed from the database.
                    if (s.qtyReturned == null) s.qtyReturned = 0d;
                    client.getCatalogDao(Item.class).refresh(s.item);
                    client.getCatalogDao(Inventory.class).refresh(s.inventory);
                    // The asset is looked up by number and the line's site only when the line
                    // names an asset.
                    if (s.assetNum != null) {
                        s.asset = client.getCatalogDao(Asset.class).queryBuilder().where()
                                .eq("assetnum", new SelectArg(s.assetNum))
                                .and()
                                .eq("siteid", new SelectArg(s.siteId))
                                .queryForFirst();
                        // Handle bad app data safely
                        if (s.asset == null) {
                            // When no asset row matches, a placeholder with the asset number and
                            // an empty serial keeps asset non-null for later code.
                            s.asset = new Asset();
                            s.asset.assetNum = s.assetNum;
                            s.asset.serialNum = "";
                        }
                    }
                }

                return new TaskResultsBuilder<List<ActualMaterial>>()
                        .setSuccessful(true)
                        .setOutput(actualMaterialList)
                        .build();
            } catch (SQLException e) {
                // A database error is returned with a readable message and the exception.
                return new TaskResultsBuilder<List<ActualMaterial>>()
                        .setMessage(getContext().getString(R.string.failed_to_load_workorder_models))
                        .setException(e)
                        .build();
            }
        }
    }
}
