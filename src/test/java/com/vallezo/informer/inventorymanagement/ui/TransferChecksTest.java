package com.vallezo.informer.inventorymanagement.ui;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.vallezo.informer.inventorymanagement.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.vallezo.informer.inventorymanagement.ui.JobScreens.dialog;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.idle;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.open;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.tapRow;
import static com.vallezo.informer.inventorymanagement.ui.TransferTest.add;
import static com.vallezo.informer.inventorymanagement.ui.TransferTest.button;
import static com.vallezo.informer.inventorymanagement.ui.TransferTest.local;
import static com.vallezo.informer.inventorymanagement.ui.TransferTest.menu;
import static com.vallezo.informer.inventorymanagement.ui.TransferTest.newBin;
import static com.vallezo.informer.inventorymanagement.ui.TransferTest.waitForReceipt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The transfer's checks: more than the bin holds is refused (negative balances are disallowed);
 * a lot item asks for no destination lot and takes its own lot along.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferChecksTest extends StubServerScreens {

    @Test
    public void moreThanTheBinHoldsIsRefusedAndALotItemTakesItsLotAlong() throws Exception {
        TransferActivity transfer = open(JobScreens.signIn(server), R.string.transfer, TransferActivity.class);
        add(transfer, "A-02", "11", "NORTH");
        tapRow(transfer, R.id.bin_recycler_view, "N-01");
        menu(transfer, R.id.action_item_done);
        assertTrue(dialog()[1].contains(transfer.getString(R.string.negative_current_balance_message)));
        button(AlertDialog.BUTTON_POSITIVE);
        transfer.onBackPressed();
        transfer.onBackPressed();
        idle();

        add(transfer, "B-01", "4", "CENTRAL");
        assertEquals(View.GONE, transfer.findViewById(R.id.itemdetails_tolot_widget).getVisibility());
        newBin(transfer, "B-02");
        menu(transfer, R.id.action_item_done);
        assertEquals(1, transfer.container.count());
        menu(transfer, R.id.action_confirm);

        waitForReceipt("CENTRAL", "B-02");
        assertEquals("LOT-2024A", local("CENTRAL", "B-02").lotNum);
        assertEquals("LOT-2024A", server.find("BALANCE", "BINNUM", "B-02").get("LOTNUM"));
        assertEquals(20.0, server.find("BALANCE", "BINNUM", "B-01").get("CURBAL"));
    }
}
