/*
 * The fragment is added at once, while a background task looks up the balance by the "ItemId" long
 * extra and refreshes its item. On success the balance is stored and an untyped DataModelEvent is
 * posted, so subscribers re-read it through getCurrentBalance. Until then isDataReady is false and
 * getItemRecordIdSynchronous returns 0. The balance is not saved in instance state, so every
 * onCreate, including recreation, starts the load again.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.InformerAppCompatActivity;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;

/**
 * Hosts ItemDetailsBalancesFragment for the balance whose local id is the "ItemId" extra, loaded
 * in the background and handed to the fragment through the provider interfaces.
 */
public class ItemDetailsActivity extends InformerAppCompatActivity
implements ItemDetailsBalancesFragment.BalanceProvider, DataModelEvent.DataProvider {
    private Balance balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemdetails);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ItemDetailsBalancesFragment fragment = new ItemDetailsBalancesFragment();
        // The extra is passed to the fragment under the same key only when the intent has it.
        if (getIntent().hasExtra("ItemId")) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("ItemId", getIntent().getParcelableExtra("ItemId"));
            fragment.setArguments(bundle);
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.itemdetails_content_container, fragment, ItemDetailsBalancesFragment.class.toString())
                .commit();
        new InformerAsyncTask<Void, Void, Balance>(this) {
            @Override
            protected TaskResults<Balance> doInBackground(InformerClient client, Void... voids) {
                try {
                    // A missing extra queries id -1. When no row matches, found is null, nothing
                    // is refreshed and the output is null.
                    Balance found = client.getCatalogDao(Balance.class).queryForId(getIntent().getLongExtra("ItemId", -1));
                    if (found != null) {
                        client.getCatalogDao(Item.class).refresh(found.item);
                    }
                    return new TaskResultsBuilder<Balance>().setOutput(found).create();
                } catch (SQLException e) {
                    return new TaskResultsBuilder<Balance>().setException(e).create();
                }
            }

            @Override
            protected void onPostClientExecute(TaskResults<Balance> results) {
                // Even a null output counts as success here. The event is still posted, but
                // isDataReady stays false.
                if (results.successful()) {
                    balance = results.getOutput();
                    EventBus.getDefault().post(new DataModelEvent());
                } else {
                    // On failure the error is only logged, and the balance stays null.
                    TaskUtils.logError(results, Constants.INFORMER_APP_LOGGER);
                }
            }
        }.execute();
    }

    @Override
    public Balance getCurrentBalance() {
        return balance;
    }

    @Override
    public boolean isDataReady() {
        return balance != null;
    }

    @Override
    public long getItemRecordIdSynchronous() {
        // 0 means "not loaded yet"; once the balance is loaded this is its item's record id.
        return balance == null ? 0 : balance.item.getRecordId();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
