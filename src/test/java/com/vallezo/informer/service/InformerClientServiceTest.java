package com.vallezo.informer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.dao.Dao;
import com.vallezo.informer.event.MimeTypes;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.inventorymanagement.IIMService;
import com.vallezo.informer.inventorymanagement.commands.InventoryUsageLine;
import com.vallezo.informer.inventorymanagement.commands.IssueCommand;
import com.vallezo.informer.inventorymanagement.model.ActualMaterial;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.model.Catalog;
import com.vallezo.informer.model.CommandAction;
import com.vallezo.informer.model.QueuedJob;
import com.vallezo.informer.stubserver.InformerStubServer;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client service against the stand-in server: sign-in, catalog download, a command through
 * the queue, a refused command and an expired session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InformerClientServiceTest {

    private InformerStubServer server;
    private InformerClient client;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new InformerStubServer(0);
        server.start();
        context = RuntimeEnvironment.getApplication();
        SharedPreferenceGetter.getInformerPreferences(context).edit()
                .putString(InformerClientService.PREF_SERVER_URL, server.getUrl()).commit();
        client = Robolectric.buildService(IIMService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginChecksThePasswordAndLoadsTheUserAndResources() throws Exception {
        try {
            client.login("WILSON", "wrong");
            fail();
        } catch (ISException e) {
            assertEquals("Invalid user name or password", e.getMessage());
        }
        assertFalse(client.isLoggedIn());

        client.addResourceRegistration(new ResourceRegistration("IIMFRAMEWORK", "APP_CONFIG"));
        client.login("WILSON", "wilson");
        assertTrue(client.isLoggedIn());
        assertEquals("Mike Wilson", client.getCurrentUserProfileOrDie().displayName);
        String config = client.getProfileResourceLibrary().getLocalPathForResource("APP_CONFIG", "IIMFRAMEWORK");
        assertTrue(new File(config).length() > 0);
    }

    @Test
    public void everyCatalogDownloadsWithProgress() throws Exception {
        List<Intent> broadcasts = receive(MimeTypes.forAnyCatalogDir(), "UPDATED", "SUCCESS");
        client.login("WILSON", "wilson");
        client.loadCatalogs();
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Intent> lastUpdate = new HashMap<>();
        int successes = 0;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("SUCCESS")) {
                successes++;
            } else {
                lastUpdate.put(intent.getStringExtra("isinf_mxname"), intent);
            }
        }
        List<Catalog> catalogs = client.getCatalogDao(Catalog.class).queryForAll();
        assertEquals(22, catalogs.size());
        assertEquals(22, successes);
        for (Catalog catalog : catalogs) {
            long rows = server.records(catalog.getName()).size();
            assertEquals(catalog.getName(), rows, client.getCatalogDao(Class.forName(catalog.getEntryClassName())).countOf());
            assertEquals(rows, lastUpdate.get(catalog.getName()).getLongExtra("isinf_progress_count", -1));
            assertEquals(rows, lastUpdate.get(catalog.getName()).getLongExtra("isinf_progress_target", -1));
        }
    }

    @Test
    public void issueIsAppliedLocallySentAndMappedBack() throws Exception {
        client.login("WILSON", "wilson");
        client.loadCatalogs();
        Dao<Balance, Long> balances = client.getCatalogDao(Balance.class);

        client.executeCommand(issue(2.0));
        assertEquals(38.0, balances.queryForEq("recordid", 4001L).get(0).curBal, 0);
        awaitQueue();

        assertEquals(38.0, server.find("BALANCE", "recordid", 4001L).get("CURBAL"));
        List<Map<String, Object>> actuals = server.records("ACTUALMATERIAL");
        Object issued = actuals.get(actuals.size() - 1).get("recordid");
        Dao<ActualMaterial, Long> localActuals = client.getCatalogDao(ActualMaterial.class);
        assertEquals(1, localActuals.queryForEq("recordid", issued).size());
        assertEquals(0, localActuals.queryBuilder().where().lt("recordid", 0L).countOf());
    }

    @Test
    public void aRefusedCommandLeavesItsJobInError() throws Exception {
        client.login("WILSON", "wilson");
        client.loadCatalogs();

        client.executeCommand(issue(100.0));
        awaitQueue();

        assertEquals(QueuedJob.ERROR, jobs().queryForEq("type", CommandAction.class.getName()).get(0).getStatus());
        assertEquals(40.0, server.find("BALANCE", "recordid", 4001L).get("CURBAL"));
    }

    @Test
    public void anExpiredSessionIsRejected() throws Exception {
        List<Intent> broadcasts = receive("vnd.com.vallezo.informer.session/*", "AUTH_REJECTED");
        client.login("WILSON", "wilson");
        server.expireSessions();
        try {
            client.queueProfileMetaData("IIMFRAMEWORK");
            fail();
        } catch (UnauthorizedException e) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, broadcasts.size());
        assertFalse(client.isLoggedIn());
    }

    private static IssueCommand issue(double qty) {
        IssueCommand issue = new IssueCommand();
        issue.wonum = "1001";
        issue.siteid = "BEDFORD";
        issue.wositeid = "BEDFORD";
        issue.storeroom = "CENTRAL";
        issue.issueto = "WILSON";
        issue.transactionDate = new Date();
        InventoryUsageLine line = new InventoryUsageLine();
        line.itemnum = "BRG-100";
        line.binnum = "A-01";
        line.qty = qty;
        line.invReserveId = -1L;
        issue.addLine(line);
        return issue;
    }

    /**
     * Collects the local broadcasts of the given type with the given action names.
     */
    private List<Intent> receive(String type, String... actions) throws Exception {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addDataType(type);
        for (String action : actions) {
            filter.addAction("vnd.com.vallezo.informer." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Waits until no command is left to run (the catalog download queues image fetches too).
     */
    private void awaitQueue() throws Exception {
        for (int i = 0; i < 100 && jobs().queryBuilder().where().eq("type", CommandAction.class.getName())
                .and().in("status", QueuedJob.QUEUED, QueuedJob.EXECUTING).countOf() > 0; i++) {
            Thread.sleep(100);
        }
    }

    private Dao<QueuedJob, Long> jobs() throws Exception {
        return client.getNotificationDao(QueuedJob.class);
    }
}
