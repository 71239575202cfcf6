package com.vallezo.informer.inventorymanagement.ui;

import android.app.Activity;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.vallezo.informer.inventorymanagement.ui.JobScreens.dialog;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.idle;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.open;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quantity checks of receiving and shipping, as the item quantity screen's dialog shows them;
 * the stand-in server's organization forbids negative current balances.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveShipChecksTest extends StubServerScreens {

    @Test
    public void receivingMoreThanIsStillToReceiveIsRefused() throws Exception {
        // PO 4001 orders 4 valves and 1 already waits in inspection: 3 are still to receive
        ReceiveActivity receive = JobScreens.receiveLines(JobScreens.signIn(server), "4001", "Gate valve");
        receive.findViewById(R.id.row_confirmed_item_info).performClick();
        idle();

        ((TextView) receive.findViewById(R.id.itemdetails_edittext)).setText("4");
        shadowOf(receive).clickMenuItem(R.id.action_item_done);
        idle();
        assertArrayEquals(refusal(receive, R.string.receive, R.string.receive_greater_than_ordered), dialog());
    }

    @Test
    public void sendingMoreThanTheBalanceIsRefused() throws Exception {
        ShipActivity ship = open(JobScreens.signIn(server), R.string.shipping, ShipActivity.class);
        ship.findViewById(R.id.shipment_default_destination).performClick();
        tapRow(ship, R.id.storeroom_recycler_view, "NASHSTORE");
        ship.findViewById(R.id.shipsend_fab).performClick();
        tapRow(ship, R.id.balance_recycler_view, "A-02");

        ((TextView) ship.findViewById(R.id.itemdetails_edittext)).setText("11");
        shadowOf(ship).clickMenuItem(R.id.action_item_done);
        idle();
        assertArrayEquals(refusal(ship, R.string.shipment, R.string.negative_current_balance_message), dialog());
        assertEquals(0, ship.getConfirmedItemsContainer().count());
    }

    private static String[] refusal(Activity activity, int job, int reason) {
        return new String[] {
                activity.getString(R.string.couldnt_add_item) + " to " + activity.getString(job),
                activity.getString(R.string.unable_to_add_item) + "\n* " + activity.getString(reason) };
    }
}
