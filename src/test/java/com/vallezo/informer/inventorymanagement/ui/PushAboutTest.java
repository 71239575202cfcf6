package com.vallezo.informer.inventorymanagement.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.vallezo.informer.InformerApplication;
import com.vallezo.informer.inventorymanagement.IIMInstanceIdService;
import com.vallezo.informer.inventorymanagement.IIMMessagingService;
import com.vallezo.informer.inventorymanagement.IIMService;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.tools.ui.BaseQueueActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import static com.vallezo.informer.inventorymanagement.ui.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push token and messages, and About, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAboutTest extends StubServerScreens {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void catalogRefreshPushBringsTheServersNewBalancePastARefreshThatFails() throws Exception {
        Activity dashboard = JobScreens.signIn(server);
        server.update("BALANCE", 4001L, "CURBAL", 55.0);
        InformerClientService client = (InformerClientService) ((InformerApplication) app).getClient();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IIMService.class), client.onBind(null));
        IIMMessagingService messaging = Robolectric.setupService(IIMMessagingService.class);
        // A catalog the app doesn't register fails on every try: it must not hold up the next job.
        messaging.deliver(new RemoteMessage("1", refresh("WAREHOUSE"))).join();
        messaging.deliver(new RemoteMessage("2", refresh("BALANCE"))).join();
        waitFor(() -> curBal(client) == 55.0);

        shadowOf(dashboard).clickMenuItem(R.id.menu_queue);
        Activity queue = Robolectric.buildActivity(BaseQueueActivity.class, JobScreens.next(BaseQueueActivity.class)).setup().get();
        ListView list = queue.findViewById(R.id.queue_list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(queue.getString(R.string.queue_state_error) + " - IIMFRAMEWORK WAREHOUSE",
                ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    private static Map<String, String> refresh(String catalog) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "c");
        data.put("notification", "IIMFRAMEWORK");
        data.put("catalog", catalog);
        return data;
    }

    @Test
    public void tokenRefreshRegistersTheTokenWithTheServer() throws Exception {
        JobScreens.signIn(server);
        InformerClientService client = (InformerClientService) ((InformerApplication) app).getClient();
        FirebaseInstanceId.getInstance().setToken("token-1");
        Robolectric.setupService(IIMInstanceIdService.class).onTokenRefresh();
        client.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        waitFor(() -> "token-1".equals(server.pushToken(client.getConfiguration().getSerialNumber())));
    }

    @Test
    public void aboutShowsTheCatalogsWithTheirDownloadedRecordCounts() throws Exception {
        Activity dashboard = JobScreens.signIn(server);
        ((NavigationView) dashboard.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (!AboutActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().visible().get();
        String balances = NumberFormat.getNumberInstance().format(server.records("BALANCE").size());
        String items = NumberFormat.getNumberInstance().format(server.records("ITEM").size());
        waitFor(() -> balances.equals(count(about, "BALANCE")) && items.equals(count(about, "ITEM")));
    }

    /**
     * The count the catalogs tab shows for the catalog, or null while it shows no row for it.
     */
    private static String count(Activity about, String catalog) {
        ViewGroup list = about.findViewById(R.id.catalog_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (catalog.equals(((TextView) row.findViewById(R.id.catalog)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.count)).getText().toString();
            }
        }
        return null;
    }

    private static double curBal(InformerClientService client) {
        try {
            return client.getCatalogDao(Balance.class).queryForEq("recordid", 4001L).get(0).curBal;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
