/*
 * Lists the balances held in one bin of a storeroom and lets the user print a label for that bin.
 * onCreateView sets the title and adapter, then starts a loader on the activity's loader manager.
 * The loader queries the matching balances in the background and attaches each one's item and
 * inventory. The results reach onLoadFinished, which fills the adapter or shows a failure toast.
 * The print action builds a label from the configured bin label format and passes it to
 * PrinterDiscoveryActivity.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.BalanceAdapter;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.print.BarcodeMapper;
import com.vallezo.informer.inventorymanagement.print.PrinterDiscoveryActivity;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinDetailsFragment extends Fragment implements InformerLoaderCallbacks<List<BalanceAdapter.BalanceListEntry>> {

    /**
     * Id of the loader in the activity's loader manager; initLoader reuses any loader already
     * registered there under this id, so it must differ from other loaders on the same activity.
     */
    private final int LOADER_NUM = 2;
    private BalanceAdapter mAdapter;




    /**
     * Android needs a public no-argument constructor to recreate the fragment; its data comes only
     * from the arguments bundle.
     */
    public BinDetailsFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the options menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the activity or earlier fragments, so only the print
        // menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_print, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        IIMApplication application = (IIMApplication) getActivity().getApplicationContext();
        boolean allowPrint = application.getApplicationConfig().allowPrinting();

        //action print exists in menu
        if( !allowPrint && menu.findItem(R.id.action_print) != null) {
            menu.findItem(R.id.action_print).setVisible(allowPrint);
        }
        super.onPrepareOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.action_print){
            Bundle bundle = getArguments();
            String binNum = bundle.getString("Bin");

            String format = ((IIMApplication) getActivity().getApplication()).getZebraConfig().getBinLabel();
            // Only the bin number is filled into the configured bin label format; the two other
            // values are passed as null.
            String label = BarcodeMapper.populateLabel(format, null, null, binNum);
            Intent intent = new Intent(getContext(), PrinterDiscoveryActivity.class);
            // The finished label text goes to the discovery screen under "Extra_Label" for that
            // screen to print.
            intent.putExtra("Extra_Label", label);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_bindetails, container, false);
        Bundle bundle = getArguments();
        String binNum = bundle.getString("Bin");

        TextView title = root.findViewById(R.id.bindetails_title);
        title.setText(getString(R.string.bin_label, binNum));

        this.mAdapter = new BalanceAdapter(false);
        RecyclerView recyclerView = root.findViewById(R.id.bindetails_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        // Because the loader belongs to the activity's loader manager, initLoader keeps an
        // existing loader across configuration changes and delivers its last result again rather
        // than querying again.
        getActivity().getSupportLoaderManager().initLoader(LOADER_NUM, null, this);

        return root;
    }

    @Override
    public Loader<TaskResults<List<BalanceAdapter.BalanceListEntry>>> onCreateLoader(int id, Bundle args) {
        Bundle bundle = getArguments();
        String bin = bundle.getString("Bin");
        String site = bundle.getString("Site");
        String storeroom = bundle.getString("Storeroom");

        return new BinBalanceLoader(getActivity(), site, storeroom, bin);
    }

    @Override
    public void onLoadFinished(Loader<TaskResults<List<BalanceAdapter.BalanceListEntry>>> loader, TaskResults<List<BalanceAdapter.BalanceListEntry>> data) {
        // A result is shown only if it succeeded and has output. In every other case, including a
        // success with null output, the error is logged and a toast is shown.
        if(data.successful() && data.getOutput() != null){
            List<BalanceAdapter.BalanceListEntry> entries = data.getOutput();
            mAdapter.setData(entries);
            mAdapter.notifyDataSetChanged();
        }
        else{
            TaskUtils.logError(data, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(getContext(), R.string.load_balance_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the visible rows on return, since balances held by the adapter may have been
        // changed by the details screen.
        if(this.mAdapter != null) this.mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<TaskResults<List<BalanceAdapter.BalanceListEntry>>> loader) {

    }

    /**
     * A static nested class, so the loader keeps no reference to the fragment and can outlive it
     * across recreation.
     */
    private static class BinBalanceLoader extends CatalogLoader<List<BalanceAdapter.BalanceListEntry>>{

        private String site;
        private String storeroom;
        private String binnum;

        BinBalanceLoader(Context context, String site,  String storeroom, String binnum){
            super(context);
            this.site = site;
            this.storeroom = storeroom;
            this.binnum = binnum;
        }

        @Override
        protected TaskResults<List<BalanceAdapter.BalanceListEntry>> loadInBackground(InformerClient informerClient) {
            try {
                Dao<Balance, Long> dao = informerClient.getCatalogDao(Balance.class);
                List<Balance> balances;
                // A null bin selects the balances with no bin at all. For site "A", storeroom "S"
                // and a null bin, the query matches rows whose BINNUM IS NULL, which an equality
                // test on null would not match.
                if(this.binnum != null) {
                    balances = dao.queryBuilder()
                            .where().eq("SITEID", this.site).and().eq("LOCATION", this.storeroom)
                            .and().eq("BINNUM", this.binnum)
                            .query();

                }
                else{
                    balances = dao.queryBuilder()
                            .where().eq("SITEID", this.site).and().eq("LOCATION", this.storeroom)
                            .and().isNull("BINNUM")
                            .query();

                }
                // Caches keyed by item number mean each item and inventory is queried only once
                // per load. For balances with items X, X and Y, this runs two item queries and two
                // inventory queries and produces three entries in query order.
                Map<String, Item> items = new HashMap<>();
                Map<String, Inventory> inventoryMap = new HashMap<>();
                List<BalanceAdapter.BalanceListEntry> entries = new ArrayList<>();

                Item item = null;

                for(Balance balance: balances){
                    if(!items.containsKey(balance.itemNum)){
                        Dao<Item, Long> iDao = informerClient.getCatalogDao(Item.class);
                        List<Item> itemList = iDao.queryBuilder().where().eq("ITEMNUM", balance.itemNum)
                                .query();
                        // Assumes every balance's item number has at least one Item row, and takes
                        // the first match.
                        item = itemList.get(0);
                        items.put(balance.itemNum, item);
                    }
                    balance.item = items.get(balance.itemNum);

                     Inventory inventory = null;
                    if(!inventoryMap.containsKey(balance.itemNum)){
                        Dao<Inventory , Long> inventoryDao = informerClient.getCatalogDao(Inventory.class);
                        // Inventory is matched by ITEMNUM in the bin's site and storeroom, and the
                        // first row is used.
                        List<Inventory> inventories= inventoryDao.queryBuilder().where().eq("ITEMNUM",
                                balance.itemNum).and().eq("SITEID", site).and().eq("LOCATION", storeroom).query();
                        inventory = inventories.get(0);
                        inventoryMap.put(balance.itemNum, inventory);
                    }
                     // Balances that share an item number also share the same Item and Inventory
                     // objects from the caches.
                     balance.inventory = inventoryMap.get(balance.itemNum);
                    entries.add(new BalanceAdapter.BalanceListEntry (balance));
                }

                // The entries keep the order of the balance query, and the adapter shows them in
                // that order.
                return new TaskResultsBuilder<List<BalanceAdapter.BalanceListEntry>>()
                        .setOutput(entries)
                        .build();
            } catch (SQLException e) {
                // An SQLException becomes a failed result with a message, so onLoadFinished takes
                // its error branch and shows the load failure toast instead of crashing.
                return new TaskResultsBuilder<List<BalanceAdapter.BalanceListEntry>>()
                        .setMessage("Failed to load balances")
                        .setException(e)
                        .build();
            }
        }
    }
}
