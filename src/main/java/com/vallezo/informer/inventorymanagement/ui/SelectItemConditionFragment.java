/*
 * Lists the condition codes of one item from the local catalog, with an action-bar search that
 * narrows the list. The item number comes from the "Itemnum" argument. onCreateView restarts a
 * loader that queries ItemCondition rows for that item, and onLoadFinished either fills the
 * adapter or logs the error and shows a toast. Each change to the search text goes through
 * updateQuery to the loader, which stores the text and reloads. Filtering is therefore done by the
 * database query, not in memory. The menu installs an inline-styled search view, and onDetach puts
 * the action bar back.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.ItemConditionAdapter;
import com.vallezo.informer.inventorymanagement.model.ItemCondition;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.inventorymanagement.utility.SearchAnimation;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

public class SelectItemConditionFragment extends Fragment implements InformerLoaderCallbacks<List<ItemCondition>>,
        SearchView.OnQueryTextListener {
    /**
     * Loader id in the activity's LoaderManager. updateQuery looks the loader up by this same id,
     * so no other loader of the hosting activity may use it.
     */
    private final int LOADER_NUM = 15;
    private ItemConditionAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the search view never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_itemconditionselect, container, false);

        mAdapter = new ItemConditionAdapter();
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.itemcondition_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every scroll state change, including the start of a drag, hides the soft
                // keyboard so it does not cover the rows being browsed.
                Util.hideKeyboard(getActivity());
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        // restartLoader replaces any existing loader with this id, so the query runs for the
        // current item number.
        getActivity().getSupportLoaderManager().restartLoader(LOADER_NUM, null, this);

        return rootView;
    }

    @Override
    public Loader<TaskResults<List<ItemCondition>>> onCreateLoader(final int id, final Bundle args) {
        // getArguments() must be non-null. Only a missing or null "Itemnum" is rejected here; an
        // empty string passes through to the loader.
        final String itemNumFilter = getArguments().getString("Itemnum");
        if (itemNumFilter == null) {
            throw new NullPointerException("Insufficient input to SelectItemConditionFragment");
        }
        return new ItemConditionLoader(getActivity(), itemNumFilter);
    }

    @Override
    public void onLoadFinished(final Loader<TaskResults<List<ItemCondition>>> loader, final TaskResults<List<ItemCondition>> taskResults) {
        // On success the adapter takes the new list and redraws. On failure the rows already shown
        // stay as they are, and the error is logged and shown as a long toast.
        if (taskResults.successful()) {
            mAdapter.setData(taskResults.getOutput());
            mAdapter.notifyDataSetChanged();
        } else {
            TaskUtils.logError(taskResults, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(getContext().getApplicationContext(), R.string.load_storerooms_failed, Toast.LENGTH_LONG).show();
        }

    }

    public void updateQuery(final String query) {
        // Hands the search text to the loader registered under LOADER_NUM, which starts a new
        // query. Results come back through onLoadFinished, not from this method.
        final ItemConditionLoader loader = (ItemConditionLoader) getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);
        loader.updateQuery(query);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // Redraws the rows on each resume. The null check skips this when no view, and
            // therefore no adapter, has been created yet.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(final Loader<TaskResults<List<ItemCondition>>> loader) {

    }

    @Override
    public void onDetach() {
        // Restores the action bar changed by enableInlineSearchStyle. This runs before
        // super.onDetach, while getActivity() still returns the host.
        SearchAnimation.resetActionBar((AppCompatActivity) getActivity());
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Removes items added by the host or by other fragments, so this screen shows only the
        // search action.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);

        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search_storerooms));

        SearchAnimation.enableInlineSearchStyle((AppCompatActivity) getActivity(), searchView);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * {@link android.support.v7.widget.SearchView.OnQueryTextListener}
     */

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Returning false leaves submit to the SearchView's default handling; the list has already
        // been filtered on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Null or empty text resets the query to "". The LIKE patterns then become "%%", which
        // match any non-null value, so all conditions of the item are listed again.
        if (newText == null || newText.length() == 0) {
            updateQuery("");
            return false;
        }
        updateQuery(newText);
        return true;
    }

    /**
     * Wraps the code in an ItemConditionInfo and passes it to the host. The host activity must
     * implement ItemConditionReceiver, or the cast throws ClassCastException.
     */
    private void returnConditionCodeSelection(String conditionCode) {
        final ItemConditionReceiver receiver = (ItemConditionReceiver) getActivity();
        receiver.receiveItemCondition(new ItemConditionAdapter.ItemConditionInfo(conditionCode));
    }

    public interface ItemConditionReceiver {
        void receiveItemCondition(ItemConditionAdapter.ItemConditionInfo itemConditionInfo);
    }

    /**
     * Background loader for one item's conditions. It keeps the fixed item number and the latest
     * search text, and CatalogLoader supplies the InformerClient used for the query.
     */
    private static class ItemConditionLoader extends CatalogLoader<List<ItemCondition>> {

        private String itemnum;

        /**
         * Starts empty, so the first load lists every condition of the item before the user types
         * anything.
         */
        private String query = "";


        ItemConditionLoader(final Context context, String itemnum) {
            super(context);
            this.itemnum = itemnum;

        }

        /**
         * onContentChanged makes a started loader load again, or flags the change for later if the
         * loader is stopped. Each keystroke therefore leads to a fresh query with the new text.
         */
        void updateQuery(final String query) {
            this.query = query;
            onContentChanged();
        }

        @Override
        protected TaskResults<List<ItemCondition>> loadInBackground(final InformerClient client) {
            // The where clause is itemnum = ? AND (conditioncode LIKE ? OR description LIKE ?).
            // or(2) joins the two LIKE clauses, and and(2) then joins that group with the itemnum
            // test. For the query "ab", a row of this item matches when either column contains
            // "ab".
            try {
                // SelectArg binds itemnum and the search text as query parameters, so their text
                // is not spliced into the SQL.
                final List<ItemCondition> itemConditions = client.getCatalogDao(ItemCondition.class).queryBuilder().where()
                        .eq("itemnum", new SelectArg(itemnum))
                        .like("conditioncode", new SelectArg("%" + query + "%"))
                        .like("description", new SelectArg("%" + query + "%")).or(2).and(2).query();

                return new TaskResultsBuilder<List<ItemCondition>>().setOutput(itemConditions).build();
            } catch (SQLException e) {
                // A SQLException is returned as a TaskResults carrying the message and the
                // exception rather than being thrown, so onLoadFinished takes its failure branch.
                return new TaskResultsBuilder<List<ItemCondition>>()
                        .setMessage(getContext().getString(R.string.failed_to_load_balances))
                        .setException(e).build();
            }
        }
    }
}
