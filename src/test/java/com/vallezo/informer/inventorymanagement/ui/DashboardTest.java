package com.vallezo.informer.inventorymanagement.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.commands.AddCountCommand;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.MaxVars;
import com.vallezo.informer.model.QueuedJob;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.tools.ui.BaseQueueActivity;
import com.vallezo.informer.tools.ui.InitialLoadActivity;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends StubServerScreens {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointTheAppAtTheServer() throws Exception {
        SharedPreferenceGetter.getInformerPreferences(app).edit()
                .putString(InformerClientService.PREF_SERVER_URL, server.getUrl()).apply();
    }

    @Test
    public void signInPickStoreroomSeeDashboardCancelRefusedJobAndLogOut() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(InitialLoadActivity.class, next(InitialLoadActivity.class)).setup();
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, next(SignInActivity.class)).setup().get();
        ((TextView) signIn.findViewById(R.id.signin_user)).setText("SMITH");
        ((TextView) signIn.findViewById(R.id.signin_password)).setText("smith");
        signIn.findViewById(R.id.signin_button).performClick();
        waitFor(signIn::isFinishing);
        next(MainActivity.class);
        main.pause().resume();
        Intent loadIntent = next(InitialLoadActivity.class);
        Activity load = Robolectric.buildActivity(InitialLoadActivity.class, loadIntent).setup().get();
        waitFor(load::isFinishing);
        shadowOf(main.get()).receiveResult(loadIntent, Activity.RESULT_OK, null);

        // No storeroom chosen yet: the dashboard opens the storeroom choice, which offers SMITH's
        // only authorised storeroom (CLERK: CENTRAL at BEDFORD), not NORTH nor NASHUA's.
        Robolectric.buildActivity(DashboardActivity.class, next(DashboardActivity.class)).setup();
        Activity select = Robolectric.buildActivity(SelectStoreroomActivity.class, next(SelectStoreroomActivity.class)).setup().get();
        RecyclerView storerooms = select.findViewById(R.id.storeroom_recycler_view);
        waitFor(() -> storerooms.getChildCount() > 0);
        assertEquals(Arrays.asList("BEDFORD", "CENTRAL"), texts(storerooms, R.id.row_storeroom_site, R.id.row_storeroom_name));
        // A search that matches nothing says so.
        SearchView search = (SearchView) shadowOf(select).getOptionsMenu().findItem(R.id.search).getActionView();
        search.setQuery("NOWHERE", false);
        TextView empty = select.findViewById(R.id.storeroom_empty_state);
        waitFor(empty::isShown);
        assertEquals("No matching storerooms", empty.getText().toString());
        search.setQuery("", false);
        waitFor(() -> storerooms.isShown() && storerooms.getChildCount() == 2);
        storerooms.getChildAt(1).performClick();
        assertEquals("EAGLENA", SharedPreferenceGetter.getUserPreferences(app).getString("default_org", null));

        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class, next(DashboardActivity.class)).setup();
        NavigationView drawer = dashboard.get().findViewById(R.id.nvView);
        waitFor(() -> "Items (6)".equals(drawer.getMenu().findItem(R.id.nav_items).getTitle().toString()));
        assertEquals("Bins (5)", drawer.getMenu().findItem(R.id.nav_bins).getTitle().toString());
        ViewGroup grid = dashboard.get().findViewById(R.id.dashboard_gridview);
        assertEquals(Arrays.asList("Issue", "Return", "Receive", "Transfer", "Count", "Shipping"), texts(grid, R.id.dashboard_button_title));
        assertEquals(Arrays.asList("2 work orders", "1 purchase orders", "1 shipments"), texts(grid, R.id.dashboard_button_text));

        // A count of a balance the server doesn't know: the server refuses it.
        InformerClient client = ((IIMApplication) app).getClient();
        Dao<Balance, Long> balances = client.getCatalogDao(Balance.class);
        Balance balance = balances.queryForEq("recordid", 4001L).get(0);
        AddCountCommand count = new AddCountCommand();
        count.clientid = balance.getId();
        count.invbalancesid = 1L;
        count.physcnt = 99.0;
        count.physcntdate = new Date();
        client.executeCommand(count);
        assertEquals(99.0, balances.queryForId(balance.getId()).count, 0);
        Dao<QueuedJob, Long> jobs = client.getNotificationDao(QueuedJob.class);
        waitFor(() -> jobs.queryForEq("status", QueuedJob.ERROR).size() == 1);

        shadowOf(dashboard.get()).clickMenuItem(R.id.menu_queue);
        Activity queue = Robolectric.buildActivity(BaseQueueActivity.class, next(BaseQueueActivity.class)).setup().get();
        ListView list = queue.findViewById(R.id.queue_list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("Cycle count"), texts(list, android.R.id.text1));
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> list.getCount() == 0);
        assertEquals(40.0, balances.queryForId(balance.getId()).count, 0);

        dashboard.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        dashboard.get().findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(dashboard.get()::isFinishing);
        next(SignInActivity.class);
    }

    @Test
    public void aBalancePolicyThatCannotBeReadIsToldAfterTheLoadAndAfterAStoreroomPick() throws Exception {
        Activity dashboard = JobScreens.signIn(server);
        ((IIMApplication) app).getClient().getCatalogDao(MaxVars.class).executeRaw("DROP TABLE maxvars");
        String error = app.getString(R.string.neg_curbal_policy_error) + "EAGLENA";

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        shadowOf(main.get()).receiveResult(JobScreens.next(InitialLoadActivity.class), Activity.RESULT_OK, null);
        waitFor(() -> ShadowToast.showedToast(error));

        ShadowToast.reset();
        ((NavigationView) dashboard.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.nav_storeroom, 0);
        Intent pick = JobScreens.next(SelectStoreroomActivity.class);
        Activity storeroom = Robolectric.buildActivity(SelectStoreroomActivity.class, pick).setup().get();
        JobScreens.tapRow(storeroom, R.id.storeroom_recycler_view, "CENTRAL");
        shadowOf(dashboard).receiveResult(pick, Activity.RESULT_OK, shadowOf(storeroom).getResultIntent());
        waitFor(() -> ShadowToast.showedToast(error));
    }

    private Intent next(Class<?> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The texts shown by the views with the given ids, in layout order.
     */
    private static List<String> texts(View view, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            if (view.getId() == id && view.isShown() && ((TextView) view).length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), ids));
            }
        }
        return texts;
    }

    private interface Check {
        boolean done() throws Exception;
    }

    private static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 3000 && !check.done(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(check.done());
    }
}
