package com.vallezo.informer.inventorymanagement.ui;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.InformerApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import static com.vallezo.informer.inventorymanagement.ui.JobScreens.idle;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.open;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.tapRow;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cycle count and reconcile, from the start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CountReconcileTest extends StubServerScreens {

    @Test
    public void countTwoBalancesThenReconcileThem() throws Exception {
        Activity dashboard = JobScreens.signIn(server);
        Date start = new Date();

        // filter "Class A" lists the two BRG-100 bins of CENTRAL: A-01 (balance 40) and A-02 (10)
        SelectCountFilterActivity filters = open(dashboard, R.string.count, SelectCountFilterActivity.class);
        CountActivity count = countList(filters);
        countRow(count, "A-01", "38");
        countRow(count, "A-02", "11");

        waitFor(() -> Double.valueOf(38.0).equals(server.find("BALANCE", "recordid", 4001).get("PHYSCNT"))
                && Double.valueOf(11.0).equals(server.find("BALANCE", "recordid", 4002).get("PHYSCNT")));
        for (long id : new long[] {4001, 4002}) {
            assertNotEquals("2024-04-15T08:00:00.000Z", server.find("BALANCE", "recordid", id).get("PHYSCNTDATE"));
            assertTrue(!local(id).countDate.before(start));
        }
        assertEquals(38.0, local(4001).count, 0);
        assertEquals(11.0, local(4002).count, 0);

        // WILSON has the IIMFRAMEWORK/RECONCILE option
        waitFor(() -> ((Toolbar) filters.findViewById(R.id.toolbar)).getMenu().findItem(R.id.reconcile).isVisible());
        shadowOf(filters).clickMenuItem(R.id.reconcile);
        ReconcileActivity reconcile = Robolectric.buildActivity(ReconcileActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        tapRow(reconcile, R.id.reconcile_recycler_view, "A-01");
        tapRow(reconcile, R.id.reconcile_recycler_view, "A-02");
        shadowOf(reconcile).clickMenuItem(R.id.reconcile);
        assertTrue(reconcile.isFinishing());

        waitFor(() -> Boolean.TRUE.equals(server.find("BALANCE", "recordid", 4002).get("RECONCILED")));
        Map<String, Object> a01 = server.find("BALANCE", "recordid", 4001);
        assertEquals(38.0, a01.get("CURBAL"));
        assertEquals(true, a01.get("RECONCILED"));
        assertEquals(11.0, server.find("BALANCE", "recordid", 4002).get("CURBAL"));
        assertEquals(38.0, local(4001).curBal, 0);
        assertEquals(11.0, local(4002).curBal, 0);
        assertTrue(local(4002).reconciled);
    }

    @Test
    public void aReconcileTheServerRefusesIsUndoneWhenItsJobIsCancelled() throws Exception {
        Activity dashboard = JobScreens.signIn(server);
        double available = inventory(2001).availableBalance;
        server.delete("BALANCE", 4002);

        // A-02 shows 10 with a count of 12 from the last download
        SelectCountFilterActivity filters = open(dashboard, R.string.count, SelectCountFilterActivity.class);
        waitFor(() -> ((Toolbar) filters.findViewById(R.id.toolbar)).getMenu().findItem(R.id.reconcile).isVisible());
        shadowOf(filters).clickMenuItem(R.id.reconcile);
        ReconcileActivity reconcile = Robolectric.buildActivity(ReconcileActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        tapRow(reconcile, R.id.reconcile_recycler_view, "A-02");
        shadowOf(reconcile).clickMenuItem(R.id.reconcile);
        waitFor(() -> local(4002).curBal == 12.0);
        assertEquals(available + 2, inventory(2001).availableBalance, 0);

        JobScreens.cancelFailedJob(dashboard, 0, 1);
        assertEquals(10.0, local(4002).curBal, 0);
        assertEquals(available, inventory(2001).availableBalance, 0);
    }

    @Test
    public void anEmptyCountIsRefused() throws Exception {
        Activity dashboard = JobScreens.signIn(server);
        CountActivity count = countList(open(dashboard, R.string.count, SelectCountFilterActivity.class));
        countRow(count, "A-01", "");

        assertEquals(count.getString(R.string.count_required), ShadowToast.getTextOfLatestToast());
        assertNotNull(count.getSupportFragmentManager().findFragmentByTag(ItemDetailsCountFragment.class.toString()));
        assertEquals(40.0, local(4001).count, 0);
    }

    /**
     * Picks the count filter "Class A" and shows the count list it starts.
     */
    private static CountActivity countList(SelectCountFilterActivity filters) throws InterruptedException {
        tapRow(filters, R.id.filters_recycler_view, "Class A");
        return Robolectric.buildActivity(CountActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
    }

    /**
     * Opens the count screen of the list row that shows the text, types the count and presses done.
     */
    private static void countRow(CountActivity count, String text, String typed) throws InterruptedException {
        View[] info = new View[1];
        waitFor(() -> {
            ViewGroup list = count.findViewById(R.id.count_recycler_view);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView bin = list.getChildAt(i).findViewById(R.id.row_item_count_bin);
                if (bin.getText().toString().contains(text)) {
                    info[0] = list.getChildAt(i).findViewById(R.id.row_item_count_info);
                }
            }
            return info[0] != null;
        });
        info[0].performClick();
        idle();
        ((TextView) count.findViewById(R.id.itemdetails_count)).setText(typed);
        shadowOf(count).clickMenuItem(R.id.action_item_done);
        idle();
    }

    private static Inventory inventory(long recordId) throws SQLException {
        return ((InformerApplication) RuntimeEnvironment.getApplication()).getClient()
                .<Inventory, Long>getCatalogDao(Inventory.class).queryForEq("recordid", recordId).get(0);
    }

    private static Balance local(long recordId) {
        try {
            return ((InformerApplication) RuntimeEnvironment.getApplication()).getClient()
                    .<Balance, Long>getCatalogDao(Balance.class)
                    .queryBuilder().where().eq("recordid", recordId).queryForFirst();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
