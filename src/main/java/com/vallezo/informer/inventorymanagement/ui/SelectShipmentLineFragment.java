/*
 * Lets the user pick one or more shipment lines from a single shipment, given by the ShipmentID
 * argument, and passes the picks to the host activity. onCreateView builds the adapter, restores
 * any saved selection ids and starts loader 28. ShipmentLineLoader fetches the outstanding lines
 * for the default site and storeroom, fills in null quantities and the item record, and marks each
 * line receivable if the storeroom holds inventory of its item. onLoadFinished crossfades between
 * the progress bar, the list and the empty-state text. The select action hands the adapter's lines
 * to the activity, which must implement ShipmentLineReceiver, and select-all toggles the adapter's
 * selection.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.vallezo.informer.inventorymanagement.controllers.ShipmentLineAdapter;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.ShipmentLine;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.inventorymanagement.utility.CrossfadeAnimation;
import com.vallezo.informer.inventorymanagement.utility.ObjUtils;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shown following {@link SelectShipmentFragment}. Gives the {@link ShipmentLine} options from an Shipment.
 */
public class SelectShipmentLineFragment extends Fragment implements
    InformerLoaderCallbacks<List<ShipmentLine>>  {

    /**
     * Argument key read with getLong in onCreateLoader; a missing value reads as -1 and stops the
     * load with an exception.
     */
    public static final String ARGUMENT_SHIPMENT_ID = "ShipmentID";

    private ShipmentLineAdapter mAdapter;
    private RecyclerView shipmentlineRecyclerView;
    private TextView shipmentlineEmptyStateTextView;
    private ProgressBar shipmentlineProgressBar;
    /**
     * True from onCreateLoader until onLoadFinished, so onResume can show the progress bar again
     * while a load is still running.
     */
    private boolean mLoading;
    /**
     * Saved-state key for the selected line ids, written in onSaveInstanceState and read in
     * onCreateView.
     */
    private final String BUNDLE_ITEMS = "BundleItems";

    /**
     * Loader id on the activity's shared LoaderManager; it must differ from other fragments' ids,
     * such as 22 in SelectShipmentFragment.
     */
    private final int LOADER_NUM = 28;

    public interface ShipmentLineReceiver {
        /**
         * Used to pass Shipmentlines to fragments that understand Shipmentlines.
         */
        void onShipmentLinesSelected(List<ShipmentLine> shipmentlines);
    }

    public SelectShipmentLineFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items left by the activity or a previous fragment before the multiselect menu is
        // inflated.
        menu.clear();

        // the menu holds the select and select-all actions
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
        }

        // Ids not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shipmentlineselect, container, false);

        mAdapter = new ShipmentLineAdapter();

        // restoring the list of selected items if there's a instancestate
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_ITEMS)) {
            // The saved ids go into the new adapter before any data arrives, so the selection
            // survives recreation of the view.
            mAdapter.setShipmentLineIds(savedInstanceState.getLongArray(BUNDLE_ITEMS));
        }

        shipmentlineRecyclerView = (RecyclerView) view.findViewById(R.id.shipmentline_recycler_view);
        shipmentlineEmptyStateTextView = (TextView) view.findViewById(R.id.shipmentline_empty_state);
        shipmentlineProgressBar = (ProgressBar) view.findViewById(R.id.shipmentline_progress_circle);
        shipmentlineRecyclerView.setHasFixedSize(true);
        shipmentlineRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        shipmentlineRecyclerView.setAdapter(mAdapter);
        shipmentlineRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        // Reuses an existing loader 28 and its last result if one exists; otherwise onCreateLoader
        // runs and shows the progress bar.
        getActivity().getSupportLoaderManager().initLoader(LOADER_NUM, null, this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        // onSaveInstanceState can run before onCreateView has created the adapter, hence the null
        // check.
        if (mAdapter != null) {
            saveState.putLongArray(BUNDLE_ITEMS, mAdapter.getShipmentLineIds());
        }
        super.onSaveInstanceState(saveState);
    }

    /**
     * Variation on onOptionsItemSelected
     */
    public void selectAll() {
        mAdapter.toggleSelectAll();
    }

    /**
     * Variation on onOptionsItemSelected
     */
    public void complete() {
        // getActivity is cast to ShipmentLineReceiver, so the host activity must implement the
        // interface or this throws ClassCastException.
        ArrayList<ShipmentLine> selected = mAdapter.getShipmentLines();
        ShipmentLineReceiver activity = (SelectShipmentLineFragment.ShipmentLineReceiver) getActivity();
        activity.onShipmentLinesSelected(selected);
    }

    @Override
    public Loader<TaskResults<List<ShipmentLine>>> onCreateLoader(int id, Bundle args) {
        shipmentlineProgressBar.setVisibility(View.VISIBLE);
        mLoading = true;

        Bundle bundle = getArguments();
        // getArguments must be non-null or getLong fails; -1 marks a missing id, so a real id of
        // -1 is also rejected.
        Long shipid = bundle.getLong(ARGUMENT_SHIPMENT_ID, -1);
        if (shipid == -1) {
            throw new NullPointerException("Missing ShipmentID Input to SelectShipmentLineFragment");
        }
        return new ShipmentLineLoader(getActivity(), shipid);
    }

    @Override
    public void onLoadFinished(Loader<TaskResults<List<ShipmentLine>>> loader, TaskResults<List<ShipmentLine>> results) {
        mLoading = false;

        if (results.successful()) {
            // Read before setData, so it reflects the list that was shown before these results.
            boolean prevDataIsPopulated = mAdapter.getItemCount() > 0;
            mAdapter.setData(results.getOutput());

            if (mAdapter.getItemCount() > 0) {
                // only animate when the list was empty before
                if (!prevDataIsPopulated) {
                    // The crossfade from the progress bar runs only when the list goes from empty
                    // to filled; a reload into an already filled list just swaps the rows.
                    CrossfadeAnimation.animateCrossfadeTransition(shipmentlineRecyclerView, shipmentlineProgressBar, null);
                }
                shipmentlineEmptyStateTextView.setVisibility(View.GONE);
            } else {
                // The crossfade to the empty-state text runs for every empty result, so the
                // progress bar is hidden and the empty-state text is shown.
                CrossfadeAnimation.animateCrossfadeTransition(shipmentlineEmptyStateTextView, shipmentlineProgressBar, null);
                // Hides rows left from an earlier non-empty result.
                shipmentlineRecyclerView.setVisibility(View.GONE);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            TaskUtils.logError(results, Constants.INFORMER_APP_LOGGER);
            // On failure mLoading is already false, so onResume will not show the progress bar
            // again.
            Toast.makeText(getContext(), R.string.load_planned_materials_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers a fragment that resumes while its load is still running in the background.
        if (mLoading) {
            shipmentlineProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskResults<List<ShipmentLine>>> loader) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // hides the keyboard when the view gets destroyed
        Util.hideKeyboard(getContext());

        // The loader is destroyed with the view, so the next onCreateView builds a new loader that
        // reads the arguments and preferences again.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_NUM);
    }

    private static class ShipmentLineLoader extends CatalogLoader<List<ShipmentLine>> {

        private Long shipid;
        private String site, storeroom;

        ShipmentLineLoader(Context context, Long shipid){
            super(context);
            this.shipid = shipid;
            // The constructor reads the defaults once, so preference changes take effect only when
            // a new loader is built; unset values default to an empty string rather than null.
            SharedPreferences preferences = SharedPreferenceGetter.getUserPreferences(context);
            site = preferences.getString("default_site", "");
            storeroom = preferences.getString("default_storeroom", "");
        }

        @Override
        protected TaskResults<List<ShipmentLine>> loadInBackground(InformerClient informerClient) {

            try {

                // SELECT * FROM shipmentline
                //                    WHERE (tostoreloc=? OR tostoreloc IS NULL)
                //                    AND siteid=? AND shipmentid=?
                //                    AND IFNULL(receivedqty, 0) < IFNULL(shippedqty, 0)
                //                ORDER BY itemdescription
                List<ShipmentLine> shipmentLines = informerClient.getCatalogDao(ShipmentLine.class).queryBuilder()
                        .orderBy("itemdescription", true)
                        .where()
                            .eq("tostoreloc", storeroom)
                            .isNull("tostoreloc")
                        .or(2)
                            .eq("siteid", site)
                            .eq("shipmentid", shipid)
                            .raw("(IFNULL(receivedqty, 0) < IFNULL(shippedqty, 0))")
                        .and(4)
                    .query();

                for (ShipmentLine sl : shipmentLines) {
                    // The null-to-zero mapping in the query is repeated on the objects, so later
                    // code sees numbers instead of nulls.
                    sl.shippedQty = ObjUtils.defaultIfNull(sl.shippedQty, 0.0);
                    sl.receivedQty = ObjUtils.defaultIfNull(sl.receivedQty, 0.0);
                    // load the full item record
                    informerClient.getCatalogDao(Item.class).refresh(sl.item);

                    // receivable only if the item has inventory in this site's storeroom
                    sl.isReceivable = informerClient.getCatalogDao(Inventory.class).queryBuilder()
                            .where()
                                .eq("itemnum", sl.itemNum)
                                .and()
                                .eq("siteid", site)
                                .and()
                                .eq("location", storeroom)
                            .queryForFirst() != null;
                }


                return new TaskResultsBuilder<List<ShipmentLine>>().setOutput(shipmentLines).build();
            } catch (SQLException e) {
                // A database error becomes a result that carries the message and exception for
                // onLoadFinished to log and report.
                return new TaskResultsBuilder<List<ShipmentLine>>()
                        .setMessage(getContext().getString(R.string.failed_to_load_shipmentline_models))
                        .setException(e).build();
            }
        }
    }

}
