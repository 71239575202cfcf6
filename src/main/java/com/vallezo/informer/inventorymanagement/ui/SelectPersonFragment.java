/*
 * Shows a searchable list of persons from the catalog and lets a barcode scan fill in the search.
 * Each keystroke in the search view goes through updateQuery to the PersonLoader kept in the
 * activity's loader manager under LOADER_NUM, which stores the text and reruns a LIKE query on
 * personid and displayname in the background. Results come back to onLoadFinished, which swaps the
 * adapter data and switches between the list, the empty-state text, the progress circle and the
 * limited-fetch banner. Scan events are received only between onResume and onPause and are written
 * into the search view.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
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
import com.vallezo.informer.event.MimeTypes;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.PersonAdapter;
import com.vallezo.informer.inventorymanagement.model.Person;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.inventorymanagement.utility.CrossfadeAnimation;
import com.vallezo.informer.inventorymanagement.utility.SearchAnimation;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.inventorymanagement.utility.fetchlimit.LimitedFetchTaskResults;
import com.vallezo.informer.inventorymanagement.utility.fetchlimit.LimitedFetchUtils;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectPersonFragment extends AbstractCameraScanningFragment implements
        LoaderManager.LoaderCallbacks<TaskResults<List<Person>>>,
        SearchView.OnQueryTextListener {
    /**
     * Id of this screen's loader in the activity's loader manager; it must differ from the other
     * selection screen's id (18), since both share the activity's manager.
     */
    private final int LOADER_NUM = 19;

    private RecyclerView personRecyclerView;
    private ProgressBar personProgressBar;
    private PersonAdapter mAdapter;
    private SearchView searchView;
    private TextView personEmptyState;
    private TextView limitedFetchText;
    /**
     * Banner holding limitedFetchText, shown only when the result was cut by the fetch limit.
     */
    private AppBarLayout limitedFetchAppBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and searchView stays null, although
        // onEvent and onDetach use it.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the activity or other fragments, so only the search item from
        // menu_search remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // This is the only place searchView is assigned, so scan handling and onDetach depend on
        // the menu having been created first.
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search_person));
        SearchAnimation.animateToSearch((AppCompatActivity) getActivity(), searchView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personselect, container, false);

        limitedFetchText = (TextView) view.findViewById(R.id.limited_fetch_text);
        limitedFetchAppBar = (AppBarLayout) view.findViewById(R.id.person_limited_fetch_appbar);

        mAdapter = new PersonAdapter();
        personRecyclerView = (RecyclerView) view.findViewById(R.id.person_recycler_view);
        // The list's own size does not change with the adapter contents, so RecyclerView can skip
        // relayout when rows change.
        personRecyclerView.setHasFixedSize(true);
        personRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        personRecyclerView.setAdapter(mAdapter);
        personRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        // Any change in scroll state hides the soft keyboard, so the results are not covered while
        // the user browses; onScrolled adds nothing beyond the superclass.
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Util.hideKeyboard(getActivity());
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        };
        personRecyclerView.addOnScrollListener(onScrollListener);
        personEmptyState = (TextView) view.findViewById(R.id.person_empty_state);

        // Must be assigned before initLoader below, because onCreateLoader shows this progress bar
        // and can run during that call.
        personProgressBar = (ProgressBar) view.findViewById(R.id.persons_progress_circle);

        // Start the loader
        getActivity().getSupportLoaderManager().initLoader(LOADER_NUM, null, this);
        // initLoader reuses an existing loader with this id, keeping its query and data;
        // onCreateLoader runs only when none exists yet.
        return view;
    }

    @Override
    public void onDetach() {
        // Reverses the style applied by animateToSearch in onCreateOptionsMenu.
        SearchAnimation.closeSearchStyle((AppCompatActivity) getActivity(), searchView);
        super.onDetach();
    }

    @Override
    public Loader<TaskResults<List<Person>>> onCreateLoader(int id, Bundle args) {
        // Shown only when a new loader is built; a reused loader skips this, so the progress
        // circle stays as it was.
        this.personProgressBar.setVisibility(View.VISIBLE);

        boolean limitDownload = false;
        if (getArguments() != null) {
            // With no arguments, or no "should_limit_search" key, the flag stays false; it is
            // passed unchanged to the loader.
            limitDownload = getArguments().getBoolean("should_limit_search", false);
        }
        return new PersonLoader(getActivity(), limitDownload);
    }

    @Override
    public void onLoadFinished(Loader<TaskResults<List<Person>>> loader,
                               TaskResults<List<Person>> data) {
        if (data.successful()) {
            // True when the list already had rows before this result. Example: on the first load
            // the adapter has 0 rows, so this is false and the list crossfades in over the
            // progress circle; a later query returning 3 rows finds rows already shown and skips
            // the crossfade.
            boolean newItems = mAdapter.getItemCount() > 0;
            mAdapter.setData(data.getOutput());
            mAdapter.notifyDataSetChanged();
            if (mAdapter.getItemCount() > 0) {
                if (!newItems) {
                    CrossfadeAnimation.animateCrossfadeTransition(personRecyclerView, personProgressBar, null);
                }
                personEmptyState.setVisibility(View.GONE);
                // Only limited results carry the counts, so the cast follows the check; the banner
                // shows the fetched count against the total, such as 50 of 120.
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
                // The empty-state crossfade runs when rows or the progress circle were showing
                // before this result.
                if (newItems || personProgressBar.getVisibility() == View.VISIBLE) {
                    CrossfadeAnimation.animateCrossfadeTransition(personEmptyState, personProgressBar, null);
                }
                // Hidden directly, as the crossfade above covers only the empty-state text and the
                // progress circle.
                personRecyclerView.setVisibility(View.GONE);
                limitedFetchAppBar.setVisibility(View.GONE);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            // On failure the adapter and the views are left as they were, so the previous list
            // stays on screen under the toast.
            TaskUtils.logError(data, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(getContext(), R.string.load_persons_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Nothing is released here; the adapter keeps its last list.
     */
    @Override
    public void onLoaderReset(Loader<TaskResults<List<Person>>> loader) {

    }

    @Override
    public void onDestroy() {
        // The loader lives in the activity's loader manager, not the fragment's, so without this
        // it would outlast the fragment and a later initLoader with the same id would reuse it.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_NUM);
        super.onDestroy();
    }

    public void updateQuery(String query) {
        // Requires the loader created in onCreateView, so this is called only between onCreateView
        // and onDestroy.
        PersonLoader loader = (PersonLoader) getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);
        loader.updateQuery(query);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means scans reach this screen only while
        // it is in the foreground.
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

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        updateQuery(newText);
        // True marks the change as handled after the loader has been told to requery.
        return true;
    }

    /**
     * Delivered on the main thread because it changes the search view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        String code = event.getValue();
        // false sets the text without submitting it; setIconified(false) expands the search view
        // so the scanned code is visible.
        searchView.setQuery(code, false);
        searchView.setIconified(false);
    }

    /**
     * Static, so it holds no reference to the fragment; it keeps the current query and the limit
     * flag across view recreation.
     */
    private static class PersonLoader extends CatalogLoader<List<Person>> {
        /**
         * With the empty starting query the pattern is "%%", which matches every row whose
         * personid or displayname is not null.
         */
        private String query = "";
        private boolean shouldLimitSearch;

        PersonLoader(Context context, boolean shouldLimitSearch) {
            super(context);
            this.shouldLimitSearch = shouldLimitSearch;
        }

        void updateQuery(String query) {
            this.query = query;
            // Loader API: a started loader reloads at once; a stopped one marks its content
            // changed and reloads when started again.
            onContentChanged();
        }

        private Where<Person, Long> getWhere(Dao<Person, Long> catalogDao) throws SQLException {
            return catalogDao
                    .queryBuilder()
                    .orderBy("personid", true)
                    .where()
                    .like("personid", new SelectArg("%" + query + "%"))
                    .or()
                    .like("displayname", new SelectArg("%" + query + "%"));
        }

        @Override
        protected IntentFilter getReloadIntentFilter()
                throws IntentFilter.MalformedMimeTypeException {
            // Filter used by CatalogLoader to reload on created, updated or removed broadcasts
            // whose data type is the catalog directory MIME type; addDataType throws if that type
            // is malformed.
            IntentFilter filter = new IntentFilter();
            filter.addAction("vnd.com.vallezo.informer.CREATED");
            filter.addAction("vnd.com.vallezo.informer.UPDATED");
            filter.addAction("vnd.com.vallezo.informer.REMOVED");
            filter.addDataType(MimeTypes.forAnyCatalogDir());
            return filter;
        }

        @Override
        protected TaskResults<List<Person>> loadInBackground(InformerClient client) {
            try {
                // SelectArg binds the pattern as a query parameter, so the search text is never
                // spliced into the SQL, though % and _ typed by the user still act as wildcards.
                // Example: query "ab" becomes "%ab%" and matches any personid or displayname
                // containing "ab", ordered by personid ascending.
                QueryBuilder<Person, Long> queryBuilder = client.<Person, Long>getCatalogDao(Person.class).queryBuilder();
                queryBuilder
                    .orderBy("personid", true)
                    .where()
                    .like("personid", new SelectArg("%" + query + "%"))
                    .or()
                    .like("displayname", new SelectArg("%" + query + "%"));
                IIMApplication application = (IIMApplication) (getContext().getApplicationContext());
                // The configured maximum, read through getMaxResults(50), caps how many rows are
                // fetched; the returned result carries the fetched rows with the total match count
                // that onLoadFinished shows in the banner.
                int maxResults = (int) application.getApplicationConfig().getMaxResults(50);
                return LimitedFetchUtils.queryAndCollectResults(queryBuilder, maxResults);
            } catch (SQLException e) {
                // The SQLException is reported through the TaskResults with a message instead of
                // being thrown, so onLoadFinished can log it and show the toast.
                TaskResultsBuilder<List<Person>> builder = new TaskResultsBuilder<>();
                builder.setException(e);
                return builder
                    .setMessage(getContext(), R.string.load_persons_failed)
                    .build();
            }
        }
    }

    public interface PersonSelector {
        void updatePerson(String personId);
    }
}
