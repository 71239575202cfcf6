/*
 * Hosts the count workflow: CountFragment lists balances, a chosen balance opens
 * ItemDetailsCountFragment through an item detail transition, and an entered count is submitted
 * through CommandExecTask as an AddCountCommand. The selected balance and its item record id are
 * the shared state that the details fragment reads back through the provider interfaces. Across
 * recreation only their ids are saved. The balance is then reloaded in the background and a
 * DataModelEvent is posted so waiting views can query again, with isDataReady() false until then.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.commands.AddCountCommand;
import com.vallezo.informer.inventorymanagement.controllers.CountAdapter;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.utility.CommandExecTask;
import com.vallezo.informer.inventorymanagement.utility.DataModelEvent;
import com.vallezo.informer.inventorymanagement.utility.FilterInfo;
import com.vallezo.informer.inventorymanagement.utility.InformerAppCompatActivity;
import com.vallezo.informer.inventorymanagement.utility.ItemDetailTransition;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class CountActivity extends InformerAppCompatActivity implements CountAdapter.CountReceiver, ItemDetailsBaseFragment.DetailsListener, CountAdapter.CountBalanceReceiver, ItemDetailsCountFragment.CountBalanceProvider, DataModelEvent.DataProvider {
    private static final String ITEM_RECORD_ID = "ITEM_RECORD_ID";
    private static final String BALANCE_ID = "BALANCE_ID";

    /**
     * Record id of the selected balance's item, restored straight from saved state so it is
     * available before the balance reload finishes; 0 until a balance is chosen.
     */
    private long itemRecordId;
    /**
     * Currently selected balance; null until a row is chosen or the restore task completes.
     */
    private Balance balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(ITEM_RECORD_ID)) {
            itemRecordId = savedInstanceState.getLong(ITEM_RECORD_ID);
        }

        setContentView(R.layout.activity_item_count);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The optional FilterInfo extra names the filter the count was launched for and is shown
        // as the toolbar subtitle.
        if (getIntent().getExtras().containsKey("FilterInfo")) {
            toolbar.setSubtitle(
                    ((FilterInfo) getIntent().getParcelableExtra("FilterInfo")).name);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the existing CountFragment under this
        // tag, so a new one is added only on first launch.
        if (getSupportFragmentManager().findFragmentByTag(CountFragment.class.toString()) == null) {
            CountFragment fragment = new CountFragment();

            // When launched for a filter, notify the CountFragment with the
            // FilterInfo via arguments
            if (getIntent().getExtras().containsKey("FilterInfo")) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("FilterInfo",
                        getIntent().getParcelableExtra("FilterInfo"));
                fragment.setArguments(bundle);
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_count_content_container, fragment, CountFragment.class.toString()).commit();
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(BALANCE_ID)) {
            // Reloads the balance by its saved id off the main thread; a SQLException is returned
            // in the task results instead of being thrown, and the balance then stays null.
            new InformerAsyncTask<Void, Void, Balance>(this) {
                @Override
                protected TaskResults<Balance> doInBackground(InformerClient client, Void... params) {
                    try {
                        Balance balance = (Balance) client.getCatalogDao(Balance.class).queryForId(savedInstanceState.getLong(BALANCE_ID));

                        // Filling in the related item and inventory lets later code read
                        // balance.item, such as its record id in onSaveInstanceState.
                        client.getCatalogDao(Item.class).refresh(balance.item);
                        client.getCatalogDao(Inventory.class).refresh(balance.inventory);

                        return new TaskResultsBuilder<Balance>().setOutput(balance).create();
                    } catch (SQLException e) {
                        return new TaskResultsBuilder<Balance>().setException(e).create();
                    }
                }

                @Override
                protected void onPostClientExecute(TaskResults<Balance> output) {
                    super.onPostClientExecute(output);
                    if (output.successful()) {
                        // Tells subscribers that getCurrentBalanceToCount() now returns a value.
                        CountActivity.this.balance = output.getOutput();
                        EventBus.getDefault().post(new DataModelEvent());
                    }
                }
            }.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Nothing is saved when no balance is selected, so a recreated activity starts with none.
        if (balance != null) {
            savedInstanceState.putLong(BALANCE_ID, balance.getId());
            savedInstanceState.putLong(ITEM_RECORD_ID, balance.item.getRecordId());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Builds the count command dated now, with the balance's getRecordId() in invbalancesid and
     * its getId() in clientid. The success message flags a discrepancy when the count differs from
     * the current balance: curBal 10 and count 8 give added_count_discrepancy, count 10 gives
     * added_count.
     */
    @Override
    public void receiveCount(final Balance balance, double count) {
        AddCountCommand addCountCommand = new AddCountCommand();
        addCountCommand.physcnt = count;
        addCountCommand.physcntdate = Calendar.getInstance(Locale.getDefault()).getTime();
        addCountCommand.invbalancesid = balance.getRecordId();
        addCountCommand.clientid = balance.getId();
        addCountCommand.commandDescription = getString(R.string.count_command_description, count, balance.itemNum);

        new CommandExecTask(CountActivity.this, addCountCommand).setSuccessUserMessage(
                balance.curBal.doubleValue() != count ? R.string.added_count_discrepancy : R.string.added_count)
                .setFailureLogMessage("Could not complete Count")
                .setFailureUserMessage(R.string.could_not_complete_count)
                .execute();
    }

    @Override
    public void onDetailsComplete() {
        // popBackStack() is asynchronous, so the entry count does not drop during the loop; one
        // pop is queued per entry present, returning to the list.
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public long getItemRecordIdSynchronous() {
        return itemRecordId;
    }

    /**
     * The balance is stored before the transition so the new details fragment can read it through
     * getCurrentBalanceToCount() and getItemRecordIdSynchronous().
     */
    @Override
    public void onBalanceSelectedForCount(Balance balance, ImageView imageView, TextView labelView, int selectedPosition) {
        this.balance = balance;
        itemRecordId = balance.item.getRecordId();

        ItemDetailTransition.transitionTo(getSupportFragmentManager().findFragmentByTag(CountFragment.class.toString()),
                R.id.item_count_content_container,
                imageView,
                labelView,
                selectedPosition,
                new ItemDetailsCountFragment(), null);
    }

    @Override
    public Balance getCurrentBalanceToCount() {
        return balance;
    }

    @Override
    public boolean isDataReady() {
        return balance != null;
    }
}
