/*
 * Shows stock balances for the item that the host activity currently holds. The header comes from
 * the activity's current Balance, and a background loader fetches every balance row for that item
 * in the user's default site and storeroom. The results fill a bin list and the total and
 * available stock figures. The host must implement both BalanceProvider and
 * DataModelEvent.DataProvider, because the fragment casts its context and activity to them. While
 * resumed, the fragment listens for DataModelEvent on the EventBus, and each refresh re-runs
 * loader 31.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.ItemDetailsBinAdapter;
import com.vallezo.informer.inventorymanagement.model.Asset;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.print.BarcodeMapper;
import com.vallezo.informer.inventorymanagement.print.PrinterDiscoveryActivity;
import com.vallezo.informer.inventorymanagement.utility.ApplicationConfiguration;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ItemDetailsBalancesFragment extends ItemDetailsBaseFragment implements InformerLoaderCallbacks<List<Balance>> {

    ItemDetailsBinAdapter mAdapter;
    TextView stock;
    TextView availableStock;
    TextView stockUnit;
    TextView availableStockUnit;
    /**
     * The loader is registered on the activity's LoaderManager rather than the fragment's, so this
     * id must not clash with other loaders of the same activity.
     */
    private final int LOADER_NUM = 31;

    public ItemDetailsBalancesFragment() {
        super();
    }

    @Override
    protected ItemDetails getItem() {
        // Returns null when the host has no current balance; otherwise it wraps that balance in a
        // fresh ItemDetails on each call.
        if (((BalanceProvider)getContext()).getCurrentBalance() == null) return null;
        return new ItemDetails(((BalanceProvider)getContext()).getCurrentBalance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.itemdetails_info_widget).setVisibility(View.VISIBLE);
        // These views are captured here because onLoadFinished writes into them later; they stay
        // null until this method has run.
        stock = view.findViewById(R.id.itemdetails_totalstock);
        availableStock = view.findViewById(R.id.itemdetails_availablestock);
        stockUnit = view.findViewById(R.id.itemdetails_totalstockunit);
        availableStockUnit = view.findViewById(R.id.itemdetails_availablestockunit);

        RecyclerView bins = view.findViewById(R.id.itemdetails_bins);
        // The adapter starts empty and receives its rows only from onLoadFinished.
        mAdapter = new ItemDetailsBinAdapter();
        bins.setLayoutManager(new LinearLayoutManager(getActivity()));
        bins.setAdapter(mAdapter);
        bins.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        return view;
    }

    @Override
    protected boolean showCompletionOption() {
        return false;
    }

    @Override
    protected void print(String type) {
        ItemDetails item = getItem();
        Balance balance = ((BalanceProvider)getContext()).getCurrentBalance();

        // A label can be printed only after a balance is loaded; otherwise the user gets a toast
        // and no activity starts.
        if (item == null || balance == null) {
            Toast.makeText(getContext(), getString(R.string.item_not_loaded), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(getContext(), PrinterDiscoveryActivity.class);
        // The label is built from the raw Balance, not the ItemDetails wrapper, and type selects
        // the format passed to BarcodeMapper.
        String itemDataToPrint = BarcodeMapper.parseBalanceIntoLabel(type, balance);
        intent.putExtra("Extra_Label", itemDataToPrint);
        startActivity(intent);
    }

    @Override
    protected void setEntryFocus() {

    }

    @Override
    protected void clearFocus() {

    }

    @Override
    protected void complete() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means events are missed while paused, so
        // the isDataReady check below catches up on anything that arrived in between.
        EventBus.getDefault().register(this);
        if (((DataModelEvent.DataProvider)getActivity()).isDataReady()) {
            updateView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loader lives on the activity, so it is destroyed explicitly here; otherwise it would
        // outlive the views it updates.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_NUM);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataModelEvent event) {
        updateView();
    }

    @Override
    public void updateView() {
        setItemView(getItem());

        // The first refresh creates the loader and later ones restart it, so the query runs again
        // with the current preferences and item instead of redelivering the cached result.
        Loader loader = getActivity().getSupportLoaderManager().getLoader(LOADER_NUM);
        if (loader == null) {
            getActivity().getSupportLoaderManager().initLoader(LOADER_NUM, null, this);
        } else {
            getActivity().getSupportLoaderManager().restartLoader(LOADER_NUM, null, this);
        }
    }

    @Override
    public Loader<TaskResults<List<Balance>>> onCreateLoader(int id, Bundle args) {
        SharedPreferences preferences = SharedPreferenceGetter.getUserPreferences(getContext());
        // Site and storeroom are reread from user preferences each time a loader is created; if a
        // preference is unset, the empty string becomes the filter value.
        String siteId = preferences.getString("default_site", "");
        String storeroom = preferences.getString("default_storeroom", "");
        return new ItemBalanceLoader(getActivity(), siteId, storeroom, getItem().itemNum);
    }

    @Override
    public void onLoadFinished(Loader<TaskResults<List<Balance>>> loader, TaskResults<List<Balance>> results) {
        // A successful task with null output is treated the same as a failure.
        if (results.successful() && results.getOutput() != null) {
            mAdapter.setData(results.getOutput());
            mAdapter.notifyDataSetChanged();

            IIMApplication app = (IIMApplication)getActivity().getApplication();
            ApplicationConfiguration configuration = app.getApplicationConfig();

            String unit = null;
            // The unit is taken only from the first row's inventory, so every row is shown with
            // that one unit.
            if (results.getOutput().size() > 0) {
                unit = results.getOutput().get(0).inventory.issueUnit;
            }

            double total = 0;
            double available = 0;

            // The total sums curBal over all rows; for example, bins holding 5 and 3 give a total
            // of 8.
            for (Balance data : results.getOutput()) {
                total += data.curBal;
            }

            // The available figure comes from the first row's inventory availableBalance when it
            // is set, and otherwise falls back to the total. With rows of 5 and 3 and no
            // availableBalance, both figures show 8; if availableBalance is 6, the available
            // figure shows 6. An empty list shows 0 for both.
            if (results.getOutput().size() > 0) {
                if (results.getOutput().get(0).inventory.availableBalance != null) {
                    available = results.getOutput().get(0).inventory.availableBalance.doubleValue();
                } else {
                    available = total;
                }
            } else {
                available = total;
            }

            stock.setText(getString(R.string.total_stock_format_blank, total));
            availableStock.setText(getString(R.string.available_stock_format_blank, available));

            // Unit labels appear only when the configuration enables them and a non-empty unit was
            // found; otherwise both are hidden, not left with stale text.
            if (configuration.showUnits() && !TextUtils.isEmpty(unit)) {
                stockUnit.setVisibility(View.VISIBLE);
                availableStockUnit.setVisibility(View.VISIBLE);
                stockUnit.setText(unit);
                availableStockUnit.setText(unit);
            } else {
                stockUnit.setVisibility(View.GONE);
                availableStockUnit.setVisibility(View.GONE);
            }
        } else {
            // On failure the list and totals keep whatever values they last held.
            TaskUtils.logError(results, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(getContext(), R.string.load_balances_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<TaskResults<List<Balance>>> loader) {

    }

    /**
     * Implemented by the host context; the fragment reads the selected balance through it for the
     * header, for printing and for the loader's item number.
     */
    public interface BalanceProvider {
        Balance getCurrentBalance();
    }

    /**
     * Being static, the loader keeps no reference to the fragment; the context and filter values
     * are fixed when it is constructed.
     */
    private static class ItemBalanceLoader extends CatalogLoader<List<Balance>> {

        private String site;
        private String storeroom;
        private String itemnum;

        ItemBalanceLoader(Context context, String site, String storeroom, String itemnum) {
            super(context);
            this.site = site;
            this.storeroom = storeroom;
            this.itemnum = itemnum;
        }

        @Override
        protected TaskResults<List<Balance>> loadInBackground(InformerClient informer) {
            try {
                // Matches rows on site, storeroom location and item number together.
                List<Balance> balances = informer.getCatalogDao(Balance.class).queryBuilder().where()
                        .eq("SITEID", site).and()
                        .eq("LOCATION", storeroom).and()
                        .eq("ITEMNUM", itemnum)
                        .query();
                if (balances != null) {
                    for (Balance b : balances) {
                        // Each related Item and Inventory is reloaded, so fields such as rotating,
                        // issueUnit and availableBalance are populated before the rows reach the
                        // UI.
                        informer.getCatalogDao(Item.class).refresh(b.item);
                        informer.getCatalogDao(Inventory.class).refresh(b.inventory);
                        // Only rotating items get their assets attached; assets are matched on
                        // item number and item set id.
                        if (b.item != null && b.item.rotating) {
                            List<Asset> assets = informer.getCatalogDao(Asset.class).queryBuilder().where()
                                    .eq("itemnum", b.itemNum).and()
                                    .eq("itemsetid", b.item.itemSetId)
                                    .query();
                            b.assets = assets;
                        }
                    }
                }
                return new TaskResultsBuilder<List<Balance>>().setOutput(balances).build();
            } catch (SQLException ex) {
                // A query failure becomes a failed result carrying the message and exception,
                // which onLoadFinished logs and reports with a toast.
                return new TaskResultsBuilder<List<Balance>>().setMessage("Failed to load balances").setException(ex).build();
            }
        }
    }
}
