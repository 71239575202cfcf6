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
 * The checks of the item quantity screen (ItemDetailsQuantityFragment.complete), as its dialog
 * shows them; the stand-in server's organization forbids negative current balances.
 */
@RunWith(RobolectricTestRunner.class)
public class QuantityChecksTest extends StubServerScreens {

    @Test
    public void issueRefusesAnEmptyQuantityAndMoreThanTheBinHolds() throws Exception {
        IssueActivity issue = open(JobScreens.signIn(server), R.string.issue, IssueActivity.class);
        issue.findViewById(R.id.issue_fab).performClick();
        tapRow(issue, R.id.balance_recycler_view, "A-02");
        TextView quantity = issue.findViewById(R.id.itemdetails_edittext);

        quantity.requestFocus();
        shadowOf(issue).clickMenuItem(R.id.action_item_done);
        idle();
        assertArrayEquals(refusal(issue, R.string.issue, R.string.quantity_is_zero), dialog());

        quantity.setText("11");
        shadowOf(issue).clickMenuItem(R.id.action_item_done);
        idle();
        assertArrayEquals(refusal(issue, R.string.issue, R.string.negative_current_balance_message), dialog());
        assertEquals(0, issue.getConfirmedItemsContainer().count());
    }

    @Test
    public void returnRefusesMoreThanWasIssued() throws Exception {
        // work order 1002 was issued 4 BRG-100
        ReturnActivity giveBack = open(JobScreens.signIn(server), R.string.return_title, ReturnActivity.class);
        giveBack.findViewById(R.id.wo_card).performClick();
        tapRow(giveBack, R.id.wo_recycler_view, "1002");
        giveBack.findViewById(R.id.return_fab).performClick();
        tapRow(giveBack, R.id.actualmaterial_recycler_view, "Ball bearing");
        shadowOf(giveBack).clickMenuItem(R.id.action_select);
        idle();
        giveBack.findViewById(R.id.row_confirmed_item_info).performClick();
        idle();

        ((TextView) giveBack.findViewById(R.id.itemdetails_edittext)).setText("5");
        shadowOf(giveBack).clickMenuItem(R.id.action_item_done);
        idle();
        assertArrayEquals(refusal(giveBack, R.string.return_action, R.string.return_greater_than_issue), dialog());
    }

    private static String[] refusal(Activity activity, int job, int reason) {
        return new String[] {
                activity.getString(R.string.couldnt_add_item) + " to " + activity.getString(job),
                activity.getString(R.string.unable_to_add_item) + "\n* " + activity.getString(reason) };
    }
}
