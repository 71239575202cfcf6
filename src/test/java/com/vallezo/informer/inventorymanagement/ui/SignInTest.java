package com.vallezo.informer.inventorymanagement.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.vallezo.informer.Util;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.tools.ui.InitialLoadActivity;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StubServerScreens {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startSignsInLoadsTheCatalogsAndOpensTheDashboard() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Robolectric.buildActivity(InitialLoadActivity.class, next(InitialLoadActivity.class)).setup().get().isFinishing());
        ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class, next(SignInActivity.class)).setup();

        shadowOf(signIn.get()).clickMenuItem(R.id.action_settings);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, next(SettingsActivity.class)).setup().get();
        ((TextView) settings.findViewById(R.id.settings_server_url)).setText(server.getUrl());
        shadowOf(settings).clickMenuItem(R.id.action_save);
        signIn.pause().resume();
        assertEquals(app.getString(R.string.signin_server, server.getUrl()), text(signIn.get(), R.id.signin_server));

        TextView message = signIn.get().findViewById(R.id.signin_message);
        signIn(signIn.get(), "wrong");
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("Invalid user name or password", message.getText().toString());
        signIn(signIn.get(), "wilson");
        waitFor(signIn.get()::isFinishing);

        next(MainActivity.class);
        main.pause().resume();
        Intent loadIntent = next(InitialLoadActivity.class);
        ActivityController<InitialLoadActivity> load = Robolectric.buildActivity(InitialLoadActivity.class, loadIntent).create();
        List<String> titles = new ArrayList<>();
        ((TextView) load.get().findViewById(R.id.initialload_title)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                titles.add(s.toString());
            }
        });
        load.start().postCreate(null).resume().visible();
        waitFor(load.get()::isFinishing);
        assertTrue(titles.contains("Loading " + app.getString(R.string.inventory_balances_title)));
        assertEquals(Activity.RESULT_OK, shadowOf(load.get()).getResultCode());

        main.pause();
        shadowOf(main.get()).receiveResult(loadIntent, Activity.RESULT_OK, null);
        main.resume();
        next(DashboardActivity.class);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signingInAgainSyncsWhatChangedOnTheServer() throws Exception {
        Activity dashboard = JobScreens.signIn(server);
        SharedPreferences informer = SharedPreferenceGetter.getInformerPreferences(app);
        String firstLoad = informer.getString("ISINF_LAST_NOTIFY_SYNC", null);
        dashboard.onBackPressed();
        JobScreens.idle();
        dashboard.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(dashboard::isFinishing);
        server.update("BALANCE", 4001L, "CURBAL", 55.0);
        server.update("ITEM", 1001L, "DESCRIPTION", "Sealed ball bearing, 2 in");

        Activity signIn = Robolectric.buildActivity(SignInActivity.class, JobScreens.next(SignInActivity.class)).setup().get();
        signIn(signIn, "wilson");
        waitFor(signIn::isFinishing);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, JobScreens.next(MainActivity.class)).setup();
        Intent load = JobScreens.next(InitialLoadActivity.class);
        assertTrue(Robolectric.buildActivity(InitialLoadActivity.class, load).setup().get().isFinishing());
        shadowOf(main.get()).receiveResult(load, Activity.RESULT_OK, null);
        Activity again = Robolectric.buildActivity(DashboardActivity.class, JobScreens.next(DashboardActivity.class)).setup().visible().get();
        waitFor(() -> !firstLoad.equals(informer.getString("ISINF_LAST_NOTIFY_SYNC", null)));
        String lastUpdate = app.getString(R.string.lastUpdate, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
                .format(Util.parseISO8601DateString(informer.getString("ISINF_LAST_NOTIFY_SYNC", null))));
        waitFor(() -> lastUpdate.equals(text(again, R.id.drawer_last_connect)));

        ((NavigationView) again.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.nav_items, 0);
        Activity items = Robolectric.buildActivity(SelectBalanceActivity.class, JobScreens.next(SelectBalanceActivity.class)).setup().visible().get();
        ((SearchView) shadowOf(items).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery("sealed", false);
        JobScreens.tapRow(items, R.id.balance_recycler_view, "A-01");
        Activity details = Robolectric.buildActivity(ItemDetailsActivity.class, JobScreens.next(ItemDetailsActivity.class)).setup().visible().get();
        waitFor(() -> "65.00".equals(text(details, R.id.itemdetails_totalstock)));
    }

    @Test
    public void signedOutUserOpeningACheckedActivityLandsOnSignIn() {
        assertTrue(Robolectric.buildActivity(AboutActivity.class).setup().get().isFinishing());
        next(SignInActivity.class);
    }

    private Intent next(Class<?> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void signIn(Activity activity, String password) {
        ((TextView) activity.findViewById(R.id.signin_user)).setText("WILSON");
        ((TextView) activity.findViewById(R.id.signin_password)).setText(password);
        activity.findViewById(R.id.signin_button).performClick();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
