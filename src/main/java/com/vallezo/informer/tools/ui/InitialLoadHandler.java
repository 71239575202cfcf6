/*
 * Shows the progress of an initial load on the launching activity's screen by listening for
 * broadcast intents and updating a progress bar, a title, an "x of y" text and a percentage. The
 * filter admits catalog-directory, notification-directory and notification-item data types with a
 * set of lifecycle actions, and onReceive routes each intent first by its primary MIME type, then
 * by its action. Catalog broadcasts carry their own count and target. Notification progress is
 * instead counted here: START stores the target and resets the counter, each CREATED item adds
 * one, and SUCCESS fills the bar and hands control back to the activity.
 */
package com.vallezo.informer.tools.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallezo.informer.event.BroadcastReceiver2;
import com.vallezo.informer.event.MimeTypes;
import com.vallezo.informer.tools.R;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class InitialLoadHandler extends BroadcastReceiver2 {
    InitialLoadActivity launchingActivity;
    TextView title = null;
    TextView xofy = null;
    TextView percent = null;
    ProgressBar progressBar = null;
    /**
     * Number of notification-item CREATED broadcasts received since the last notification START;
     * shown against notificationCountTarget.
     */
    private int notificationsCountIndex;
    /**
     * Total taken from the notification START broadcast's progress-target extra, kept so that
     * later item and SUCCESS broadcasts, which carry no target, can still show "x of y".
     */
    private int notificationCountTarget;

    //-- Constructors
    public InitialLoadHandler(InitialLoadActivity launchingActivity) {
        // Views are looked up once, so the activity's layout must already be set; any view not
        // found stays null and the update methods skip it.
        this.launchingActivity = launchingActivity;
        title = launchingActivity.findViewById(R.id.initialload_title);
        xofy = launchingActivity.findViewById(R.id.initialload_xofy);
        percent = launchingActivity.findViewById(R.id.initialload_percent);
        progressBar = launchingActivity.findViewById(R.id.initialload_progressbar);
    }

    //-- Methods
    @Override
    public IntentFilter getIntentFilter() throws IntentFilter.MalformedMimeTypeException {
        // An intent is delivered only when its action is one of those listed and its data type
        // matches one of the three listed types.
        IntentFilter filter = new IntentFilter();
        filter.addDataType(MimeTypes.forAnyNotificationDir());
        filter.addDataType(MimeTypes.forAnyNotificationItem());
        filter.addDataType(MimeTypes.forAnyCatalogDir());
        filter.addAction("vnd.com.vallezo.informer.CREATED");
        filter.addAction("vnd.com.vallezo.informer.DOWNLOADED");
        filter.addAction("vnd.com.vallezo.informer.DOWNLOADING");
        filter.addAction("vnd.com.vallezo.informer.FAIL");
        filter.addAction("vnd.com.vallezo.informer.START");
        filter.addAction("vnd.com.vallezo.informer.SUCCESS");
        filter.addAction("vnd.com.vallezo.informer.UPDATED");
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents whose primary type matches no case below fall through with no effect, as do
        // unlisted actions inside each case.
        String primary = MimeTypes.extractInfo(intent).primary;
        switch (primary) {
            case "vnd.com.vallezo.informer.catalog.dir":
                switch (intent.getAction()) {
                    case "vnd.com.vallezo.informer.START":
                        // START has no target yet, so 0 of 0 makes updateCatalogInfo hide both the
                        // percent and the "x of y" text.
                        updateCatalogInfo(intent.getStringExtra("isinf_mxname"), 0, 0);
                        break;
                    case "vnd.com.vallezo.informer.UPDATED":
                        // Counts arrive as long extras and are narrowed to int; a missing extra
                        // defaults to 0, which also hides the percent and "x of y".
                        updateCatalogInfo(intent.getStringExtra("isinf_mxname"),
                                (int) intent.getLongExtra("isinf_progress_count", 0),
                                (int) intent.getLongExtra("isinf_progress_target", 0));
                        break;
                    case "vnd.com.vallezo.informer.SUCCESS":
                        // SUCCESS carries no counts, so the bar's current max is used for both
                        // values, showing the last known target as complete.
                        updateCatalogInfo(intent.getStringExtra("isinf_mxname"),
                                progressBar.getMax(),
                                progressBar.getMax());
                        break;
                    case "vnd.com.vallezo.informer.DOWNLOADING":
                        updateCatalogInfo(intent.getStringExtra("isinf_mxname"),
                                (int) intent.getLongExtra("isinf_progress_count", 0),
                                (int) intent.getLongExtra("isinf_progress_target", 0));
                        break;
                    case "vnd.com.vallezo.informer.DOWNLOADED":
                        updateCatalogInfo(intent.getStringExtra("isinf_mxname"),
                                (int) intent.getLongExtra("isinf_progress_count", 0),
                                (int) intent.getLongExtra("isinf_progress_target", 0));
                        break;
                }
                break;
            case "vnd.com.vallezo.informer.notification.dir":
                switch (intent.getAction()) {
                    case "vnd.com.vallezo.informer.START":
                        notificationCountTarget = (int) intent.getLongExtra("isinf_progress_target", 0);
                        notificationsCountIndex = 0;
                        updateNotificationInfo(notificationsCountIndex, notificationCountTarget);
                        break;
                    case "vnd.com.vallezo.informer.SUCCESS":
                        updateNotificationInfo(notificationCountTarget, notificationCountTarget);
                        // Whether the screen actually closes is decided by the activity, not here.
                        launchingActivity.finishIfComplete();
                        break;
                }
                break;

            case "vnd.com.vallezo.informer.notification.item":
                switch (intent.getAction()) {
                    case "vnd.com.vallezo.informer.CREATED":
                        // With a target of 4, the third CREATED shows "3 of 4" and 75%.
                        notificationsCountIndex++;
                        updateNotificationInfo(notificationsCountIndex, notificationCountTarget);
                        break;
                }
                break;
        }
    }

    /**
     * Unlike updateCatalogInfo, a max of 0 shows the zero-percent string instead of hiding the
     * percent, and the "x of y" visibility is never changed.
     */
    private void updateNotificationInfo(int val, int max) {
        if (progressBar!=null) {
            progressBar.setMax(max);
            progressBar.setProgress(val);
        }
        if (title!=null) {
            title.setText(String.format(launchingActivity.getString(R.string.initialload_getting_notification), getNotificationTitle()));
        }
        if (percent!=null){
            if (max > 0) {
                // 1 of 3 gives 0.333…; because the format rounds up, a percentage shown without
                // fraction digits reads 34%, so any started progress never reads as 0%.
                double d = (double)val / (double)max;
                percent.setVisibility(View.VISIBLE);
                NumberFormat numberFormat = NumberFormat.getPercentInstance();
                numberFormat.setRoundingMode(RoundingMode.UP);
                percent.setText(numberFormat.format(d));
            } else {
                percent.setText(R.string.initialload_zero_percent);
            }
        }
        if (xofy!=null){
            xofy.setText(String.format(launchingActivity.getString(R.string.initialload_xofy), val, max));
        }

    }

    /**
     * The catalog name is fetched again on every update, so each broadcast can switch the title to
     * a different catalog.
     */
    private void updateCatalogInfo(String catName, int val, int max) {
        if (progressBar!=null) {
            progressBar.setMax(max);
            progressBar.setProgress(val);
        }
        if (title!=null) {
            title.setText(String.format(launchingActivity.getString(R.string.initialload_loading_x), getCatalogTitle(catName)));
        }
        if (percent!=null){
            if (max > 0) {
                double d = (double)val / (double)max;
                percent.setVisibility(View.VISIBLE);
                NumberFormat numberFormat = NumberFormat.getPercentInstance();
                numberFormat.setRoundingMode(RoundingMode.UP);
                percent.setText(numberFormat.format(d));
            } else {
                percent.setVisibility(View.INVISIBLE);
            }
        }
        if (xofy!=null){
            // The count text is hidden until a positive target is known, but its text is still set
            // so that it is current once shown.
            if (max>0){
                xofy.setVisibility(View.VISIBLE);
            } else {
                xofy.setVisibility(View.INVISIBLE);
            }
            xofy.setText(String.format(launchingActivity.getString(R.string.initialload_xofy), val, max));
        }
    }

    /**
     * Delegates to the activity; being protected, it can be overridden to change the displayed
     * title without touching the update logic.
     */
    protected String getCatalogTitle(String catName) {
        return launchingActivity.getCatalogTitle(catName);
    }

    /**
     * Called on every notification update; the activity supplies the text inserted into the
     * title's format string.
     */
    protected String getNotificationTitle() {
        return launchingActivity.getNotificationTitle();
    }

}
