package com.vallezo.informer.inventorymanagement.ui;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.InformerApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.POLine;
import com.vallezo.informer.inventorymanagement.model.POTrans;
import com.vallezo.informer.inventorymanagement.model.PurchaseOrder;
import com.vallezo.informer.inventorymanagement.model.ShipmentLine;
import com.vallezo.informer.service.InformerClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.vallezo.informer.inventorymanagement.ui.JobScreens.idle;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.open;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.tapRow;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Receiving against a purchase order, sending stock on a shipment and receiving an
 * inbound shipment, from the start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveShipTest extends StubServerScreens {

    @Test
    public void receiveTwoLinesOfAnOpenPurchaseOrder() throws Exception {
        // PO 4001: 2 cases of 12 oil for bin B-01; 4 valves that need inspection, 1 of them already waiting
        ReceiveActivity receive = JobScreens.receiveLines(JobScreens.signIn(server), "4001", "Engine oil", "Gate valve");
        details(receive, 0);
        ((TextView) receive.findViewById(R.id.itemdetails_input_tolot)).setText("LOT-24C");
        shadowOf(receive).clickMenuItem(R.id.action_item_done);
        idle();
        shadowOf(receive).clickMenuItem(R.id.action_confirm);
        assertTrue(receive.isFinishing());

        waitFor(() -> server.find("POTRANS", "RECEIPTQUANTITY", 3.0) != null && server.find("BALANCE", "LOTNUM", "LOT-24C") != null);
        long potrans = (Long) server.find("POTRANS", "RECEIPTQUANTITY", 3.0).get("recordid");
        long oil = (Long) server.find("BALANCE", "LOTNUM", "LOT-24C").get("recordid");
        waitFor(() -> local(POTrans.class, "recordid", potrans) != null && local(Balance.class, "recordid", oil) != null);
        assertEquals(24.0, server.find("BALANCE", "recordid", oil).get("CURBAL"));
        assertEquals(2.0, server.find("POLINE", "recordid", 9203).get("RECEIVEDQTY"));
        Balance balance = local(Balance.class, "recordid", oil);
        assertEquals(24.0, balance.curBal, 0);
        assertEquals("LOT-24C", balance.lotNum);
        assertEquals(2.0, local(POLine.class, "recordid", 9203L).receivedQty, 0);
        assertEquals(4.0, local(POLine.class, "recordid", 9202L).pendingQty, 0);

        // the next refresh brings the server's lines back: the oil received, the valves all waiting
        refresh("POTRANS", "POLINE");
        PurchaseOrder po = local(PurchaseOrder.class, "recordid", 9101L);
        assertEquals(3, po.numLines);
        assertEquals(2, po.numCompleted);
    }

    @Test
    public void cancellingARefusedReceiptKeepsAnEarlierOneInTheSameNewBin() throws Exception {
        Activity dashboard = JobScreens.signIn(server);
        server.delete("POLINE", 9203);
        receiveOneCaseOfOil(dashboard);
        receiveOneCaseOfOil(dashboard);
        waitFor(() -> local(Balance.class, "lotnum", "LOT-24C") != null && local(Balance.class, "lotnum", "LOT-24C").curBal == 24.0);

        JobScreens.cancelFailedJob(dashboard, 1, 2);
        assertEquals(12.0, local(Balance.class, "lotnum", "LOT-24C").curBal, 0);
    }

    @Test
    public void cancellingARefusedReceiptIntoInspectionGivesBackTheAvailableBalance() throws Exception {
        Activity dashboard = JobScreens.signIn(server);
        server.delete("POLINE", 9202);
        ReceiveActivity receive = JobScreens.receiveLines(dashboard, "4001", "Gate valve");
        shadowOf(receive).clickMenuItem(R.id.action_confirm);
        waitFor(() -> local(Inventory.class, "recordid", 2005L).availableBalance == 11.0);

        JobScreens.cancelFailedJob(dashboard, 0, 1);
        assertEquals(8.0, local(Inventory.class, "recordid", 2005L).availableBalance, 0);
    }

    @Test
    public void theConditionPickerListsOnlyTheConditionsMatchingTheSearch() throws Exception {
        ReceiveActivity receive = JobScreens.receiveLines(JobScreens.signIn(server), "4001", "Gate valve");
        details(receive, 0);
        receive.findViewById(R.id.conditioncode_select_layout).performClick();
        idle();
        RecyclerView conditions = receive.findViewById(R.id.itemcondition_recycler_view);
        waitFor(() -> conditions.getAdapter().getItemCount() == 2);
        ((SearchView) shadowOf(receive).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("us", false);
        waitFor(() -> conditions.getAdapter().getItemCount() == 1);
        tapRow(receive, R.id.itemcondition_recycler_view, "USED");
        assertEquals("USED", ((TextView) receive.findViewById(R.id.itemdetails_input_conditioncode)).getText().toString());
    }

    private static void receiveOneCaseOfOil(Activity dashboard) throws InterruptedException {
        ReceiveActivity receive = JobScreens.receiveLines(dashboard, "4001", "Engine oil");
        details(receive, 0);
        ((TextView) receive.findViewById(R.id.itemdetails_edittext)).setText("1");
        ((TextView) receive.findViewById(R.id.itemdetails_input_tolot)).setText("LOT-24C");
        shadowOf(receive).clickMenuItem(R.id.action_item_done);
        idle();
        shadowOf(receive).clickMenuItem(R.id.action_confirm);
        assertTrue(receive.isFinishing());
    }

    @Test
    public void sendStockOnAShipmentToAnotherSite() throws Exception {
        ShipActivity ship = open(JobScreens.signIn(server), R.string.shipping, ShipActivity.class);
        ship.findViewById(R.id.shipment_default_destination).performClick();
        tapRow(ship, R.id.storeroom_recycler_view, "NASHSTORE");
        ship.findViewById(R.id.shipsend_fab).performClick();
        tapRow(ship, R.id.balance_recycler_view, "A-01");
        ((TextView) ship.findViewById(R.id.itemdetails_edittext)).setText("5");
        shadowOf(ship).clickMenuItem(R.id.action_item_done);
        idle();
        ((TextView) ship.findViewById(R.id.shipsend_carrier)).setText("UPS");
        shadowOf(ship).clickMenuItem(R.id.action_confirm);
        assertTrue(ship.isFinishing());

        waitFor(() -> local(Balance.class, "recordid", 4001L).curBal == 35.0);
        waitFor(() -> server.find("SHIPMENT", "FROMSITEID", "BEDFORD") != null);
        Map<String, Object> shipment = server.find("SHIPMENT", "FROMSITEID", "BEDFORD");
        assertEquals("NASHUA", shipment.get("SITEID"));
        assertEquals("UPS", shipment.get("CARRIER"));
        Map<String, Object> line = server.find("SHIPMENTLINE", "SHIPMENTID", shipment.get("recordid"));
        assertEquals("BRG-100", line.get("ITEMNUM"));
        assertEquals(5.0, line.get("SHIPPEDQTY"));
        assertEquals("NASHSTORE", line.get("TOSTORELOC"));
        assertEquals(35.0, server.find("BALANCE", "recordid", 4001).get("CURBAL"));
    }

    @Test
    public void receiveAnInboundShipmentsLinesIntoABin() throws Exception {
        // shipment 1001 from Nashua: 6 bearings, and 12 oil of which 4 have arrived
        ShipActivity ship = open(JobScreens.signIn(server), R.string.shipping, ShipActivity.class);
        ((ViewPager) ship.findViewById(R.id.ship_viewpager)).setCurrentItem(ShipFragment.RECEIVE);
        idle();
        ship.findViewById(R.id.shipment_card).performClick();
        tapRow(ship, R.id.shipment_recycler_view, "1001");
        ship.findViewById(R.id.shipreceive_fab).performClick();
        tapRow(ship, R.id.shipmentline_recycler_view, "Ball bearing");
        tapRow(ship, R.id.shipmentline_recycler_view, "Engine oil");
        shadowOf(ship).clickMenuItem(R.id.action_select);
        idle();
        details(ship, 0);
        ship.findViewById(R.id.bin_select_layout).performClick();
        tapRow(ship, R.id.bin_recycler_view, "A-02");
        shadowOf(ship).clickMenuItem(R.id.action_item_done);
        idle();
        details(ship, 1);
        ((TextView) ship.findViewById(R.id.itemdetails_input_tolot)).setText("LOT-2024B");
        shadowOf(ship).clickMenuItem(R.id.action_item_done);
        idle();
        shadowOf(ship).clickMenuItem(R.id.action_confirm);
        assertTrue(ship.isFinishing());

        waitFor(() -> server.find("BALANCE", "LOTNUM", "LOT-2024B") != null);
        long oil = (Long) server.find("BALANCE", "LOTNUM", "LOT-2024B").get("recordid");
        waitFor(() -> local(Balance.class, "recordid", oil) != null);
        assertEquals(8.0, local(Balance.class, "recordid", oil).curBal, 0);
        assertEquals(16.0, local(Balance.class, "recordid", 4002L).curBal, 0);
        assertEquals(6.0, local(ShipmentLine.class, "recordid", 9501L).receivedQty, 0);
        assertEquals(12.0, local(ShipmentLine.class, "recordid", 9502L).receivedQty, 0);
        assertEquals(8.0, server.find("BALANCE", "recordid", oil).get("CURBAL"));
        assertEquals(16.0, server.find("BALANCE", "recordid", 4002).get("CURBAL"));
    }

    /** Opens the quantity screen of the confirmed item in this row. */
    private static void details(Activity activity, int row) {
        List<View> rows = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), R.id.row_confirmed_item_info, rows);
        rows.get(row).performClick();
        idle();
    }

    private static void collect(View view, int id, List<View> out) {
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    private static void refresh(String... catalogs) throws Exception {
        InformerClientService client = (InformerClientService) ((InformerApplication) RuntimeEnvironment.getApplication()).getClient();
        for (String catalog : catalogs) {
            client.refreshCatalog("IIMFRAMEWORK", catalog, null);
        }
    }

    private static <T> T local(Class<T> type, String column, Object value) {
        try {
            return ((InformerApplication) RuntimeEnvironment.getApplication()).getClient()
                    .<T, Long>getCatalogDao(type).queryBuilder().where().eq(column, value).queryForFirst();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
