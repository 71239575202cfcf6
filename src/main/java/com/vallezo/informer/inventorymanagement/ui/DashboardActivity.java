/*
 * Runs the main dashboard screen of the inventory app. It builds a grid of operation buttons from
 * the application configuration, a navigation drawer with a header showing user, site, storeroom
 * and last sync, and an options menu whose queue icon reflects the local job queue. A loader
 * counts items, bins, work orders, purchase orders and shipments for the default site and
 * storeroom, and the counts are written into drawer titles and button captions. Background tasks
 * load the negative-balance policy, the issue synonym, the user's display name and handle logout.
 * A saved transfer bundle is passed to and from the transfer screen and marks the transfer button
 * as pending.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.Util;
import com.vallezo.informer.event.BroadcastReceiver2;
import com.vallezo.informer.event.EventUtils;
import com.vallezo.informer.event.MimeTypes;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.commands.AddCountCommand;
import com.vallezo.informer.inventorymanagement.commands.ChangeImageCommand;
import com.vallezo.informer.inventorymanagement.commands.ImgLibFetchCommand;
import com.vallezo.informer.inventorymanagement.commands.IssueCommand;
import com.vallezo.informer.inventorymanagement.commands.ReceiveCommand;
import com.vallezo.informer.inventorymanagement.commands.ReconcileCommand;
import com.vallezo.informer.inventorymanagement.commands.ReturnCommand;
import com.vallezo.informer.inventorymanagement.commands.ShipCommand;
import com.vallezo.informer.inventorymanagement.commands.ShipmentReceiveCommand;
import com.vallezo.informer.inventorymanagement.commands.TransferCommand;
import com.vallezo.informer.inventorymanagement.controllers.DashboardAdapter;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.MaxVars;
import com.vallezo.informer.inventorymanagement.model.PurchaseOrder;
import com.vallezo.informer.inventorymanagement.model.Scanner;
import com.vallezo.informer.inventorymanagement.model.SynonymDomain;
import com.vallezo.informer.inventorymanagement.model.WorkOrder;
import com.vallezo.informer.inventorymanagement.utility.ApplicationConfiguration;
import com.vallezo.informer.model.QueuedJob;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.InformerLoader;
import com.vallezo.informer.tools.task.InformerLoaderCallbacks;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.vallezo.informer.tools.ui.BaseQueueActivity;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.vallezo.informer.tools.util.ThreadUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the callbacks for the storeroom counts loader and listens to two preference files, so it
 * can reload the counts or refresh the sync label when the stored values change.
 */
public class DashboardActivity extends AppCompatActivity
        implements InformerLoaderCallbacks<DashboardActivity.StoreroomInfo>, SharedPreferences.OnSharedPreferenceChangeListener
{
    private Toolbar toolbar;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle drawerToggle;
    private TextView usernameLabel;
    private TextView lastUpdateLabel;
    private TextView storeroomLabel;
    private TextView siteLabel;
    /**
     * Null until onCreateOptionsMenu runs; updateQueueIconState checks it first and does nothing
     * while it is null.
     */
    private MenuItem queueMenu;
    /**
     * Bundle returned by the transfer screen under "SavedState". Non-null means a transfer is in
     * progress: it is sent back to that screen, kept across instance-state saves, and turns on the
     * transfer button's pending state.
     */
    private Bundle transferState;
    /**
     * Holds the grid's buttons. Captions and pending flags are later looked up by the localized
     * header string, so the headers set in getDashboardButtonInfo must match the strings used in
     * onLoadFinished and onResume.
     */
    private DashboardAdapter buttonAdapter;
    /**
     * Request codes for startActivityForResult. They must differ from each other so
     * onActivityResult can tell a storeroom pick (42) from a transfer result (5).
     */
    private final int REQUEST_STOREROOM = 42;
    /**
     * One loader id is used for init, restart and lookup of the storeroom counts loader.
     */
    private final int LOADER_NUM = 1;
    private final int TRANSFER = 5;
    /**
     * Drawer entries whose titles get the item and bin counts appended once the loader finishes.
     */
    private MenuItem itemsMenuItem;
    private MenuItem binsMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // User preferences hold the default site and storeroom. When either is missing, the
        // storeroom picker is started.
        SharedPreferences prefs = SharedPreferenceGetter.getUserPreferences(this);

        setContentView(R.layout.activity_dashboard);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set a Toolbar to replace the ActionBar.
        // Find our drawer view
        mDrawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        // The toggle is built after the toolbar is installed as the action bar, because
        // setupDrawerToggle passes both the drawer and the toolbar to it.
        drawerToggle = setupDrawerToggle();
        mDrawer.addDrawerListener(drawerToggle);
        NavigationView nvDrawer = (NavigationView) findViewById(R.id.nvView);
        setupDrawerContent(nvDrawer);

        //Setup the username display.
        View headerView = nvDrawer.getHeaderView(0);
        usernameLabel = (TextView) headerView.findViewById(R.id.drawer_username);
        storeroomLabel = (TextView)headerView.findViewById(R.id.drawer_storeroom);
        siteLabel =(TextView) headerView.findViewById(R.id.drawer_site);
        lastUpdateLabel = (TextView)headerView.findViewById(R.id.drawer_last_connect);

        // The grid gets its first button list here. onResume replaces the list each time the
        // screen comes back, so later configuration changes show up.
        GridView grid = (GridView)findViewById(R.id.dashboard_gridview);
        buttonAdapter = new DashboardAdapter(getDashboardButtonInfo());
        grid.setAdapter(buttonAdapter);

        itemsMenuItem = nvDrawer.getMenu().findItem(R.id.nav_items);
        binsMenuItem = nvDrawer.getMenu().findItem(R.id.nav_bins);

        // When either default is empty, the picker is opened with a plain startActivity, so no
        // result comes back here. On that path the labels are not set, the preference listeners
        // are not registered and the loader is not initialised in onCreate. onResume still
        // restarts the loader afterwards.
        if ("".equals(prefs.getString("default_site", "")) ||
                "".equals(prefs.getString("default_storeroom", "")))
        {
            Intent intent = new Intent(this, SelectStoreroomActivity.class);
            intent.setAction("First Run Storeroom Select");
            startActivity(intent);
            // Default to a valid result when the first run storeroom select is launched.
            setResult(RESULT_OK);
        } else {
            updateStoreroomLabels(prefs.getString("default_site", ""), prefs.getString("default_storeroom", ""));
            // Registered only in the branch where defaults exist. Both files are registered
            // because the storeroom keys live in user preferences and the sync timestamp key is
            // handled from the other file.
            prefs.registerOnSharedPreferenceChangeListener(this);
            SharedPreferenceGetter.getInformerPreferences(this).registerOnSharedPreferenceChangeListener(this);
            getSupportLoaderManager().initLoader(LOADER_NUM, null, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences prefs = SharedPreferenceGetter.getUserPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        SharedPreferenceGetter.getInformerPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Returns one button per operation the configuration allows, always in the order issue,
     * return, receive, transfer, count, shipping. A null configuration gives an empty list and so
     * an empty grid. Each click listener calls the matching public click method, which starts that
     * operation's screen.
     */
    private ArrayList<DashboardAdapter.DashboardButtonInfo> getDashboardButtonInfo()
    {
        ArrayList<DashboardAdapter.DashboardButtonInfo> buttons = new ArrayList<>();

        IIMApplication app = (IIMApplication) getApplication();
        ApplicationConfiguration appConfig = app.getApplicationConfig();
        if (appConfig == null)
        {
            return buttons;
        }

        if (appConfig.allowIssue())
        {
            DashboardAdapter.DashboardButtonInfo info = new DashboardAdapter.DashboardButtonInfo();
            info.header = getResources().getString(R.string.issue);
            info.imageResource = R.drawable.inbox_out;
            info.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    issueClicked(v);
                }
            };
            buttons.add(info);
        }

        if (appConfig.allowReturn()) {
            DashboardAdapter.DashboardButtonInfo info = new DashboardAdapter.DashboardButtonInfo();
            info.header = getResources().getString(R.string.return_title);
            info.imageResource = R.drawable.inbox_in;
            info.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnClicked(v);
                }
            };
            buttons.add(info);
        }

        if (appConfig.allowReceive()) {
            DashboardAdapter.DashboardButtonInfo info = new DashboardAdapter.DashboardButtonInfo();
            info.header = getString(R.string.receive);
            info.imageResource = R.drawable.box;
            info.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    receiveClicked(v);
                }
            };
            buttons.add(info);
        }

        if (appConfig.allowTransfer()) {
            DashboardAdapter.DashboardButtonInfo info = new DashboardAdapter.DashboardButtonInfo();
            info.header = getString(R.string.transfer);
            info.imageResource = R.drawable.truck;
            info.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    transferClicked(v);
                }
            };
            buttons.add(info);
        }

        if (appConfig.allowCount()) {
            DashboardAdapter.DashboardButtonInfo info = new DashboardAdapter.DashboardButtonInfo();
            info.header = getString(R.string.count);
            info.imageResource = R.drawable.clipboard;
            info.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    countClicked(v);
                }
            };
            buttons.add(info);
        }

        if (appConfig.allowShipping())
        {
            DashboardAdapter.DashboardButtonInfo info = new DashboardAdapter.DashboardButtonInfo();
            info.header = getString(R.string.shipping);
            info.imageResource = R.drawable.boat;
            info.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shipClicked(v);
                }
            };
            buttons.add(info);
        }
        return buttons;
    }

    /**
     * Hides the scanner setup entry unless a configured scanner allows setup. It then sends every
     * drawer selection to selectDrawerItem.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        if (!scannerSetupEnabled())
        {
           hideScannerSetup(navigationView);
        }
        // Setup drawer view
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        // Returning false means NavigationView does not show the tapped entry as
                        // selected.
                        return false;
                    }
                });
    }

    /**
     * True as soon as any configured scanner reports setup enabled. An empty scanner list gives
     * false, so the entry is hidden.
     */
    private boolean scannerSetupEnabled()
    {
        IIMApplication app = (IIMApplication) getApplication();
        ApplicationConfiguration applicationConfiguration = app.getApplicationConfig();
        for (Scanner scanner : applicationConfiguration.scanners)
        {
            if (scanner.setupEnabled())
            {
                return true;
            }
        }
        return false;
    }

    private void hideScannerSetup(NavigationView navigationView)
    {
        navigationView.getMenu().findItem(R.id.nav_scanner).setVisible(false);
    }

    /**
     * Routes a drawer selection to its screen. Logout runs LogoutTask, which finishes this
     * activity only if logout succeeds. The drawer is closed after every selection, including
     * unknown ids.
     */
    public void selectDrawerItem(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.nav_storeroom:
                // storeroomSelectClicked does not use its view argument, so a null action view
                // makes no difference.
                View actionView = menuItem.getActionView();
                storeroomSelectClicked(actionView);
                break;
            case R.id.nav_items:
                // Items and bins open their browse screens with ACTION_VIEW. The storeroom picker
                // uses ACTION_PICK instead.
                Intent intent = new Intent(this, SelectBalanceActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
                break;
            case R.id.nav_bins:
                intent = new Intent(this, SelectBinActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
                break;
            case R.id.nav_logout:
                LogoutTask logoutTask = new LogoutTask(this);
                logoutTask.execute();
                break;
            case R.id.nav_scanner:
                Intent scannerIntent = new Intent(this, SelectScannerActivity.class);
                startActivity(scannerIntent);
                break;
            case R.id.nav_about:
                Intent aboutActivityIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutActivityIntent);
                break;
            default:
                break;
        }
        // Close the navigation drawer
        mDrawer.closeDrawers();
    }

    private ActionBarDrawerToggle setupDrawerToggle() {
        return new ActionBarDrawerToggle(this,  mDrawer, toolbar, R.string.drawer_open,  R.string.drawer_close);
    }

    /**
     * Saves the chosen site, storeroom and organization as defaults, then loads the organization's
     * negative-balance policies in the background. apply() updates the in-memory preferences at
     * once, so a registered onSharedPreferenceChanged sees the new site and storeroom keys
     * straight away.
     */
    private void setDefaultStoreroom(String site, String org, String storeroom)
    {
        SharedPreferences prefs = SharedPreferenceGetter.getUserPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("default_site", site);
        editor.putString("default_storeroom", storeroom);
        editor.putString("default_org", org);
        editor.apply();

        new InformerAsyncTask<String, Void, Void>(this)
        {
            @Override
            protected TaskResults<Void> doInBackground(InformerClient client, String... strings) {
                // The org is passed as the single varargs value, so anything but exactly one
                // non-empty string is reported as a failure, logged in onPostClientExecute.
                if (strings == null || strings.length != 1)
                {
                    return new TaskResultsBuilder<Void>().setSuccessful(false).setFailureMessage("The organization was not provided to update.").build();
                }

                String orgId = strings[0];
                if (orgId == null || orgId.isEmpty())
                {
                    return new TaskResultsBuilder<Void>().setSuccessful(false).setFailureMessage("The organization was not provided to update.").build();
                }
                try
                {
                    Dao<MaxVars, String> maxVarsDao = client.getCatalogDao(MaxVars.class);

                    QueryBuilder<MaxVars, String> currentBalanceMaxVarQBuilder = maxVarsDao.queryBuilder();
                    Where<MaxVars, String> currentBalancePolicyWhereClause = currentBalanceMaxVarQBuilder.where();
                    // Two separate queries fetch the first row for this org with the variable
                    // names NEGATIVECURBAL and NEGATIVEAVAIL.
                    currentBalancePolicyWhereClause.eq("orgid", orgId).and().eq("varname", "NEGATIVECURBAL");
                    MaxVars allowNegativeCurBalPolicy = currentBalanceMaxVarQBuilder.queryForFirst();

                    QueryBuilder<MaxVars, String> availableMaxVarQBuilder = maxVarsDao.queryBuilder();
                    Where<MaxVars, String> availableWhereClause = availableMaxVarQBuilder.where();
                    availableWhereClause.eq("orgid", orgId).and().eq("varname", "NEGATIVEAVAIL");
                    MaxVars allowNegativeAvailablePolicy = availableMaxVarQBuilder.queryForFirst();

                    // Only the exact value "ALLOW" enables negative balances, and any other value
                    // disables them. If no row is found, the setting is left as it was and an
                    // error is logged.
                    if (allowNegativeCurBalPolicy != null) {
                        ((IIMApplication) getApplicationContext()).getApplicationConfig().setAllowNegativeBalance("ALLOW".equals(allowNegativeCurBalPolicy.varValue));
                    } else {
                        Constants.INFORMER_APP_LOGGER.error("Could not find the negative current balance policy for the " + orgId);
                    }

                    if (allowNegativeAvailablePolicy != null) {
                        ((IIMApplication) getApplicationContext()).getApplicationConfig().setAllowNegativeAvailable("ALLOW".equals(allowNegativeAvailablePolicy.varValue));
                    } else {
                        Constants.INFORMER_APP_LOGGER.error("Could not find the negative available balance policy for the " + orgId);
                    }
                }
                catch (SQLException sqlEx)
                {
                    // A query failure is toasted on the main thread. The task result below is
                    // marked successful either way.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), getString(R.string.neg_curbal_policy_error) + orgId, Toast.LENGTH_LONG).show();
                        }
                    });
                    Constants.INFORMER_APP_LOGGER.error("Unable to determine the negative current balance and availability policy from maximo: " + sqlEx.getMessage(), sqlEx);
                }

                return new TaskResultsBuilder<Void>().setSuccessful(true).build();
            }

            @Override
            protected void onPostClientExecute(TaskResults<Void> voidTaskResults) {
                if (!voidTaskResults.successful())
                {
                    TaskUtils.logError(voidTaskResults, Constants.INFORMER_APP_LOGGER);
                }
                super.onPostClientExecute(voidTaskResults);
            }
        }.execute(org);
    }

    /**
     * Keeps a handle to the queue item and sets its icon once the menu exists, because earlier
     * calls to updateQueueIconState skip while the handle is null.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        queueMenu = menu.findItem(R.id.menu_queue);
        updateQueueIconState();
        return true;
    }

    /**
     * Refreshes everything that may have changed while another screen was in front: the button
     * list, the transfer pending flag, the queue listener, username, issue synonym, sync label,
     * queue icon and storeroom counts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        buttonAdapter.setButtonInfo(getDashboardButtonInfo());

        // The pending flag is set after setButtonInfo, on the button list that now holds the
        // transfer button.
        if (transferState != null)
        {
            buttonAdapter.setButtonPendingState(getString(R.string.transfer), true);
        } else {
            buttonAdapter.setButtonPendingState(getString(R.string.transfer), false);
        }

        // The queue listener is tied to onResume and onPause, so queue broadcasts update the icon
        // only while the dashboard is in the foreground.
        try {
            EventUtils.registerListener(this, queueBroadcastReceiver);
        }
        catch (IntentFilter.MalformedMimeTypeException mftEx)
        {
            Constants.INFORMER_APP_LOGGER.error("An error occurred while trying to register the queue event listener.", mftEx);
        }

        initUserInfoViaLoader();
        updateSynonyms();
        updateLastSyncDate();
        updateQueueIconState();
        // restartLoader discards any earlier loader and builds a new one through onCreateLoader.
        // Its onStartLoading reads the current default site and storeroom, so this also covers the
        // first-run path where initLoader was skipped.
        getSupportLoaderManager().restartLoader(LOADER_NUM, null, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume.
        EventUtils.removeListener(this, queueBroadcastReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Opens the queue screen with a bundle under "ActionNames" that maps each command class's
        // simple name to its display label. A command without an entry here gets no label from
        // this bundle. The method still falls through to the superclass call after starting the
        // activity.
        if (item.getItemId() == R.id.menu_queue)
        {
            Intent intent = new Intent(this, BaseQueueActivity.class);
            Bundle commands = new Bundle();
            commands.putString(AddCountCommand.class.getSimpleName(), getString(R.string.command_cycle_count));
            commands.putString(ChangeImageCommand.class.getSimpleName(), getString(R.string.command_change_image));
            commands.putString(ImgLibFetchCommand.class.getSimpleName(), getString(R.string.command_fetch_image));
            commands.putString(IssueCommand.class.getSimpleName(), getString(R.string.command_issue));
            commands.putString(ReturnCommand.class.getSimpleName(), getString(R.string.command_return));
            commands.putString(ReceiveCommand.class.getSimpleName(), getString(R.string.command_receive));
            commands.putString(TransferCommand.class.getSimpleName(), getString(R.string.command_transfer));
            commands.putString(ShipCommand.class.getSimpleName(), getString(R.string.command_ship));
            commands.putString(ShipmentReceiveCommand.class.getSimpleName(), getString(R.string.command_shipreceive));
            commands.putString(ReconcileCommand.class.getSimpleName(), getString(R.string.command_reconcile));
            intent.putExtra("ActionNames", commands);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    public void storeroomSelectClicked(View view)
    {
        Intent intent = new Intent(this, SelectStoreroomActivity.class);
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, REQUEST_STOREROOM);
    }

    public void issueClicked(View view)
    {
        Intent intent = new Intent(this, IssueActivity.class);
        startActivity(intent);
    }

    public void returnClicked(View view)
    {
        Intent intent = new Intent(this, ReturnActivity.class);
        startActivity(intent);
    }

    /**
     * Hands any saved transfer bundle back to the transfer screen so it can resume. The result
     * arrives in onActivityResult under TRANSFER.
     */
    public void transferClicked(View view)
    {
        Intent intent = new Intent(this, TransferActivity.class);
        if (transferState != null)
        {
            intent.putExtra("SavedState", transferState);
        }
        startActivityForResult(intent, TRANSFER);
    }

    public void receiveClicked(View view)
    {
        Intent intent = new Intent(this, ReceiveActivity.class);
        startActivity(intent);
    }

    public void countClicked(View view)
    {
        Intent intent = new Intent(this, SelectCountFilterActivity.class);
        startActivity(intent);
    }

    public void shipClicked(View view)
    {
        Intent shipIntent = new Intent(this, ShipActivity.class);
        startActivity(shipIntent);
    }

    /**
     * A storeroom pick is applied only with RESULT_OK. A transfer result of any code replaces
     * transferState: the returned bundle if there is one, otherwise null, which clears the pending
     * state. Every result, including cancelled ones, restarts the counts loader.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == REQUEST_STOREROOM) {
            // Reads the three extras the picker returns and saves them in the argument order
            // setDefaultStoreroom expects: site, org, storeroom.
            String site = data.getStringExtra("Site");
            String storeroom = data.getStringExtra("Storeroom");
            String orgId = data.getStringExtra("OrgId");

            setDefaultStoreroom(site, orgId, storeroom);
            updateStoreroomLabels(site, storeroom);
        } else if (requestCode == TRANSFER) {
            if (data != null && data.hasExtra("SavedState")) {
                transferState = data.getParcelableExtra("SavedState");
            }
            else
            {
                transferState = null;
            }
        }

        getSupportLoaderManager().restartLoader(LOADER_NUM, null, this);
    }

    /**
     * Updates the action bar subtitle and the drawer header only when both values are non-empty.
     * If either is empty, the previous labels stay unchanged.
     */
    private void updateStoreroomLabels(String site, String storeroom)
    {
        if (!site.isEmpty()&& !storeroom.isEmpty())
        {
            String siteStoreroomText = getString(R.string.storeroom_site_label, site, storeroom);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(siteStoreroomText);
            }

            siteLabel.setText(getString(R.string.site_label, site));
            storeroomLabel.setText(getString(R.string.storeroom_label, storeroom));
        }
    }

    /**
     * The superclass is never called, so back never closes the dashboard. It only shows a snackbar
     * whose log-out action runs LogoutTask, and that task finishes the activity if logout
     * succeeds.
     */
    @Override
    public void onBackPressed() {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.content_frame), R.string.leaving_iim, Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.log_out), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutTask logoutTask = new LogoutTask(DashboardActivity.this);
                logoutTask.execute();
            }
        });
        snackbar.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a parcelable and read back with getBundle. This works because the stored value
        // is itself a Bundle.
        if (transferState != null)
        {
            outState.putParcelable("SavedState", transferState);
        }
    }

    /**
     * Android calls this after onStart and before onResume, so the restored transferState is
     * already set when onResume applies the pending flag.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        if (savedInstanceState.containsKey("SavedState"))
        {
            transferState = (Bundle)savedInstanceState.getBundle("SavedState");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key is possible when preferences are cleared, and switching on a null String
        // would throw, so it returns early.
        if (key == null)
        {
            return;
        }

        switch (key)
        {
            case "default_site":
            case "default_storeroom":
                // A change to the default site or storeroom notifies the counts loader that its
                // content has changed. A change to the sync timestamp only redraws the last-update
                // label.
                getSupportLoaderManager().getLoader(LOADER_NUM).onContentChanged();
                break;
            case "ISINF_LAST_NOTIFY_SYNC":
                updateLastSyncDate();
                break;
        }
    }

    private void updateSynonyms()
    {
        UpdateSynonymsTask updateSynonymsTask = new UpdateSynonymsTask(this);
        updateSynonymsTask.execute();
    }

    /**
     * Looks up the default issue-type synonym: the row with domainid ISSUETYP, maxvalue ISSUE and
     * defaults true. Its value is stored in user preferences under the key "ISSUE".
     */
    private static class UpdateSynonymsTask extends InformerAsyncTask<Void, Void, Void>
    {
        public UpdateSynonymsTask(Context context) {
            super(context);
        }

        @Override
        protected TaskResults<Void> doInBackground(InformerClient client, Void... params) {

            try
            {
                Dao<SynonymDomain, String> synonymDao = client.getCatalogDao(SynonymDomain.class);
                QueryBuilder<SynonymDomain, String> queryBuilder = synonymDao.queryBuilder();
                Where<SynonymDomain, String> whereClause = queryBuilder.where();

                //noinspection unchecked
                whereClause.eq("domainid", "ISSUETYP").and().eq("maxvalue", "ISSUE").and().eq("defaults", true);

                SynonymDomain synonymDomain = queryBuilder.queryForFirst();
                // Falls back to the literal "ISSUE" when no row or no value is found, so the
                // preference is always written on a successful query.
                String issueSynonym = "ISSUE";
                if (synonymDomain != null && synonymDomain.value != null)
                {
                    issueSynonym = synonymDomain.value;
                }

                SharedPreferences preferences = SharedPreferenceGetter.getUserPreferences(getContext());
                preferences.edit().putString("ISSUE", issueSynonym).apply();

                return new TaskResultsBuilder<Void>().setSuccessful(true).build();
            }
            catch (SQLException sqlEx)
            {
                // A query failure leaves the stored synonym unchanged and returns the exception
                // with a message.
                return new TaskResultsBuilder<Void>().setMessage("Failed to update SynonymDomains").setException(sqlEx).build();
            }
        }
    }

    /**
     * Formats the stored ISO 8601 timestamp with a short date and a medium time. When the key is
     * absent, the "unknown" text is shown instead.
     */
    private void updateLastSyncDate()
    {
        Context mContext = this;

        String dateString = getSharedPreferences("informer", MODE_PRIVATE).getString("ISINF_LAST_NOTIFY_SYNC", null);

        if (dateString != null)
        {
            Date lastSyncDate = Util.parseISO8601DateString(dateString);

            lastUpdateLabel.setText(mContext.getResources().getString(R.string.lastUpdate, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(lastSyncDate)));
        }
        else
        {
            lastUpdateLabel.setText(mContext.getResources().getString(R.string.lastUpdateUnknown));
        }
    }

    /**
     * Works out which of three queue icons to show, on a background thread. Jobs whose priority is
     * neither 9 nor 7 are counted. If there are none, the empty icon is used. If there are some, a
     * second query over all jobs looks for status 7 and picks the errors icon, otherwise the
     * pending icon.
     */
    private void updateQueueIconState()
    {
        if (queueMenu != null) {
            new InformerAsyncTask<Integer, Void, Integer>(this)
            {
                @Override
                protected TaskResults<Integer> doInBackground(InformerClient client, Integer... params) {
                    try {
                        Dao<QueuedJob, String> localQueueDao = client.getNotificationDao(QueuedJob.class);
                        QueryBuilder<QueuedJob, String> qBuilder = localQueueDao.queryBuilder();
                        Where<QueuedJob, String> where = qBuilder.where();
                        //noinspection unchecked
                        where.ne("priority", 9).and().ne("priority", 7);
                        Integer iconId;
                        if (qBuilder.countOf() > 0)
                        {
                            // The status check uses a new query builder without the priority
                            // filter. A job with priority 9 or 7 and status 7 still gives the
                            // errors icon, but only when at least one job with another priority
                            // exists.
                            if (localQueueDao.queryBuilder().where().eq("status", 7).countOf() > 0) {
                                iconId = R.drawable.ic_queue_errors;
                            } else {
                                iconId = R.drawable.ic_queue_pending;
                            }
                        }
                        else
                        {
                            iconId = R.drawable.ic_queue_empty;
                        }

                        return new TaskResultsBuilder<Integer>().setOutput(iconId).build();
                    }
                    catch(ISException | SQLException exception)
                    {
                        return new TaskResultsBuilder<Integer>().setException(exception).setMessage("An error occurred while attempting the determine the state of the queue for updating the icon.").build();
                    }
                }

                @Override
                protected void onPostClientExecute(TaskResults<Integer> integerTaskResults) {
                    // The icon changes only on success with a non-null output. On failure the
                    // previous icon is kept and the error is logged.
                    if (integerTaskResults.successful())
                    {
                        if (integerTaskResults.getOutput() != null)
                        {
                            queueMenu.setIcon(integerTaskResults.getOutput());
                        }
                    }
                    else
                    {
                        TaskUtils.logError(integerTaskResults, Constants.INFORMER_APP_LOGGER);
                    }
                }
            }.execute();
        }
    }

    /**
     * Listens for catalog, notification and queued-action MIME types and for the executing, fail,
     * success and updated actions. Any matching broadcast just recomputes the queue icon.
     */
    private final BroadcastReceiver2 queueBroadcastReceiver = new BroadcastReceiver2() {
        @Override
        public final IntentFilter getIntentFilter() throws IntentFilter.MalformedMimeTypeException {
            IntentFilter broadcastFilter = new IntentFilter();
            broadcastFilter.addDataType("vnd.com.vallezo.informer.catalog.dir/*");
            broadcastFilter.addDataType("vnd.com.vallezo.informer.catalog.item/*");
            broadcastFilter.addDataType("vnd.com.vallezo.informer.notification.dir/*");
            broadcastFilter.addDataType("vnd.com.vallezo.informer.notification.item/*");
            broadcastFilter.addDataType("vnd.com.vallezo.informer.queuedaction.dir/*");
            broadcastFilter.addDataType("vnd.com.vallezo.informer.queuedaction.item/*");
            broadcastFilter.addAction("vnd.com.vallezo.informer.EXECUTING");
            broadcastFilter.addAction("vnd.com.vallezo.informer.FAIL");
            broadcastFilter.addAction("vnd.com.vallezo.informer.SUCCESS");
            broadcastFilter.addAction("vnd.com.vallezo.informer.UPDATED");
            return broadcastFilter;
        }

        @Override
        public final void onReceive(Context context, Intent broadcastIntent) {
            updateQueueIconState();
        }
    };

    /**
     * The five counts the loader delivers. The constructor takes them in the order items, bins,
     * work orders, purchase orders, shipments.
     */
    static class StoreroomInfo
    {
        long numItems;
        long numBins;
        long numWOs;
        long numPOs;
        long numShip;

        StoreroomInfo(long items, long bins, long wOs, long pOs, long pShip) {
            this.numItems = items;
            this.numBins = bins;
            this.numWOs = wOs;
            this.numPOs = pOs;
            this.numShip = pShip;
        }
    }

    /**
     * Counts storeroom contents for the default site and storeroom. It uses a reload filter for
     * created, updated and removed actions on any catalog directory MIME type.
     */
    private static class StoreroomInfoLoader extends InformerLoader<StoreroomInfo>
    {
        private String storeroom = "";
        private String site = "";

        /**
         * Java runs field initializers after super(context) returns, so getContext() already has a
         * value here.
         */
        private final SharedPreferences prefs = SharedPreferenceGetter.getUserPreferences(getContext());

        StoreroomInfoLoader(Context context) {
            super(context);
        }

        @Override
        protected IntentFilter getReloadIntentFilter() throws IntentFilter.MalformedMimeTypeException {
            IntentFilter filter = new IntentFilter();
            filter.addAction("vnd.com.vallezo.informer.CREATED");
            filter.addAction("vnd.com.vallezo.informer.UPDATED");
            filter.addAction("vnd.com.vallezo.informer.REMOVED");
            filter.addDataType(MimeTypes.forAnyCatalogDir());
            return filter;
        }

        @Override
        protected void onStartLoading() {
            // Site and storeroom are read each time loading starts, not in the constructor. A
            // restarted loader therefore always queries the current defaults.
            site = prefs.getString("default_site", "");
            storeroom = prefs.getString("default_storeroom", "");
            super.onStartLoading();
        }

        @Override
        protected TaskResults<StoreroomInfo> loadInBackground(InformerClient client) {
            try
            {
                // Missing defaults give an unsuccessful result with no exception. onLoadFinished
                // then logs the result and only refreshes the username, without a toast.
                if (storeroom.isEmpty() || site.isEmpty())
                {
                    return new TaskResultsBuilder<StoreroomInfo>().setSuccessful(false).setMessage("SiteId and Storeroom were not specified").build();
                }

                final Dao<Balance, String> balanceDao = client.getCatalogDao(Balance.class);
                // Counts balance rows for the site and storeroom, one row per balance record.
                long numItems = balanceDao.queryRawValue("select count(*) from balance where siteid = ? and location = ?", site, storeroom);
                // Counts each work order once, however many reservations it has. EXISTS matches if
                // any reservation has reservedqty above zero on inventory in this storeroom and
                // site.
                long numWorkOrders = client.getCatalogDao(WorkOrder.class).queryRawValue("select COUNT(*) from workorder wo where EXISTS (select 1 from invreserve invres" +
                        " INNER JOIN INVENTORY inv ON (inv.recordid == invres.inventoryid)" +
                        " where reservedqty > 0.0" +
                        " AND invres.workorderid = wo.recordid" +
                        " AND inv.location = ?" +
                        " and invres.storelocsiteid = ?" +
                        " )", storeroom, site);

                // Counts distinct bin numbers. For example, balances in bins A, A and B give 2.
                long numBins = client.getCatalogDao(Balance.class).queryRawValue("select count(*) from (select distinct binnum from balance where siteid = ? and location = ? )", site, storeroom);

                // A purchase order counts if any of its lines for this site, aimed at this
                // storeroom or with no storeroom, still has quantity outstanding. IFNULL treats
                // missing quantities as 0. For example, ordered 10, received 6, pending 3 gives 10
                // > 9, which counts. With pending 4, 10 > 10 is false and it does not count.
                long poQuery = client.getCatalogDao(PurchaseOrder.class).queryRawValue("select COUNT(*) from PO por where EXISTS " +
                            "(select 1 from POLINE pol where pol.poid == por.recordid " +
                            "AND pol.tositeid == ? AND (pol.storeloc == ? OR pol.storeloc IS NULL) " +
                            "AND (IFNULL(pol.orderqty, 0) > IFNULL(pol.receivedqty, 0) + IFNULL(pol.pendingqty, 0)))", site, storeroom);
                // A shipment counts when any of its lines for this site, going to this storeroom
                // or to none, has shipped more than it has received. For example, shipped 5 with a
                // null received quantity gives 5 > 0, which counts.
                long shipQuery = client.getCatalogDao(PurchaseOrder.class).queryRawValue("select COUNT(*) from SHIPMENT por where EXISTS " +
                        "(select 1 from SHIPMENTLINE pol where pol.shipmentid == por.recordid " +
                        "AND pol.siteid == ? AND (pol.tostoreloc == ? OR pol.tostoreloc IS NULL) " +
                        "AND (IFNULL(pol.shippedqty, 0) > IFNULL(pol.receivedqty, 0)))", site, storeroom);

                return new TaskResultsBuilder<StoreroomInfo>().setOutput(new StoreroomInfo(numItems, numBins, numWorkOrders, poQuery, shipQuery)).build();

            }catch (Exception e)
            {
                // Any failure in the queries becomes a result carrying the exception.
                // onLoadFinished then shows the failure toast.
                return new TaskResultsBuilder<StoreroomInfo>().setMessage("Could not load catalog info").setException(e).build();
            }
        }
    }

    @Override
    public Loader<TaskResults<StoreroomInfo>> onCreateLoader(int id, Bundle args)
    {
        return new StoreroomInfoLoader(this);
    }

    /**
     * Fetches the current user's display name in the background and writes it to the drawer
     * header. A failure is only logged and the label keeps its old text.
     */
    private void initUserInfoViaLoader()
    {
        new InformerAsyncTask<Void, Void, String>(this)
        {
            @Override
            protected TaskResults<String> doInBackground(InformerClient client, Void... params) {
                try
                {
                    return new TaskResultsBuilder<String>().setOutput(client.getCurrentUserProfileOrDie().displayName).create();
                }
                catch(ISException ise)
                {
                    return new TaskResultsBuilder<String>().setException(ise).create();
                }
            }

            @Override
            protected void onPostClientExecute(TaskResults<String> stringTaskResults) {
                super.onPostClientExecute(stringTaskResults);

                if (stringTaskResults.successful())
                {
                    usernameLabel.setText(stringTaskResults.getOutput());
                }
                else
                {
                    Constants.INFORMER_APP_LOGGER.error("Could not determine username", stringTaskResults.getException());
                }
            }
        }.execute();
    }

    /**
     * Three outcomes are handled. An exception is logged and toasted. An unsuccessful result
     * without an exception is only logged. Both of these refresh the username. A success updates
     * the drawer titles, the captions on the issue, receive and shipping buttons, and the transfer
     * pending flag.
     */
    @Override
    public void onLoadFinished(Loader<TaskResults<StoreroomInfo>> loader, TaskResults<StoreroomInfo> results) {

        if (results.hasException())
        {
            TaskUtils.logError(results, Constants.INFORMER_APP_LOGGER);
            Toast.makeText(this, R.string.load_storeroom_info_failed, Toast.LENGTH_LONG).show();
            initUserInfoViaLoader();
        }
        else if (!results.successful())
        {
            TaskUtils.logError(results, Constants.INFORMER_APP_LOGGER);
            initUserInfoViaLoader();
        } else {

            // Set the associated values in the nav drawer and the associated
            // buttons on the dashboard grid view
            StoreroomInfo info = results.getOutput();
            // A successful result without output is shown as all zeros, so the titles and captions
            // still get numbers.
            if (info == null)
            {
                Toast.makeText(this, "Storeroom Info is unavailable.", Toast.LENGTH_LONG).show();
                info = new StoreroomInfo(0, 0, 0, 0, 0);
            }
            // The count is appended in parentheses, so 12 items makes the items title end in "
            // (12)".
            itemsMenuItem.setTitle(getString(R.string.items) + " (" + info.numItems + ")");
            binsMenuItem.setTitle(getString(R.string.bins) + " (" + info.numBins + ")");

            buttonAdapter.setButtonText(getString(R.string.issue), getString(R.string.work_orders, info.numWOs));
            buttonAdapter.setButtonText(getString(R.string.receive), getString(R.string.purchase_orders, info.numPOs));
            buttonAdapter.setButtonText(getString(R.string.shipping), getString(R.string.shipments, info.numShip));

            if (transferState != null) {
                buttonAdapter.setButtonPendingState(getString(R.string.transfer), true);
            } else {
                buttonAdapter.setButtonPendingState(getString(R.string.transfer), false);
            }
        }
    }

    /**
     * Loaded counts are copied straight into views and not kept here, so there is nothing to
     * release when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<TaskResults<StoreroomInfo>> loader) {

    }

    /**
     * An inner, non-static class, so it can finish the enclosing dashboard after a successful
     * logout.
     */
    class LogoutTask extends InformerAsyncTask<Void, Void, Void>
    {
        LogoutTask(Context context) {
            super(context);
        }

        @Override
        protected TaskResults<Void> doInBackground(InformerClient client, Void... params) {
            try
            {
                client.logout();
                return new TaskResultsBuilder<Void>().setSuccessful(true).build();
            }
            catch (ISException e)
            {
                return new TaskResultsBuilder<Void>().setSuccessful(false).setException(e).build();
            }
        }

        @Override
        protected void onPostClientExecute(TaskResults<Void> voidTaskResults)
        {
            super.onPostClientExecute(voidTaskResults);

            // On success the sign-in screen is started and the dashboard is finished. On failure
            // the user stays here and sees a toast.
            if (voidTaskResults.successful())
            {
                Intent intent = new Intent(getContext(), SignInActivity.class);
                getContext().startActivity(intent);
                DashboardActivity.this.finish();
            }
            else
            {
                TaskUtils.logError(voidTaskResults, Constants.INFORMER_APP_LOGGER);
                Toast.makeText(getContext(), R.string.log_out_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
