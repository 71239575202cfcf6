package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.commands.ReconcileCommand;
import com.vallezo.informer.inventorymanagement.controllers.ReconcileAdapter;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.utility.CatalogLoader;
import com.vallezo.informer.inventorymanagement.utility.CommandExecTask;
import com.vallezo.informer.inventorymanagement.utility.InformerAppCompatActivity;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the counted balances of the storeroom given by the extras "SITEID" and "STOREROOM" that
 * are not reconciled yet, and reconciles the selected ones with a {@link ReconcileCommand}: their
 * current balance takes the count.
 */
public class ReconcileActivity extends InformerAppCompatActivity implements InformerLoaderCallbacks<List<Balance>> {

    private static final String BUNDLE_SELECTED = "Selected";
    private static final int LOADER_NUM = 29;

    private ReconcileAdapter mAdapter;
    private View emptyState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reconcile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(getString(R.string.storeroom_site_label,
                getIntent().getStringExtra("SITEID"), getIntent().getStringExtra("STOREROOM")));

        mAdapter = new ReconcileAdapter(new ArrayList<Balance>());
        if (savedInstanceState != null) {
            mAdapter.setSelected(savedInstanceState.getLongArray(BUNDLE_SELECTED));
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.reconcile_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        emptyState = findViewById(R.id.reconcile_empty_state);

        getSupportLoaderManager().initLoader(LOADER_NUM, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reconcile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_select_all:
                mAdapter.selectAll();
                return true;
            case R.id.reconcile:
                reconcile();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLongArray(BUNDLE_SELECTED, mAdapter.getSelectedIdsAsLong());
        super.onSaveInstanceState(outState);
    }

    /**
     * Queues the reconciliation of the selected balances and closes the screen.
     */
    private void reconcile() {
        if (mAdapter.getSelectedIds().isEmpty()) {
            Toast.makeText(this, R.string.reconcile_none_selected, Toast.LENGTH_LONG).show();
            return;
        }
        ReconcileCommand command = new ReconcileCommand();
        for (Long id : mAdapter.getSelectedIds()) {
            command.addInventoryBalanceId(id);
        }
        command.commandDescription = getString(R.string.reconcile_command_description, command.inventoryBalanceIds.size());
        new CommandExecTask(this, command).setSuccessUserMessage(R.string.reconciled_balances)
                .setFailureLogMessage("Could not reconcile balances")
                .setFailureUserMessage(R.string.could_not_reconcile)
                .execute();
        finish();
    }

    @Override
    public Loader<TaskResults<List<Balance>>> onCreateLoader(int id, Bundle args) {
        return new ReconcileBalanceLoader(this, getIntent().getStringExtra("SITEID"), getIntent().getStringExtra("STOREROOM"));
    }

    @Override
    public void onLoadFinished(Loader<TaskResults<List<Balance>>> loader, TaskResults<List<Balance>> results) {
        if (!results.successful()) {
            TaskUtils.logError(results, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(this, R.string.load_balances_failed, Toast.LENGTH_LONG).show();
            return;
        }
        mAdapter.updateDataSet(results.getOutput());
        emptyState.setVisibility(results.getOutput().isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<TaskResults<List<Balance>>> loader) {
    }

    /**
     * Loads the storeroom's balances that have a count and are not reconciled.
     */
    private static class ReconcileBalanceLoader extends CatalogLoader<List<Balance>> {
        private final String site;
        private final String storeroom;

        ReconcileBalanceLoader(Context context, String site, String storeroom) {
            super(context);
            this.site = site;
            this.storeroom = storeroom;
        }

        @Override
        protected TaskResults<List<Balance>> loadInBackground(InformerClient client) {
            try {
                List<Balance> balances = client.getCatalogDao(Balance.class).queryBuilder()
                        .orderBy("itemnum", true).orderBy("binnum", true).where()
                        .eq("siteid", new SelectArg(site)).and().eq("location", new SelectArg(storeroom))
                        .and().isNotNull("physcnt").and().eq("reconciled", false).query();
                return new TaskResultsBuilder<List<Balance>>().setOutput(balances).build();
            } catch (SQLException e) {
                return new TaskResultsBuilder<List<Balance>>().setMessage("Failed to load the balances to reconcile")
                        .setException(e).build();
            }
        }
    }
}
