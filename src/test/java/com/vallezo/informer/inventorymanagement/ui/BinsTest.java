package com.vallezo.informer.inventorymanagement.ui;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.vallezo.informer.inventorymanagement.ui.JobScreens.tapRow;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bin search and bin details, from the start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BinsTest extends StubServerScreens {

    @Test
    public void aSearchedBinShowsTheServersBalancesAndOpensItemDetails() throws Exception {
        ((NavigationView) JobScreens.signIn(server).findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.nav_bins, 0);
        SelectBinActivity bins = start(SelectBinActivity.class);
        ((SearchView) shadowOf(bins).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery("C-0", false);
        waitFor(() -> rows(bins, R.id.bin_recycler_view).size() == 1);
        tapRow(bins, R.id.bin_recycler_view, "C-01");

        BinDetailsActivity details = start(BinDetailsActivity.class);
        assertEquals(details.getString(R.string.bin_label, "C-01"), ((TextView) details.findViewById(R.id.bindetails_title)).getText());
        waitFor(() -> rows(details, R.id.bindetails_items).size() == 2);
        for (Map<String, Object> balance : server.records("BALANCE")) {
            if ("C-01".equals(balance.get("BINNUM"))) {
                String quantity = String.format("%.2f", balance.get("CURBAL"));
                assertTrue(rows(details, R.id.bindetails_items).stream()
                        .anyMatch(row -> row.contains(quantity) && row.contains((String) balance.get("CONDITIONCODE"))));
            }
        }
        tapRow(details, R.id.bindetails_items, "USED");
        assertEquals("Gate valve 50 mm", ((TextView) details.findViewById(R.id.itemdetails_description)).getText());
    }

    private static <A extends Activity> A start(Class<A> type) {
        return Robolectric.buildActivity(type, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    /** The texts each row of the list shows, run together. */
    private static List<String> rows(Activity activity, int listId) {
        ViewGroup list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
