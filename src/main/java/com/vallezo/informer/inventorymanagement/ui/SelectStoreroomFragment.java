package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.os.Bundle;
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
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.StoreroomAdapter;
import com.vallezo.informer.inventorymanagement.model.AllLocAuthGroups;
import com.vallezo.informer.inventorymanagement.model.AllSiteAuthGroups;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.LocAuth;
import com.vallezo.informer.inventorymanagement.model.SiteAuth;
import com.vallezo.informer.inventorymanagement.model.Storeroom;
import com.vallezo.informer.inventorymanagement.scan.ScanEvent;
import com.vallezo.informer.inventorymanagement.utility.AbstractCameraScanningFragment;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.inventorymanagement.utility.SearchAnimation;
import com.vallezo.informer.inventorymanagement.utility.Util;
import com.vallezo.informer.model.UserGroup;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
* A select Storeroom fragment, which retains its instance.
*/
public class SelectStoreroomFragment extends AbstractCameraScanningFragment
    implements InformerLoaderCallbacks<List<StoreroomAdapter.StoreroomListEntry>>,
    SearchView.OnQueryTextListener {

    /**
     * Pass this argument into the select storeroom to limit
     * the select to only Storerooms of a given site.
     */
    public static final String ARG_RESTRICT_TO_SITE = "RestrictToSite";

    /**
     * Pass this argument into the select storeroom to limit
     * the select to only Storerooms with a given item.
     */
    public static final String ARG_RESTRICT_TO_ITEM_SITE = "RestrictToItemSite";

    /**
     * Add a search to prefill the search data
     */
    private static final String EXTRA_SEARCH = "EXTRA_SEARCH";

    /**
     * Must be implemented by the activity that hosts this fragment
     */
    public interface StoreroomReceiver{

        /**Let's the host activity know what Storeroom was selected
         *
         * @param siteId
         * @param orgId
         * @param storeroom
         */
        void receiveStoreroom(String siteId, String orgId,String storeroom);
    }

    /** Loader ID */
    private final int LOADER_NUM = 15;

    

    private RecyclerView storeroomRecyclerView;
    private StoreroomAdapter mAdapter;
    private SearchView searchView;
    private ProgressBar storeroomProgressBar;
    private TextView storeroomEmptyState;
    private MenuItem cameraScan;

    @SuppressWarnings("unused")
    public SelectStoreroomFragment() {
        //Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Tells Activity we want to add options to the action bar
        setHasOptionsMenu(true);
        // The instance survives rotation, but its views do not, so onCreateView rebuilds them and
        // the adapter each time.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_storeroomselect, container, false);
        // The new adapter starts empty; the loader refills it when it delivers its result again
        // after reconnecting.
        mAdapter = new StoreroomAdapter();
        storeroomRecyclerView = (RecyclerView) v.findViewById(R.id.storeroom_recycler_view);
        storeroomRecyclerView.setHasFixedSize(true);
        storeroomRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        storeroomRecyclerView.setAdapter(mAdapter);
        final RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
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
        storeroomRecyclerView.addOnScrollListener(listener);
        storeroomRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));


        storeroomProgressBar = (ProgressBar) v.findViewById(R.id.storeroom_progress_circle);
        storeroomEmptyState = (TextView) v.findViewById(R.id.storeroom_empty_state);
        // The loader lives in the activity's loader manager, so initLoader reuses the existing
        // loader (and its query) after rotation instead of starting a new one.
        getActivity().getSupportLoaderManager().initLoader(
                LOADER_NUM, null, this);
        return v;
    }

    /** {@inheritDoc} */
   @Override
    public Loader<TaskResults<List<StoreroomAdapter.StoreroomListEntry>>> onCreateLoader(int id, Bundle args) {
        // Runs only when the loader is first created, so the spinner is not shown again when an
        // existing loader reconnects.
        storeroomProgressBar.setVisibility(View.VISIBLE);
       StoreroomLoader storeroomLoader = new StoreroomLoader(getActivity());
        // Arguments are optional; without them, all storerooms the user is authorised for are
        // listed.
        if (getArguments() != null && getArguments().getString(ARG_RESTRICT_TO_ITEM_SITE) != null) {
            storeroomLoader.restrictToSiteItem = getArguments().getString(ARG_RESTRICT_TO_ITEM_SITE);
        }
       if (getArguments() != null && getArguments().getString(ARG_RESTRICT_TO_SITE) != null) {
           storeroomLoader.restrictToSite = getArguments().getString(ARG_RESTRICT_TO_SITE);
       }
       return storeroomLoader;
    }

    /** {@inheritDoc} */
    @Override
    public void onLoadFinished(
            Loader<TaskResults<List<StoreroomAdapter.StoreroomListEntry>>> loader,
            TaskResults<List<StoreroomAdapter.StoreroomListEntry>> result) {
        // A null output means the load failed. The spinner stays visible and the previous list is
        // left as it was.
        if (result.getOutput() != null) {
            //Setting data on adapter
            mAdapter.setData(result.getOutput());
            storeroomProgressBar.setVisibility(View.GONE);
            //If adapter is empty hide recycler view and make empty state text view visible
            if ( mAdapter.getItemCount() > 0 ) {
                storeroomRecyclerView.setVisibility(View.VISIBLE);
                storeroomEmptyState.setVisibility(View.GONE);
            } else {
                storeroomRecyclerView.setVisibility(View.GONE);
                storeroomEmptyState.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            //Failure. See logs for more details.
            TaskUtils.logError(result, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(getContext().getApplicationContext(),
                    R.string.load_storerooms_failed,
                    Toast.LENGTH_LONG).show();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onLoaderReset(Loader<TaskResults<List<StoreroomAdapter.StoreroomListEntry>>> loader) {
        //do nothing
    }

    /**
     * Changes query on instantiated loader
     * and forces reload. The query is a search
     * string that defines what is searched.
     *
     * @param query new query string
     */
    public void updateQuery(String query) {
        StoreroomLoader loader = ((StoreroomLoader)
                getActivity().getSupportLoaderManager().getLoader(LOADER_NUM));
        // Assumes the loader already exists; it is created in onCreateView, before the options
        // menu can call this.
        loader.updateQuery(query);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so scans arriving in the background are not applied to
        // this search box.
        EventBus.getDefault().register(this);
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.hideKeyboard(getContext());
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        String barcode = event.getValue();
        // The text change reaches onQueryTextChange, which reloads the list filtered by the
        // scanned value.
        searchView.setQuery(barcode, false);
        searchView.setIconified(false);
        if (cameraScan != null) {
            cameraScan.setVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //clean up our loader
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_NUM);
    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach while getActivity still returns the host.
        SearchAnimation.resetActionBar((AppCompatActivity) getActivity());
        super.onDetach();
    }

    /**
     * Method to be called when holding activity creates new options menu.
     * Inflates menu resource and establishes onQueryListener
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items other menus put there so the search and scan items are not duplicated.
        menu.clear();
        inflater.inflate(R.menu.menu_search_camerascan, menu);
        MenuItem search = menu.findItem(R.id.search);
        cameraScan = menu.findItem(R.id.camera_scan);
        searchView = (SearchView) MenuItemCompat.getActionView(search);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search_storerooms));

        /*This next bit is to ensure if we killed the activity with a screen rotation
        * the state of the search is maintained*/
        Loader<TaskResults<List<StoreroomAdapter.StoreroomListEntry>>> storeroomLoader
                = getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);
        // A query already held by the loader takes precedence over the EXTRA_SEARCH argument. This
        // keeps a rotated screen from resetting the search to its initial value.
        if(storeroomLoader != null) {
            StoreroomLoader loader = (StoreroomLoader) storeroomLoader;
            if(!TextUtils.isEmpty(loader.query)) {
                searchView.setQuery(loader.query, false);
                searchView.setIconified(false);
                searchView.requestFocus();
                if (cameraScan != null) {
                    cameraScan.setVisible(false);
                }
                SearchAnimation.openSearchStyle((AppCompatActivity) getActivity(),searchView);
            } else if (getArguments() != null && getArguments().containsKey(EXTRA_SEARCH)) {
                searchView.setQuery(getArguments().getString(EXTRA_SEARCH), false);
                searchView.setIconified(false);
                updateQuery(getArguments().getString(EXTRA_SEARCH));
                searchView.requestFocus();
                if (cameraScan != null) {
                    cameraScan.setVisible(false);
                }
                SearchAnimation.openSearchStyle((AppCompatActivity) getActivity(),searchView);
            } else {
                searchView.setQuery("", false);
                searchView.setIconified(true);
            }
        }
        // Applied in every branch, including when the loader does not exist yet.
        SearchAnimation.enableInlineSearchStyle((AppCompatActivity) getActivity(),searchView);
    }

    /**
     * Method to be called when holding activity prepares options menu.
     * Prepares menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        //Instead of making search the actionView of the search menu item,
        //we implement behavior manually. So that if the search bar is
        //visible we can collapse some other views to make room for the
        //search bar without destroying the whole toolbar and rebuilding.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraScan != null) {
                    cameraScan.setVisible(false);
                }
                SearchAnimation.openSearchStyle((AppCompatActivity) getActivity(),searchView);
                searchView.requestFocus();
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (cameraScan != null) {
                    cameraScan.setVisible(true);
                }
                SearchAnimation.closeSearchStyle((AppCompatActivity) getActivity(),searchView);
                // Returning false lets SearchView do its own close handling as well.
                return false;
            }
        });
    }


    /**
     * Method to be called when holding activity selects an options menu item.
     * Provides behavior for menu item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routed through the activity's back handling so the up arrow ends with the same
                // cancelled result as Back.
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Results already follow every keystroke, so submit needs no action of its own.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onQueryTextChange(String s) {
        // Null or empty text resets the query to "", which makes both LIKE patterns "%%" and
        // matches every storeroom.
        if(s != null && s.length() != 0) {
            updateQuery(s);
            return true;
        }
        updateQuery("");
        return false;
    }


    /**
     * Custom catalog loader for loading storerooms for this class
     */
    private static class StoreroomLoader extends CatalogLoader<List<StoreroomAdapter.StoreroomListEntry>> {

        /**search query*/
        private String query = "";

        /**
         * Site Item to which the Storerooms returned are restricted to.
         *    Only Storerooms with this item returned in selection
         */
        private String restrictToSiteItem = null;

        /**
         * Site to which the Storerooms returned are restricted to.
         */
        private String restrictToSite = null;

        StoreroomLoader(Context context) {
            super(context);
        }

        /**
         * If the loader is started this triggers a reload; otherwise the change is noted for when
         * it starts.
         */
        void updateQuery(String s) {
            query = s;
            onContentChanged();
        }


        @Override
        protected TaskResults<List<StoreroomAdapter.StoreroomListEntry>> loadInBackground(InformerClient client) {
            try {
                //We will look for location authorizations for the groups, so get that list
                Collection<UserGroup> groupList = client.getCurrentUserProfileOrDie().getUserGroups();
                Collection<String> groupNameList = new ArrayList<>(groupList.size());
                for (UserGroup g : groupList) {
                    groupNameList.add(g.getGroupname());
                }
                Dao<Storeroom, ?> storeroomDao;
                QueryBuilder<Storeroom, ?> qb;
                Where<Storeroom, ?> where;
                //Obtain dao for this loader
                storeroomDao = client.getCatalogDao(Storeroom.class);
                qb = storeroomDao.queryBuilder();
                // Sorting by site and then location is required by the header grouping at the end,
                // which starts a new header whenever the site changes.
                qb.orderBy("siteid", true)
                        .orderBy("location", true);
                where = qb.where();

                // Membership in any all-locations group skips the location restriction entirely.
                boolean hasAllLocAuthGroup =
                        client.getCatalogDao(AllLocAuthGroups.class).queryBuilder()
                                .where().in("groupname", groupNameList)
                                .queryForFirst() != null;
                // Counts the clauses pushed onto the where stack so that and(length) joins exactly
                // those. For example, without either all-auth group and with no site restriction,
                // there are 3 clauses: location IN, site IN and the search OR, giving and(3).
                int length = 0;
                if (!hasAllLocAuthGroup) {
                    Dao<LocAuth, ?> dao = client.getCatalogDao(LocAuth.class);
                    QueryBuilder<LocAuth, ?> locAuthQB = dao.queryBuilder()
                            .selectColumns("location");
                    Where locAuthWhere = locAuthQB.where();
                    //this bit groups the group names we are checking with an OR
                    locAuthWhere.in("groupname", groupNameList);
                    where.in("location", locAuthQB);
                    length++;
                }
                boolean hasAllSiteAuthGroup =
                        client.getCatalogDao(AllSiteAuthGroups.class).queryBuilder()
                                .where().in("groupname", groupNameList)
                                .queryForFirst() != null;
                if (!hasAllSiteAuthGroup) {
                    Dao<SiteAuth, ?> dao = client.getCatalogDao(SiteAuth.class);
                    QueryBuilder<SiteAuth, ?> siteAuthQB = dao.queryBuilder()
                            .selectColumns("siteid");
                    Where siteAuthWhere = siteAuthQB.where();
                    //this bit groups the group names we are checking with an OR
                    siteAuthWhere.in("groupname", groupNameList);
                    where.in("siteid", siteAuthQB);
                    length++;
                }
                where
                        //We then search the storeroom sites and locations
                        .like("siteid", new SelectArg("%" + query + "%"))
                        .like("location", new SelectArg("%" + query + "%")).or(2);
                //the search clause counts as one more restriction
                length++;

                if (restrictToSite != null) {
                    where
                            //now ONLY get storerooms for a given site
                            .eq("siteid", restrictToSite);
                    length++;
                }

                // A single clause needs no AND. That is the search clause alone, when the user has
                // both all-auth groups and there is no site restriction.
                if (length > 1) {
                    //might have more than one restriction
                    where.and(length);
                }

                List<Storeroom> storerooms = qb.query();
                // Runs one inventory lookup per storeroom.
                if (restrictToSiteItem != null) {
                    Dao<Inventory,?> inventoryDao = client.getCatalogDao(Inventory.class);
                    //Whittle down to just storerooms with this item.
                    for (int i = 0; i < storerooms.size(); ++i) {
                        QueryBuilder<Inventory,?> invQbuilder = inventoryDao.queryBuilder();
                        Where<Inventory,?> invQwhere = invQbuilder.where();
                        Inventory inventory = invQwhere.eq("siteid", storerooms.get(i).siteId)
                                 .and()
                                 .eq("location", storerooms.get(i).location)
                                 .and()
                                 .eq("itemnum", restrictToSiteItem)
                                 .queryForFirst();
                        if (inventory == null) {//Didn't find the site item for this storeroom, remove it from the list.
                            // Decrementing i re-examines the element that shifted into this index.
                            storerooms.remove(i);
                            i--;
                        }
                    }
                }

                // Drops storerooms whose site has no location authorisation row for any of the
                // user's groups.
                if (!hasAllLocAuthGroup) {
                    ArrayList<Integer> toDelete = new ArrayList<>();
                    int counter = 0;
                    for (Storeroom s : storerooms) {
                        Dao<LocAuth, ?> dao = client.getCatalogDao(LocAuth.class);
                        QueryBuilder<LocAuth, ?> locAuthQB = dao.queryBuilder();
                        Where locAuthWhere = locAuthQB.where();
                        //this bit groups the group names we are checking with an OR
                        locAuthWhere.in("groupname", groupNameList);
                        //IMPORTANT - using 'and' is okay here, because
                        //a storeroom only belongs to one site
                        locAuthWhere.and().eq("siteid", s.siteId);
                        if (locAuthQB.countOf() == 0) {
                            // Each recorded index equals the number of storerooms kept before this
                            // one. Removing in ascending order therefore lands on the right
                            // element. For example, with A deleted, B kept and C deleted, the
                            // recorded indexes are 0 and 1: removing index 0 gives [B, C], then
                            // removing index 1 gives [B].
                            toDelete.add(counter);
                        } else {
                            counter++;
                        }
                    }
                    if (!toDelete.isEmpty()) {
                        for (Integer i : toDelete) {
                            storerooms.remove((int) i);
                        }
                    }
                }
                List<StoreroomAdapter.StoreroomListEntry> output = new ArrayList<>();
                String currentSite = "";
                // Emits a site header before the first storeroom of each site. For example, sites
                // A, A, B give header A, A1, A2, header B, B1.
                for (Storeroom storeroom : storerooms) {
                    if (!currentSite.equals(storeroom.siteId)) {
                        output.add(new StoreroomAdapter.StoreroomListEntry(storeroom.siteId));
                        currentSite = storeroom.siteId;
                    }
                    output.add(new StoreroomAdapter.StoreroomListEntry(storeroom));
                }
                return new TaskResultsBuilder<List<StoreroomAdapter.StoreroomListEntry>>()
                        .setSuccessful(true).setOutput(output).build();
            //must catch SQLException and ISException, as these are data related...
            } catch (SQLException | ISException ne) {
                return new TaskResultsBuilder<List<StoreroomAdapter.StoreroomListEntry>>()
                        .setMessage(getContext().getString(R.string.failed_to_load_storeroom_models))
                        .setException(ne).build();
            } 
        }

    }
}
