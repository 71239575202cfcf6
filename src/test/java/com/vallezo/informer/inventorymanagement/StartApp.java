package com.vallezo.informer.inventorymanagement;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.stubserver.InformerStubServer;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README, "Start"): {@code mvn -q test -Dtest=StartApp}. Starts the stand-in
 * Informer server, points the server setting at it, launches the manifest's launcher activity in
 * Robolectric, follows the activities it starts and prints the one in front: its class and its
 * visible texts (an empty field shows its hint in brackets).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        InformerStubServer server = new InformerStubServer(0);
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferenceGetter.getInformerPreferences(app).edit()
                    .putString(InformerClientService.PREF_SERVER_URL, server.getUrl()).apply();
            Activity front = null;
            for (Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                    intent != null; intent = shadowOf(app).getNextStartedActivity()) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity started = Robolectric.buildActivity(type, intent).setup().get();
                front = started.isFinishing() ? front : started;
            }
            StringBuilder screen = new StringBuilder("Screen: ").append(front.getClass().getName());
            texts(front.getWindow().getDecorView(), screen);
            System.out.println(screen);
        } finally {
            server.stop();
        }
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0) {
                out.append("\n  ").append(text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                out.append("\n  [").append(text.getHint()).append(']');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
