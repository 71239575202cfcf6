package com.vallezo.informer.inventorymanagement;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.vallezo.informer.inventorymanagement.ui.MainActivity;
import com.vallezo.informer.inventorymanagement.ui.SignInActivity;
import com.vallezo.informer.inventorymanagement.utility.ApplicationConfiguration;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.stubserver.InformerStubServer;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IdleLogoutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logsOutOnlyPastTheTimeoutInWholeMinutes() throws Exception {
        InformerStubServer server = new InformerStubServer(0);
        server.start();
        try {
            SharedPreferenceGetter.getInformerPreferences(app).edit()
                    .putString(InformerClientService.PREF_SERVER_URL, server.getUrl()).apply();
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            ((IIMApplication) app).getClient().login("SMITH", "smith");
            ((IIMApplication) app).setApplicationConfig(new Gson().fromJson("{\"timeout-minutes\": 15}", ApplicationConfiguration.class));
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
            idleFor(15 * 60000 + 59000);
            main.resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(startedSignIn());
            main.pause();
            idleFor(16 * 60000);
            main.resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(startedSignIn());
        } finally {
            server.stop();
        }
    }

    private void idleFor(long millis) {
        SharedPreferenceGetter.getUserPreferences(app).edit()
                .putLong("LastUsedDateTime", System.currentTimeMillis() - millis).commit();
    }

    private Intent startedSignIn() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (SignInActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
