/*
 * Hosts the bin details screen. On first creation it adds a BinDetailsFragment built from the
 * launching intent's extras. When a balance is picked from that list, it opens an
 * ItemDetailsBalancesFragment in the same container. The selected balance and its item record id
 * are kept in fields that fragments read through isDataReady, getCurrentBalance and
 * getItemRecordIdSynchronous. After recreation, the saved balance id is reloaded from the catalog
 * in the background, its item is refreshed, and a DataModelEvent is posted so listeners know the
 * data can be read again.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.InformerAppCompatActivity;
import com.vallezo.informer.inventorymanagement.utility.ItemDetailTransition;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;

public class BinDetailsActivity extends InformerAppCompatActivity
implements SelectBalanceFragment.BalanceReceiver, DataModelEvent.DataProvider, ItemDetailsBalancesFragment.BalanceProvider {

    public static final String BUNDLE_BIN_KEY = "BinBundle";

    /**
     * These keys are written only when a balance was selected, so their presence in the saved
     * state means a detail view was showing.
     */
    public static final String BALANCE_ID = "BalanceId";
    public static final String ITEM_RECORD_ID = "ITEM_RECORD_ID";
    private Balance balance;
    private long itemRecordId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The item record id is restored at once, so getItemRecordIdSynchronous can answer while
        // the balance is still being reloaded in the background.
        if(savedInstanceState != null && savedInstanceState.containsKey(ITEM_RECORD_ID)){
            itemRecordId = savedInstanceState.getLong(ITEM_RECORD_ID);
        }
        setContentView(R.layout.activity_bindetails);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Lookup by tag stops a second copy being added after recreation, when the fragment
        // manager has already restored the list fragment.
        if(getSupportFragmentManager().findFragmentByTag(BinDetailsFragment.class.toString()) == null){
            Fragment binDetailsFragment = new BinDetailsFragment();
            Bundle bundle = getIntent().getExtras();
            // The intent extras become the fragment arguments; BinDetailsFragment reads "Bin",
            // "Site" and "Storeroom" from them.
            binDetailsFragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.bindetails_content_container, binDetailsFragment, BinDetailsFragment.class.toString())
                    .commit();
        }
        // The balance is not parcelled. Only its id is saved, so the full row must be fetched
        // again from the catalog database.
        if(savedInstanceState != null && savedInstanceState.containsKey(BALANCE_ID)){
            new InformerAsyncTask<Void, Void, Balance>(this){

                @Override
                protected TaskResults<Balance> doInBackground(InformerClient informerClient, Void... voids) {
                        try {
                            Balance balance = informerClient.getCatalogDao(Balance.class).queryForId(savedInstanceState.getLong(
                                                            BALANCE_ID));
                            // Refreshing the item fills in its fields from the Item table, so
                            // callers of getCurrentBalance can read more than the item's id.
                            informerClient.getCatalogDao(Item.class).refresh(balance.item);
                            return new TaskResultsBuilder<Balance>().setOutput(balance).create();
                        } catch (SQLException e) {
                            return new TaskResultsBuilder<Balance>().setException(e).create();
                        }
                }

                @Override
                protected void onPostClientExecute(TaskResults<Balance> taskResults) {
                    super.onPostClientExecute(taskResults);
                    // On failure the balance stays null, so isDataReady keeps returning false and
                    // no event is posted.
                    if(taskResults.successful()){
                        BinDetailsActivity.this.balance = taskResults.getOutput();
                        // Posting the event only after the field is set means subscribers that
                        // check isDataReady see true.
                        EventBus.getDefault().post(new DataModelEvent());
                    }
                }
            }.execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(balance != null){
            // Both ids are saved together. onCreate restores the item id directly, and the balance
            // id drives the background reload.
            outState.putLong(BALANCE_ID, balance.getId());
            outState.putLong(ITEM_RECORD_ID, balance.item.getRecordId());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow behaves like back, which pops the details fragment if one is on
        // the back stack.
        if(itemId == android.R.id.home){
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBalanceSelected(Balance balance, ImageView imageView, TextView textView,
                                  int position) {
        // The fields are set before the transition starts, so the new ItemDetailsBalancesFragment
        // can read the balance from this activity instead of from its own arguments, which are an
        // empty bundle.
        this.balance = balance;
        this.itemRecordId = balance.item.getRecordId();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(BinDetailsFragment.class.toString());
        Fragment toFragment = new ItemDetailsBalancesFragment();
        Bundle bundle = new Bundle();
        ItemDetailTransition.transitionTo(fragment, R.id.bindetails_content_container, imageView,
                textView, position, toFragment, bundle);

    }

    /**
     * Shows the balance details fragment without a shared element transition.
     */
    @Override
    public void onBalanceSelected(Balance balance) {
        this.balance = balance;
        this.itemRecordId = balance.item.getRecordId();
        // The fragment is added rather than replaced and put on the back stack, so back removes it
        // and shows the bin list again underneath.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.bindetails_content_container, new ItemDetailsBalancesFragment(), ItemDetailsBalancesFragment
                        .class.toString())
                .addToBackStack(ItemDetailsBalancesFragment.class.toString())
                .commit();
    }

    @Override
    public boolean isDataReady() {
        // Becomes true once a balance is selected or reloaded after recreation.
        return this.balance != null;
    }

    @Override
    public long getItemRecordIdSynchronous() {
        return itemRecordId;
    }

    @Override
    public Balance getCurrentBalance() {
        return this.balance;
    }
}
