/*
 * Loads the still-open lines of one purchase order for the user's default site and storeroom, and
 * lets the user pick several of them for the host activity. onCreateView sets up the list and
 * calls initLoader. onCreateLoader reads the preferences and the "POnum" argument and builds a
 * POLineLoader. On a background thread, the loader queries the catalog and marks each line as
 * receivable or not. onLoadFinished then switches between the list, an empty-state text and a
 * progress circle. The adapter's POLine ids survive recreation through the saved-instance bundle,
 * and the menu actions either toggle select-all or pass the adapter's lines to the POLineReceiver
 * host.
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
import com.vallezo.informer.inventorymanagement.controllers.POLineAdapter;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.POLine;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.inventorymanagement.utility.CrossfadeAnimation;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

/**
 * Shows the open {@link POLine}s of a purchase order and lets the user select them.
 *
 * @see android.support.v7.widget.RecyclerView
 * @see com.vallezo.informer.inventorymanagement.controllers.POLineAdapter
 * @see android.support.v4.app.LoaderManager
 */

public class SelectPOLineFragment extends Fragment implements InformerLoaderCallbacks<List<POLine>> {

    /**
     * Loader id in the activity's LoaderManager. Both initLoader and destroyLoader use it, so no
     * other loader of the same activity may share it.
     */
    private final int LOADER_NUM = 27;

    /**
     * Bundle key under which onSaveInstanceState stores the adapter's POLine ids and onCreateView
     * reads them back.
     */
    private static final String BUNDLE_IDS = "BundleItems";

    private POLineAdapter mAdapter;

    private RecyclerView polineRecyclerView;

    private ProgressBar polineProgressBar;

    private TextView polineEmptyStateTextView;

    /**
     * Interface is needed so that the hosting activity can receive the selected PO Lines
     */
    public interface POLineReceiver {
        /**
         * Receives the lines returned by mAdapter.getPOLines() when the select action is chosen.
         */
        void onPOLinesSelected(List<POLine> itemDataList);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to run and install the multi-select menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_polineselect, container, false);
        mAdapter = new POLineAdapter();
        // The ids are restored into the new adapter before any data loads, so they are already in
        // place when onLoadFinished calls setData.
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_IDS)) {
            mAdapter.setPOLineIds(savedInstanceState.getLongArray(BUNDLE_IDS));
        }
        polineRecyclerView = (RecyclerView) rootView.findViewById(R.id.poline_recycler_view);
        polineEmptyStateTextView = (TextView) rootView.findViewById(R.id.poline_empty_state);
        polineProgressBar = (ProgressBar) rootView.findViewById(R.id.poline_progress_circle);
        polineRecyclerView.setHasFixedSize(true);
        polineRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        polineRecyclerView.setAdapter(mAdapter);
        polineRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        // initLoader reuses an existing loader with this id and its last result rather than
        // creating a new one. onDestroyView destroys the loader, so each new view normally gets a
        // fresh query.
        getActivity().getSupportLoaderManager().initLoader(LOADER_NUM, null, this);
        return rootView;
    }

    /**
     * @param menu the options menu in which you place your items.
     * @param inflater a MenuInflater to inflate your menu items from XML
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // clear out existing menu items and setup the menu for this fragment
        menu.clear();
        // Supplies the action_select and action_select_all items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_multiselect, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * @param item specifies which item in the ActionBar was selected to
     *             trigger this callback.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select:
                complete();
                return true;
            case R.id.action_select_all:
                selectAll();
                return true;
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * @param outState the Bundle used to preserve state between rotations
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mAdapter != null) {
            // Saves only when a view has built the adapter. The ids are returned to the new
            // adapter in onCreateView.
            outState.putLongArray(BUNDLE_IDS, mAdapter.getPOLineIds());
        }
        // should be called after doing our stuff
        super.onSaveInstanceState(outState);
    }

    /**
     * Selects all PO Lines in the adapter but does not handle the bottom toolbar.
     */
    public void selectAll() {
        // Only the adapter's state changes; the menu and the host are not told.
        mAdapter.toggleSelectAll();
    }

    /**
     * Returns the selected POLines to the hosting activity to
     * handle the results in its own way
     */
    public void complete() {
        // The hosting activity must implement POLineReceiver, or this cast throws
        // ClassCastException.
        POLineReceiver receiver = (POLineReceiver) getActivity();
        receiver.onPOLinesSelected(mAdapter.getPOLines());
    }

    @Override
    public Loader<TaskResults<List<POLine>>> onCreateLoader(final int id, final Bundle args) {
        // show the progress circle
        polineProgressBar.setVisibility(View.VISIBLE);
        // Both preferences fall back to an empty string. An empty site makes POLineLoader return a
        // failed result without querying, while an empty storeroom still queries.
        SharedPreferences pref = SharedPreferenceGetter.getUserPreferences(getContext());
        String site = pref.getString("default_site", "");
        String storeRoom = pref.getString("default_storeroom", "");
        final String poNumFilter = getArguments().getString("POnum");
        // TextUtils.isEmpty rejects both a missing "POnum" and an empty one, before any loader
        // exists.
        if (TextUtils.isEmpty(poNumFilter)) {
            throw new NullPointerException("Missing Input to SelectPOLineFragment");
        }
        return new POLineLoader(getActivity(), site, storeRoom, poNumFilter);
    }

    @Override
    public void onLoadFinished(final Loader<TaskResults<List<POLine>>> loader,
                               final TaskResults<List<POLine>> taskResults) {
        if (taskResults.successful()) {
            // did the adapter already show results before this pass?
            boolean crossfade = (mAdapter.getItemCount() > 0);

            mAdapter.setData(taskResults.getOutput());

            // on initial creation crossfade with the progress circle. Otherwise, crossfade with
            // the recycler view
            if (mAdapter.getItemCount() > 0) {
                if (!crossfade) {
                    CrossfadeAnimation.animateCrossfadeTransition(polineRecyclerView, polineProgressBar, null);
                }
                polineRecyclerView.setVisibility(View.VISIBLE);
                polineProgressBar.setVisibility(View.GONE);
                polineEmptyStateTextView.setVisibility(View.GONE);
            } else {    // show the empty state text view instead and get rid of the progress circle
                if (crossfade) { // only crossfade if going from results to no results
                    CrossfadeAnimation.animateCrossfadeTransition(polineEmptyStateTextView, polineProgressBar, null);
                }
                polineRecyclerView.setVisibility(View.GONE);
                polineEmptyStateTextView.setVisibility(View.VISIBLE);
                polineProgressBar.setVisibility(View.GONE);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            // On failure the views keep their current visibility, so the progress circle stays
            // visible if this was the first load.
            TaskUtils.logError(taskResults, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(getContext(), R.string.load_planned_materials_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoaderReset(final Loader<TaskResults<List<POLine>>> loader) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the progress circle on every resume. Only the successful branch of onLoadFinished
        // hides it again.
        polineProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Util.hideKeyboard(getContext());
        // The loader lives in the activity's LoaderManager, which outlives this view. Destroying
        // it here makes the next initLoader create a new loader, which rereads the preferences and
        // the arguments.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_NUM);
    }

    /**
     * Queries open PO lines off the main thread. site, storeroom and ponum are fixed when the
     * loader is built, and CatalogLoader supplies the InformerClient.
     */
    private static class POLineLoader extends CatalogLoader<List<POLine>> {
        private String site = "";
        private String storeroom = "";
        private String ponum = "";

        POLineLoader(final Context context, final String site, final String storeRoom,
                     final String ponum) {
            super(context);
            this.site = site;
            this.storeroom = storeRoom;
            this.ponum = ponum;
        }

        @Override
        protected TaskResults<List<POLine>> loadInBackground(final InformerClient client) {
            // Site and PO number are required. Returning an unsuccessful result here leads
            // onLoadFinished to log the message and show the toast.
            if (site.isEmpty() || ponum.isEmpty()) {
                return new TaskResultsBuilder<List<POLine>>().setSuccessful(false)
                        .setMessage("Invalid arguments. SiteId and PoNum are both required. Aborting load.")
                        .build();
            }
            try {
                // Keeps lines where tositeid and ponum match, storeloc equals the storeroom or is
                // NULL, and receivedqty + pendingqty < orderqty, with NULLs counted as 0, sorted
                // by description ascending. For example, orderqty 10 with receivedqty 6 and
                // pendingqty NULL gives 6 < 10, so the line is kept; with pendingqty 4 it gives 10
                // < 10, so the line is dropped. SelectArg("storeloc", ...) binds the storeroom to
                // the raw clause's "?".
                final List<POLine> poLines = client.getCatalogDao(POLine.class).queryBuilder().orderBy("description", true)
                        .where().eq("tositeid", new SelectArg(site))
                        .and().raw("(storeloc == ? OR storeloc IS NULL)", new SelectArg("storeloc", storeroom))
                        .and().eq("ponum", new SelectArg(ponum))
                        .and().raw("(IFNULL(receivedqty, 0) + IFNULL(pendingqty,0) < IFNULL(orderqty, 0))")
                        .query();
                // Each line is then refreshed in place: its item and its inventory are reloaded by
                // their DAOs, and ITEM or TOOL lines run one more lookup. A PO with n lines
                // therefore costs up to 3n extra queries after the main one.
                for (POLine poLine : poLines) {
                    client.getCatalogDao(Item.class).refresh(poLine.item);
                    client.getCatalogDao(Inventory.class).refresh(poLine.inventory);

                    // item and tool lines are only receivable into a storeroom that stocks them
                    if (poLine.lineType.equals("ITEM") || poLine.lineType.equals("TOOL")) {
                        // Any inventory row matching itemnum, site and storeroom is enough;
                        // queryForFirst returns null when there is none.
                        Inventory itemStoreroom = client.getCatalogDao(Inventory.class).queryBuilder()
                                .where()
                                .eq("itemnum", poLine.itemNum)
                                .and()
                                .eq("siteid", site)
                                .and()
                                .eq("location", storeroom)
                                .queryForFirst();
                        // A null result means the storeroom holds no inventory record for this
                        // item, so the line is marked as not receivable.
                        poLine.isReceivable = itemStoreroom != null;
                    } else {
                        // Lines whose type is neither ITEM nor TOOL need no storeroom stock check
                        // and are always marked receivable.
                        poLine.isReceivable = true;
                    }
                }
                return new TaskResultsBuilder<List<POLine>>().setOutput(poLines).build();
            } catch (SQLException e) {
                // A SQLException from the main query or from any per-line refresh or lookup
                // discards the whole list. It is returned with the message and exception for
                // onLoadFinished to report.
                return new TaskResultsBuilder<List<POLine>>()
                        .setMessage(getContext().getString(R.string.failed_to_load_workorder_models))
                        .setException(e).build();
            }
        }
    }
}
