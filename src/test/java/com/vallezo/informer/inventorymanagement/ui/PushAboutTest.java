package com.vallezo.informer.inventorymanagement.ui;

import android.app.Application;
import android.content.ComponentName;

import com.google.firebase.messaging.RemoteMessage;
import com.vallezo.informer.InformerApplication;
import com.vallezo.informer.inventorymanagement.IIMMessagingService;
import com.vallezo.informer.inventorymanagement.IIMService;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.stubserver.InformerStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import static com.vallezo.informer.inventorymanagement.ui.JobScreens.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * J23 push messages and J21 About, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAboutTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private InformerStubServer server;

    @Before
    public void startServer() throws Exception {
        server = new InformerStubServer(0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void catalogRefreshPushBringsTheServersNewBalance() throws Exception {
        JobScreens.signIn(server);
        server.update("BALANCE", 4001L, "CURBAL", 55.0);
        InformerClientService client = (InformerClientService) ((InformerApplication) app).getClient();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IIMService.class), client.onBind(null));
        Map<String, String> data = new HashMap<>();
        data.put("type", "c");
        data.put("notification", "IIMFRAMEWORK");
        data.put("catalog", "BALANCE");
        Robolectric.setupService(IIMMessagingService.class).deliver(new RemoteMessage("1", data));
        waitFor(() -> curBal(client) == 55.0);
    }

    private static double curBal(InformerClientService client) {
        try {
            return client.getCatalogDao(Balance.class).queryForEq("recordid", 4001L).get(0).curBal;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
