package com.vallezo.informer.inventorymanagement.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.stubserver.InformerStubServer;
import com.vallezo.informer.tools.ui.BaseQueueActivity;
import com.vallezo.informer.tools.ui.InitialLoadActivity;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests do on the screens: start the app and sign in as WILSON (storeroom CENTRAL),
 * press a dashboard button, wait for a list row that shows a text and tap it, read the dialog in
 * front.
 */
final class JobScreens {

    private JobScreens() {
    }

    /**
     * Launches the app against the server, signs in, lets the initial load finish and picks the
     * first-run storeroom; returns the dashboard.
     */
    static Activity signIn(InformerStubServer server) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        SharedPreferenceGetter.getInformerPreferences(app).edit()
                .putString(InformerClientService.PREF_SERVER_URL, server.getUrl()).apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(InitialLoadActivity.class, next(InitialLoadActivity.class)).setup();
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, next(SignInActivity.class)).setup().get();
        ((TextView) signIn.findViewById(R.id.signin_user)).setText("WILSON");
        ((TextView) signIn.findViewById(R.id.signin_password)).setText("wilson");
        signIn.findViewById(R.id.signin_button).performClick();
        waitFor(signIn::isFinishing);
        next(MainActivity.class);
        main.pause().resume();
        Intent load = next(InitialLoadActivity.class);
        waitFor(Robolectric.buildActivity(InitialLoadActivity.class, load).setup().get()::isFinishing);
        shadowOf(main.get()).receiveResult(load, Activity.RESULT_OK, null);
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, next(DashboardActivity.class)).setup().visible().get();
        Activity storeroom = Robolectric.buildActivity(SelectStoreroomActivity.class, next(SelectStoreroomActivity.class)).setup().get();
        tapRow(storeroom, R.id.storeroom_recycler_view, "CENTRAL");
        assertTrue(storeroom.isFinishing());
        return dashboard;
    }

    /**
     * Presses the dashboard button with the title and shows the activity it starts.
     */
    static <A extends Activity> A open(Activity dashboard, int title, Class<A> type) {
        GridView grid = dashboard.findViewById(R.id.dashboard_gridview);
        View button = find(grid, v -> v instanceof TextView && dashboard.getString(title).contentEquals(((TextView) v).getText()));
        while (button.getParent() != grid) {
            button = (View) button.getParent();
        }
        button.performClick();
        return Robolectric.buildActivity(type, next(type)).setup().visible().get();
    }

    /**
     * Waits until the list shows a row with the text, then taps the row.
     */
    static void tapRow(Activity activity, int listId, String text) throws InterruptedException {
        View[] row = new View[1];
        waitFor(() -> {
            ViewGroup list = activity.findViewById(listId);
            if (list == null) {
                return false;
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                if (find(list.getChildAt(i), v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text)) != null) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        row[0].performClick();
        idle();
    }

    /**
     * Title and message of the dialog in front.
     */
    static String[] dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return new String[] {
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString(),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() };
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Opens the receive screen on the purchase order, picks the lines with these descriptions and
     * confirms the pick; returns the receive screen.
     */
    static ReceiveActivity receiveLines(Activity dashboard, String po, String... lines) throws InterruptedException {
        ReceiveActivity receive = open(dashboard, R.string.receive, ReceiveActivity.class);
        receive.findViewById(R.id.po_card).performClick();
        tapRow(receive, R.id.po_recycler_view, po);
        receive.findViewById(R.id.receive_fab).performClick();
        for (String line : lines) {
            tapRow(receive, R.id.poline_recycler_view, line);
        }
        shadowOf(receive).clickMenuItem(R.id.action_select);
        idle();
        return receive;
    }

    /**
     * Opens the queue screen from the dashboard, waits until it lists the jobs with the one in the
     * row failed, cancels that job and waits until it is gone.
     */
    static void cancelFailedJob(Activity dashboard, int row, int jobs) throws InterruptedException {
        shadowOf(dashboard).clickMenuItem(R.id.menu_queue);
        Activity queue = Robolectric.buildActivity(BaseQueueActivity.class, next(BaseQueueActivity.class)).setup().get();
        ListView list = queue.findViewById(R.id.queue_list);
        waitFor(() -> list.getChildCount() == jobs && ((TextView) list.getChildAt(row).findViewById(android.R.id.text2)).getText().toString().startsWith("Failed"));
        list.performItemClick(list.getChildAt(row), row, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> list.getCount() == jobs - 1);
    }

    static Intent next(Class<?> expected) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && !expected.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
