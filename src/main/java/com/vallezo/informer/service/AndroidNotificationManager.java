package com.vallezo.informer.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Shows the app's notices in the Android status bar; tapping one opens the launch intent.
 */
public class AndroidNotificationManager {

    private static final String CHANNEL = "informer";

    private final Context context;
    private final int iconResId;
    private final Intent launchIntent;
    private final NotificationManager manager;

    public AndroidNotificationManager(Context context, int iconResId, Intent launchIntent) {
        this.context = context;
        this.iconResId = iconResId;
        this.launchIntent = launchIntent;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Informer", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Shows the notice, replacing an earlier one with the same id.
     */
    public void showNotification(int id, String title, String text, String ticker) {
        PendingIntent open = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(iconResId)
                .setContentTitle(title).setContentText(text).setTicker(ticker)
                .setContentIntent(open).setAutoCancel(true).build());
    }
}
