package com.vallezo.informer.inventorymanagement;

import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.POLine;
import com.vallezo.informer.inventorymanagement.model.PurchaseOrder;
import com.vallezo.informer.service.xml.catalog.CatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.tools.ui.about.CatalogInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CatalogSyncTest {

    private static final String ITEMS = """
            <catalogpage profile="IIMFRAMEWORK" catalog="ITEM" version="100" full="true" total="1" offset="0" count="1" lastrecordid="1001" more="false">
              <object name="ITEM" recordid="1001">
                <attribute name="ITEMNUM">BRG-100</attribute>
                <attribute name="ITEMSETID">SET1</attribute>
                <attribute name="DESCRIPTION">Ball bearing, 2 in</attribute>
                <attribute name="ROTATING">false</attribute>
                <attribute name="ITEMTYPE">ITEM</attribute>
              </object>
            </catalogpage>""";

    private static final String INVENTORIES = """
            <catalogpage profile="IIMFRAMEWORK" catalog="INVENTORY" version="100" full="true" total="1" offset="0" count="1" lastrecordid="2001" more="false">
              <object name="INVENTORY" recordid="2001">
                <attribute name="ITEM.ITEMID">1001</attribute>
                <attribute name="ITEMNUM">BRG-100</attribute>
                <attribute name="ITEMSETID">SET1</attribute>
                <attribute name="LOCATION">CENTRAL</attribute>
                <attribute name="SITEID">BEDFORD</attribute>
                <attribute name="AVBLBALANCE">45.0</attribute>
                <attribute name="CCF">30</attribute>
              </object>
            </catalogpage>""";

    private static final String BALANCES = """
            <catalogpage profile="IIMFRAMEWORK" catalog="BALANCE" version="100" full="true" total="2" offset="0" count="2" lastrecordid="4002" more="false">
              <object name="BALANCE" recordid="4001">
                <attribute name="INVENTORY.INVENTORYID">2001</attribute>
                <attribute name="ITEMNUM">BRG-100</attribute>
                <attribute name="ITEMSETID">SET1</attribute>
                <attribute name="LOCATION">CENTRAL</attribute>
                <attribute name="SITEID">BEDFORD</attribute>
                <attribute name="BINNUM">A-01</attribute>
                <attribute name="CURBAL">40.0</attribute>
                <attribute name="PHYSCNTDATE">2024-04-15T08:00:00.000Z</attribute>
                <attribute name="RECONCILED">false</attribute>
                <attribute name="STAGINGBIN">false</attribute>
                <attribute name="INVENTORY.CCF">30</attribute>
              </object>
              <object name="BALANCE" recordid="4002">
                <attribute name="INVENTORY.INVENTORYID">2001</attribute>
                <attribute name="ITEMNUM">BRG-100</attribute>
                <attribute name="ITEMSETID">SET1</attribute>
                <attribute name="LOCATION">CENTRAL</attribute>
                <attribute name="SITEID">BEDFORD</attribute>
                <attribute name="BINNUM">A-02</attribute>
                <attribute name="CURBAL">5.0</attribute>
              </object>
            </catalogpage>""";

    private TestCatalogClient client;
    private CatalogSyncContext ctx;

    @Before
    public void setUp() {
        client = Robolectric.setupService(TestCatalogClient.class);
        ctx = new CatalogSyncContext(client, client);
    }

    private CatalogDataHandler handler(String catalog) throws Exception {
        return new IIMHandlerFactory().getCatalogDataHandler("IIMFRAMEWORK", catalog);
    }

    private void load(String catalog, String page) throws Exception {
        handler(catalog).processPage(ctx, page);
    }

    private <T> T row(Class<T> clazz, long recordId) throws Exception {
        return client.<T, Long>getCatalogDao(clazz).queryBuilder().where().eq("recordid", recordId).queryForFirst();
    }

    @Test
    public void balanceIsLinkedToItsItemAndInventory() throws Exception {
        load("ITEM", ITEMS);
        load("INVENTORY", INVENTORIES);
        load("BALANCE", BALANCES);

        Balance balance = row(Balance.class, 4001);
        assertEquals(row(Item.class, 1001).getId(), balance.item.getId());
        assertEquals(row(Inventory.class, 2001).getId(), balance.inventory.getId());
        assertEquals("Ball bearing, 2 in", balance.itemDescription);
        assertEquals("30", balance.ccf);
        assertEquals(40.0, balance.curBal, 0);
        assertFalse(balance.stagingBin);
        assertEquals(1713168000000L, balance.countDate.getTime());
    }

    @Test
    public void poLineGetsItsPendingQuantityAndThePoItsLineCounts() throws Exception {
        load("POTRANS", """
                <catalogpage profile="IIMFRAMEWORK" catalog="POTRANS" version="100" full="true" total="1" offset="0" count="1" lastrecordid="9301" more="false">
                  <object name="POTRANS" recordid="9301">
                    <attribute name="PONUM">4001</attribute>
                    <attribute name="POLINENUM">1</attribute>
                    <attribute name="POSITEID">BEDFORD</attribute>
                    <attribute name="RECEIPTQUANTITY">4.0</attribute>
                    <attribute name="STATUS">WINSP</attribute>
                  </object>
                </catalogpage>""");
        load("PO", """
                <catalogpage profile="IIMFRAMEWORK" catalog="PO" version="100" full="true" total="1" offset="0" count="1" lastrecordid="9101" more="false">
                  <object name="PO" recordid="9101">
                    <attribute name="PONUM">4001</attribute>
                    <attribute name="SITEID">BEDFORD</attribute>
                    <attribute name="STATUS">APPR</attribute>
                  </object>
                </catalogpage>""");
        load("POLINE", """
                <catalogpage profile="IIMFRAMEWORK" catalog="POLINE" version="100" full="true" total="2" offset="0" count="2" lastrecordid="9202" more="false">
                  <object name="POLINE" recordid="9201">
                    <attribute name="POREV.POID">9101</attribute>
                    <attribute name="PONUM">4001</attribute>
                    <attribute name="POLINENUM">1</attribute>
                    <attribute name="SITEID">BEDFORD</attribute>
                    <attribute name="ORDERQTY">10.0</attribute>
                    <attribute name="RECEIVEDQTY">6.0</attribute>
                  </object>
                  <object name="POLINE" recordid="9202">
                    <attribute name="POREV.POID">9101</attribute>
                    <attribute name="PONUM">4001</attribute>
                    <attribute name="POLINENUM">2</attribute>
                    <attribute name="SITEID">BEDFORD</attribute>
                    <attribute name="ORDERQTY">5.0</attribute>
                    <attribute name="RECEIVEDQTY">2.0</attribute>
                  </object>
                </catalogpage>""");

        assertEquals(4.0, row(POLine.class, 9201).pendingQty, 0);
        assertEquals(0.0, row(POLine.class, 9202).pendingQty, 0);
        PurchaseOrder po = row(PurchaseOrder.class, 9101);
        assertEquals(2, po.numLines);
        assertEquals(1, po.numCompleted);
    }

    @Test
    public void incrementalPageUpdatesAndDeletesByRecordId() throws Exception {
        load("BALANCE", BALANCES);
        Balance before = row(Balance.class, 4001);
        before.localCountDate = 5L;
        client.<Balance, Long>getCatalogDao(Balance.class).update(before);

        load("BALANCE", """
                <catalogpage profile="IIMFRAMEWORK" catalog="BALANCE" version="200" full="false" total="2" offset="0" count="2" lastrecordid="4002" more="false">
                  <object name="BALANCE" recordid="4001">
                    <attribute name="INVENTORY.INVENTORYID">2001</attribute>
                    <attribute name="ITEMNUM">BRG-100</attribute>
                    <attribute name="ITEMSETID">SET1</attribute>
                    <attribute name="LOCATION">CENTRAL</attribute>
                    <attribute name="SITEID">BEDFORD</attribute>
                    <attribute name="CURBAL">35.0</attribute>
                  </object>
                  <deleted name="BALANCE" recordid="4002"/>
                </catalogpage>""");

        CatalogInfo info = new CatalogInfo("IIMFRAMEWORK", "BALANCE", "Balances", null);
        info.performCount(client);
        assertEquals(1, info.count);
        Balance after = row(Balance.class, 4001);
        assertEquals(before.getId(), after.getId());
        assertEquals(35.0, after.curBal, 0);
        assertNull(after.binNum);
        assertEquals(Long.valueOf(5), after.localCountDate);
        assertFalse(ctx.full);
    }

    @Test
    public void fullRunDeletesTheServerRowsItDidNotDeliver() throws Exception {
        load("BALANCE", BALANCES);
        Balance local = new Balance();
        local.setRecordId(-5);
        client.<Balance, Long>getCatalogDao(Balance.class).create(local);

        CatalogDataHandler run = handler("BALANCE");
        run.processPage(ctx, BALANCES.replace("recordid=\"4002\"", "recordid=\"4003\""));
        run.deleteUndelivered(ctx);

        assertNull(row(Balance.class, 4002));
        assertEquals(3, client.getCatalogDao(Balance.class).countOf());
    }
}
