package com.vallezo.informer.inventorymanagement.ui;

import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.vallezo.informer.stubserver.InformerStubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.FutureTask;

/**
 * Base of the tests from the app's start: a new stand-in server for each test, stopped once the
 * app's last background tasks have ended against it, not in the next test.
 */
public abstract class StubServerScreens {

    protected InformerStubServer server;

    @Before
    public void startServer() throws Exception {
        server = new InformerStubServer(0);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get();
        JobScreens.idle();
        server.stop();
        // The broadcast manager outlives the test: dropping it keeps this test's loaders from
        // reloading on the next test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
