/*
 * Shows one row per stored catalog, with its display name, description and formatted item count.
 * On resume the fragment starts loader 1. Its CatalogInfoLoader queries every catalog through
 * InformerClient, names and counts each one with the CatalogConfig supplied by the host activity,
 * and sorts the result. The finished list is copied into the catalogInfo field, which is the same
 * list instance the CatalogInfoAdapter renders, and then the adapter is notified. The host must be
 * an AboutActivity, because getCatalogConfig casts getActivity to that type.
 */
package com.vallezo.informer.tools.ui.about;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallezo.informer.Constants;
import com.vallezo.informer.event.MimeTypes;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.model.Catalog;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.R;
import com.vallezo.informer.tools.task.InformerLoader;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.vallezo.informer.tools.ui.SimpleDividerItemDecoration;
import com.vallezo.informer.tools.util.Util;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * This class displays details about the currently synchronized catalogs and their sizes.
 */
public class AboutCatalogsFragment extends Fragment implements InformerLoaderCallbacks<List<CatalogInfo>> {

    protected static final Logger LOGGER = Constants.INFORMER_APP_LOGGER;

    /**
     * Loader id. initLoader reuses an existing loader with this id, so a later resume gets the
     * last result rather than starting a fresh query.
     */
    private static final int LOADER_ABOUT = 1;
    private RecyclerView.Adapter mAdapter;
    /**
     * The fragment owns this list and shares it by reference with the adapter. It is only cleared
     * and refilled, never reassigned, so the adapter keeps seeing the current contents.
     */
    private List<CatalogInfo> catalogInfo = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about_catalogs, container, false);

        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.catalog_list);
        // use this setting to improve performance if the changes in content do not change the child layout size
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new CatalogInfoAdapter(catalogInfo);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addItemDecoration(
                new SimpleDividerItemDecoration(getContext()));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The empty Bundle reaches onCreateLoader, which does not read it.
        getLoaderManager().initLoader(LOADER_ABOUT, new Bundle(), this);
    }

    @Override
    public Loader<TaskResults<List<CatalogInfo>>> onCreateLoader(int id, Bundle args) {
        // The config is read from the host activity when the loader is built, so a subclass of
        // AboutActivity that overrides getCatalogConfig changes naming, counting and order.
        CatalogConfig catalogConfig = getCatalogConfig();
        return new CatalogInfoLoader(getContext(), catalogConfig);
    }

    @Override
    public void onLoadFinished(
            Loader<TaskResults<List<CatalogInfo>>> loader, TaskResults<List<CatalogInfo>> results) {
        // A failed result is only logged. Its output is still examined, and when that output is
        // null the rows from the previous load stay on screen.
        if (!results.successful()) {
            TaskUtils.logError(results, LOGGER);
        }
        List<CatalogInfo> data = results.getOutput();
        if (data != null) {
            // Clearing and refilling keeps the instance the adapter holds. notifyDataSetChanged
            // then redraws every row, because no finer change information is tracked.
            catalogInfo.clear();
            catalogInfo.addAll(data);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskResults<List<CatalogInfo>>> loader) {
        // intentionally empty
    }

    /**
     * Returns the {@link CatalogConfig} used by this fragment, as provided by the hosting
     * {@link AboutActivity}.
     *
     * @return the {@code CatalogConfig} for the active catalogs.
     * @see CatalogConfig
     */
    protected CatalogConfig getCatalogConfig() {
        // Any host other than AboutActivity or a subclass of it makes this cast fail.
        return ((AboutActivity) getActivity()).getCatalogConfig();
    }

    /**
     * Each load builds new CatalogInfo objects, so the fragment's list keeps the instances of the
     * last delivered load while the next one counts.
     */
    protected static class CatalogInfoLoader extends InformerLoader<List<CatalogInfo>> {
        /**
         * As a static nested class, the loader holds no reference to the fragment. The config is
         * captured at construction and used for every load.
         */
        private final CatalogConfig catalogConfig;
        protected static final Logger LOGGER = Constants.INFORMER_APP_LOGGER;

        CatalogInfoLoader(Context applicationContext, CatalogConfig catalogConfig) {
            super(applicationContext);
            this.catalogConfig = catalogConfig;
        }

        /**
         * Builds one entry before counting. The config supplies the display name from the profile
         * name, the catalog name and the root name that Util.identifyRootCatalogName derives, and
         * getCatalogCounter supplies the counter value.
         */
        private CatalogInfo getCatInfo(Catalog catalog) {
            String profileName = catalog.getProfileName();
            String catalogName = catalog.getName();
            String rootCatalogName = Util.identifyRootCatalogName(catalogName);
            String catalogDisplayName = catalogConfig.getCatalogDisplayname(profileName, catalogName, rootCatalogName);
            CatalogInfo catInfo = new CatalogInfo(profileName, catalogName, catalogDisplayName,
                    catalogConfig.getCatalogCounter(profileName, catalogName));
            return catInfo;
        }

        @Override
        protected IntentFilter getReloadIntentFilter() throws IntentFilter.MalformedMimeTypeException {
            // Matches intents whose action is one of the created, updated or removed actions and
            // whose MIME type is the any-catalog-directory type from MimeTypes.
            IntentFilter ifi = new IntentFilter();
            ifi.addAction("vnd.com.vallezo.informer.CREATED");
            ifi.addAction("vnd.com.vallezo.informer.UPDATED");
            ifi.addAction("vnd.com.vallezo.informer.REMOVED");
            ifi.addDataType(MimeTypes.forAnyCatalogDir());
            return ifi;
        }

        @Override
        protected TaskResults<List<CatalogInfo>> loadInBackground(InformerClient informerClient) {
            try {
                // Stored as a raw List and cast to List<Catalog> when iterated.
                List catalogs = informerClient.getCatalogDao(Catalog.class).queryForAll();

                // Sized to the number of catalogs. An empty table yields an empty list, which
                // still replaces the displayed rows.
                List<CatalogInfo> catalogInfos = new ArrayList<>(catalogs.size());
                for (Catalog catalog : (List<Catalog>) catalogs) {
                    CatalogInfo catalogInfo = getCatInfo(catalog);
                    // Each instance is reset before counting.
                    catalogInfo.clearCount();
                    catalogInfos.add(catalogInfo);
                }

                // Counting runs in its own pass after every entry is built and reset. Any
                // SQLException or ISException from building or counting discards the whole list,
                // because the result is then built with the exception and no output set.
                for (CatalogInfo catalogInfo : catalogInfos) {
                    catalogInfo.performCount(informerClient);
                }

                // Ordering is left to the config and done after counting, so the counts are
                // already filled in when it compares entries.
                catalogConfig.sortForDisplay(catalogInfos);

                return new TaskResultsBuilder<List<CatalogInfo>>().
                        setOutput(catalogInfos).build();
            } catch (SQLException | ISException e) {
                return new TaskResultsBuilder<List<CatalogInfo>>().
                        setException(e).build();
            }
        }

    }

    /**
     * Renders CatalogInfo entries as row_catalog rows, reading catalogName, description and count
     * directly from each entry.
     */
    protected static class CatalogInfoAdapter extends RecyclerView.Adapter<CatalogInfoAdapter.ViewHolder> {
        private List<CatalogInfo> mDataset = new ArrayList<>();

        /**
         * Provide a reference to the views for each data item
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout row;
            TextView catalogView;
            TextView descriptionView;
            TextView countView;

            ViewHolder(View view) {
                super(view);
                // The views are looked up once per inflated row and reused on every bind of that
                // row.
                row = (RelativeLayout) view.findViewById(R.id.row);
                catalogView = (TextView) view.findViewById(R.id.catalog);
                descriptionView = (TextView) view.findViewById(R.id.description);
                countView = (TextView) view.findViewById(R.id.count);
            }
        }

        CatalogInfoAdapter(List<CatalogInfo> list) {
            mDataset = list;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_catalog, parent, false);
            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The position indexes straight into the shared list, so the list's contents must
            // match what was last reported through notifyDataSetChanged.
            final CatalogInfo catalogInfo = mDataset.get(position);

            // Each bind makes the row visible again, at full width and content height, so a
            // recycled view's earlier visibility or size never carries over.
            holder.row.setVisibility(View.VISIBLE);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.row.getLayoutParams();
            params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            params.width = RecyclerView.LayoutParams.MATCH_PARENT;
            holder.row.setLayoutParams(params);

            holder.catalogView.setText(catalogInfo.catalogName);
            holder.descriptionView.setText(catalogInfo.description);
            // Formatted with the default locale's digit grouping; for example, a count of 12345
            // shows as 12,345 in an English locale.
            holder.countView.setText(NumberFormat.getNumberInstance().format(catalogInfo.count));
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Returns 0 when the adapter was constructed with a null list.
            return mDataset != null ? mDataset.size() : 0;
        }
    }
}
