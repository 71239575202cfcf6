package com.vallezo.informer.inventorymanagement.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.vallezo.informer.InformerApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.SQLException;
import java.util.Map;

import static com.vallezo.informer.inventorymanagement.ui.JobScreens.idle;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.open;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.tapRow;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Transfer to another storeroom, from the start against the stand-in server, with the
 * transfer parked on Back and resumed from the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends StubServerScreens {

    @Test
    public void twoItemsGoToAnotherStoreroomAcrossAParkedTransfer() throws Exception {
        Activity dashboard = JobScreens.signIn(server);
        TransferActivity transfer = open(dashboard, R.string.transfer, TransferActivity.class);
        add(transfer, "A-01", "5", "NORTH");
        tapRow(transfer, R.id.bin_recycler_view, "N-01");
        menu(transfer, R.id.action_item_done);
        transfer.onBackPressed();
        button(AlertDialog.BUTTON_POSITIVE);
        shadowOf(dashboard).receiveResult(new Intent(dashboard, TransferActivity.class),
                shadowOf(transfer).getResultCode(), shadowOf(transfer).getResultIntent());

        TransferActivity resumed = open(dashboard, R.string.transfer, TransferActivity.class);
        resumed.findViewById(R.id.transfer_fab).performClick();
        tapRow(resumed, R.id.balance_recycler_view, "P-01");
        resumed.findViewById(R.id.itemdetails_asset_widget).performClick();
        tapRow(resumed, R.id.asset_recycler_view, "PMP-0001");
        menu(resumed, R.id.action_select);
        toStoreroom(resumed, "NORTH");
        newBin(resumed, "N-05");
        menu(resumed, R.id.action_item_done);
        menu(resumed, R.id.action_confirm);

        waitForReceipt("NORTH", "N-05");
        String[][] balances = {{"CENTRAL", "A-01", "35"}, {"CENTRAL", "P-01", "1"}, {"NORTH", "N-01", "15"}, {"NORTH", "N-05", "1"}};
        for (String[] b : balances) {
            Map<String, Object> onServer = onServer(b[0], b[1]);
            assertEquals(Double.valueOf(b[2]), onServer.get("CURBAL"));
            assertEquals(Double.valueOf(b[2]), local(b[0], b[1]).curBal);
            assertEquals(onServer.get("recordid"), local(b[0], b[1]).getRecordId());
        }
    }

    /** Picks the balance in the bin, types the quantity and picks the storeroom, whose bins open next. */
    static void add(TransferActivity transfer, String bin, String qty, String storeroom) throws InterruptedException {
        transfer.findViewById(R.id.transfer_fab).performClick();
        tapRow(transfer, R.id.balance_recycler_view, bin);
        ((TextView) transfer.findViewById(R.id.itemdetails_edittext)).setText(qty);
        toStoreroom(transfer, storeroom);
    }

    static void toStoreroom(TransferActivity transfer, String storeroom) throws InterruptedException {
        transfer.findViewById(R.id.storeroom_select_layout).performClick();
        tapRow(transfer, R.id.storeroom_recycler_view, storeroom);
        waitFor(() -> transfer.findViewById(R.id.bin_recycler_view) != null);
    }

    static void newBin(TransferActivity transfer, String bin) {
        menu(transfer, R.id.action_create);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edittext)).setText(bin);
        button(AlertDialog.BUTTON_POSITIVE);
    }

    static void menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    Map<String, Object> onServer(String storeroom, String bin) {
        return server.records("BALANCE").stream()
                .filter(b -> storeroom.equals(b.get("LOCATION")) && bin.equals(b.get("BINNUM"))).findFirst().get();
    }

    static Balance local(String storeroom, String bin) {
        try {
            return ((InformerApplication) RuntimeEnvironment.getApplication()).getClient()
                    .<Balance, Long>getCatalogDao(Balance.class).queryBuilder()
                    .where().eq("location", storeroom).and().eq("binnum", bin).queryForFirst();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the queue has sent the transfer and the server's record id came back for the balance. */
    static void waitForReceipt(String storeroom, String bin) throws InterruptedException {
        waitFor(() -> local(storeroom, bin) != null && local(storeroom, bin).getRecordId() > 0);
    }
}
