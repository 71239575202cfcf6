package com.vallezo.informer.inventorymanagement.utility;

import android.app.Application;

import com.vallezo.informer.inventorymanagement.commands.InventoryUsageLine;
import com.vallezo.informer.inventorymanagement.commands.IssueCommand;
import com.vallezo.informer.inventorymanagement.model.ActualMaterial;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.WorkOrder;
import com.vallezo.informer.model.Catalog;
import com.vallezo.informer.model.CommandAction;
import com.vallezo.informer.model.NotificationCommand;
import com.vallezo.informer.model.QueuedJob;
import com.vallezo.informer.service.TestClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandExecTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestClient client = new TestClient(app);
    private Balance balance;

    @Before
    public void catalog() throws Exception {
        client.getCatalogDao(Catalog.class).create(new Catalog("IIMFRAMEWORK", "ACTUALMATERIAL"));
        Item item = new Item();
        item.itemNum = "BRG-100";
        item.rotating = false;
        client.getCatalogDao(Item.class).create(item);
        Inventory inventory = new Inventory();
        inventory.availableBalance = 10d;
        client.getCatalogDao(Inventory.class).create(inventory);
        WorkOrder wo = new WorkOrder();
        wo.siteId = "BEDFORD";
        wo.woNum = "1001";
        client.getCatalogDao(WorkOrder.class).create(wo);
        balance = new Balance();
        balance.siteId = "BEDFORD";
        balance.location = "CENTRAL";
        balance.itemNum = "BRG-100";
        balance.binNum = "A-01";
        balance.curBal = 10d;
        balance.item = item;
        balance.inventory = inventory;
        client.getCatalogDao(Balance.class).create(balance);
    }

    private IssueCommand issue(String... bins) {
        IssueCommand command = new IssueCommand();
        command.siteid = "BEDFORD";
        command.storeroom = "CENTRAL";
        command.wonum = "1001";
        command.transactionDate = new Date(0);
        command.commandDescription = "Issue to 1001";
        for (String bin : bins) {
            InventoryUsageLine line = new InventoryUsageLine();
            line.itemnum = "BRG-100";
            line.binnum = bin;
            line.qty = 2d;
            line.invReserveId = -1L;
            command.addLine(line);
        }
        return command;
    }

    private double curBal() throws Exception {
        return client.<Balance, Long>getCatalogDao(Balance.class).queryForId(balance.getId()).curBal;
    }

    private long count(Class<?> type, boolean catalog) throws Exception {
        return (catalog ? client.getCatalogDao(type) : client.getNotificationDao(type)).countOf();
    }

    @Test
    public void issueIsAppliedAtOnceQueuedRebuiltFromItsXmlAndRolledBackOnCancel() throws Exception {
        IssueCommand command = issue("A-01");
        assertTrue(new CommandExecTask(app, command).doInBackground(client).successful());
        assertEquals(8d, curBal(), 0);

        QueuedJob job = (QueuedJob) client.getNotificationDao(QueuedJob.class).queryForAll().get(0);
        CommandAction stored = (CommandAction) client.getNotificationDao(CommandAction.class).queryForId(job.getActionId());
        NotificationCommand rebuilt = stored.getCommand(client.context);
        assertEquals(command.getPersistenceXml(client.context), rebuilt.getPersistenceXml(client.context));
        assertEquals("Issue to 1001", rebuilt.getDescription());
        assertEquals("<IIMFRAMEWORK-ISSUE guid=\"" + command.getGUID() + "\"><lines><line><clientid>ACTUALMATERIAL.1</clientid>"
                + "<itemnum>BRG-100</itemnum><invreserveid>-1</invreserveid><binnum>A-01</binnum><qty>2.0</qty></line></lines>"
                + "<transactiondate>1970-01-01T00:00:00.000Z</transactiondate><wonum>1001</wonum><storeroom>CENTRAL</storeroom>"
                + "<siteid>BEDFORD</siteid></IIMFRAMEWORK-ISSUE>", rebuilt.getExecutionXml(client.context));

        client.queue.cancel(job.getId());
        assertEquals(10d, curBal(), 0);
        assertEquals(0, count(ActualMaterial.class, true));
        assertEquals(0, count(QueuedJob.class, false));
    }

    @Test
    public void aCommandWhoseLocalExecutionThrowsLeavesNothingQueuedOrChanged() throws Exception {
        assertThrows(NullPointerException.class, () -> client.executeCommand(issue("A-01", "NO-SUCH-BIN")));
        assertEquals(10d, curBal(), 0);
        assertEquals(0, count(ActualMaterial.class, true));
        assertEquals(0, count(QueuedJob.class, false));
    }
}
