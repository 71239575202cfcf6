package com.vallezo.informer.inventorymanagement.ui;

import android.app.Activity;
import android.widget.TextView;

import com.vallezo.informer.InformerApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;

import static com.vallezo.informer.inventorymanagement.ui.JobScreens.idle;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.open;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.tapRow;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue to a work order and return from it, from the start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueReturnTest extends StubServerScreens {

    @Test
    public void issueAPlannedAndARotatingItemThenReturnPartOfOne() throws Exception {
        Activity dashboard = JobScreens.signIn(server);

        // work order 1001 plans 5 BRG-100 (hard reservation 5001) from CENTRAL; the pump is rotating
        IssueActivity issue = open(dashboard, R.string.issue, IssueActivity.class);
        issue.findViewById(R.id.wo_card).performClick();
        tapRow(issue, R.id.wo_recycler_view, "1001");
        issue.findViewById(R.id.person_card).performClick();
        tapRow(issue, R.id.person_recycler_view, "WILSON");
        issue.findViewById(R.id.issue_fab).performClick();
        tapRow(issue, R.id.balance_recycler_view, "A-01");
        // the bearing is taken from A-02 (balance 10) instead: the detail screen follows the pick
        issue.findViewById(R.id.bin_select_layout).performClick();
        idle();
        tapRow(issue, R.id.bin_recycler_view, "A-02");
        assertEquals("A-02", ((TextView) issue.findViewById(R.id.itemdetails_binnum)).getText().toString());
        assertEquals(issue.getString(R.string.double_value, 10.0), ((TextView) issue.findViewById(R.id.itemdetails_binqty)).getText().toString());
        ((TextView) issue.findViewById(R.id.itemdetails_edittext)).setText("3");
        shadowOf(issue).clickMenuItem(R.id.action_item_done);
        idle();
        issue.findViewById(R.id.issue_fab).performClick();
        tapRow(issue, R.id.balance_recycler_view, "Centrifugal pump");
        issue.findViewById(R.id.itemdetails_asset_widget).performClick();
        tapRow(issue, R.id.asset_recycler_view, "PMP-0001");
        shadowOf(issue).clickMenuItem(R.id.action_select);
        idle();
        shadowOf(issue).clickMenuItem(R.id.action_item_done);
        idle();
        shadowOf(issue).clickMenuItem(R.id.action_confirm);
        assertTrue(issue.isFinishing());

        waitFor(() -> localBalance(4002) == 7.0 && localBalance(4004) == 1.0);
        waitFor(() -> server.find("ACTUALMATERIAL", "ROTASSETNUM", "PMP-0001") != null);
        assertEquals(7.0, server.find("BALANCE", "recordid", 4002).get("CURBAL"));
        assertEquals(1.0, server.find("BALANCE", "recordid", 4004).get("CURBAL"));
        assertEquals("1001", server.find("ACTUALMATERIAL", "ROTASSETNUM", "PMP-0001").get("WONUM"));
        assertEquals(2.0, server.find("INVRESERVE", "recordid", 5001).get("RESERVEDQTY"));

        // 2 of the 3 bearings come back to bin A-02
        ReturnActivity giveBack = open(dashboard, R.string.return_title, ReturnActivity.class);
        giveBack.findViewById(R.id.wo_card).performClick();
        tapRow(giveBack, R.id.wo_recycler_view, "1001");
        giveBack.findViewById(R.id.return_fab).performClick();
        tapRow(giveBack, R.id.actualmaterial_recycler_view, "Ball bearing");
        shadowOf(giveBack).clickMenuItem(R.id.action_select);
        idle();
        giveBack.findViewById(R.id.row_confirmed_item_info).performClick();
        idle();
        ((TextView) giveBack.findViewById(R.id.itemdetails_edittext)).setText("2");
        shadowOf(giveBack).clickMenuItem(R.id.action_item_done);
        idle();
        shadowOf(giveBack).clickMenuItem(R.id.action_confirm);
        assertTrue(giveBack.isFinishing());

        waitFor(() -> localBalance(4002) == 9.0);
        waitFor(() -> Double.valueOf(9.0).equals(server.find("BALANCE", "recordid", 4002).get("CURBAL")));
    }

    private static double localBalance(long recordId) {
        try {
            return ((InformerApplication) RuntimeEnvironment.getApplication()).getClient()
                    .<Balance, Long>getCatalogDao(Balance.class)
                    .queryBuilder().where().eq("recordid", recordId).queryForFirst().curBal;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
