package com.vallezo.informer.event;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Framework events and the app-local broadcasts.
 * <p>
 * Broadcasts are sent with {@link LocalBroadcastManager}: an intent whose action is
 * {@code vnd.com.vallezo.informer.<NAME>}, NAME one of START, DOWNLOADING, DOWNLOADED, CREATED,
 * UPDATED, REMOVED, EXECUTING, SUCCESS, FAIL, AUTH_REJECTED, and whose data type (set with {@code Intent.setType}) says
 * what it is about (see {@link MimeTypes}). Receivers filter on both. What senders send:
 * <ul>
 * <li>catalog sync, type {@link MimeTypes#forCatalogDir}(profile, catalog): START, then
 * DOWNLOADING / DOWNLOADED / UPDATED while rows arrive, then SUCCESS or FAIL; each carries extra
 * {@code isinf_mxname} (String, the catalog name) and, but for START, the longs
 * {@code isinf_progress_count} and {@code isinf_progress_target}. CREATED / UPDATED / REMOVED
 * on the same type whenever catalog rows change (catalog loaders reload on these).</li>
 * <li>notification sync: START with long {@code isinf_progress_target} (the number of
 * notifications to come) and later SUCCESS or FAIL, of type
 * {@code vnd.com.vallezo.informer.notification.dir/<profile>}; one CREATED per stored
 * notification, of type {@code vnd.com.vallezo.informer.notification.item/<profile>}.</li>
 * <li>queued actions, type {@code vnd.com.vallezo.informer.queuedaction.item/<action name>}:
 * CREATED when queued, EXECUTING, then SUCCESS, FAIL or UPDATED (the dashboard's queue icon
 * listens for these on {@code queuedaction.dir/*} and {@code queuedaction.item/*}).</li>
 * <li>FAIL always carries the exception as Serializable extra {@code isinf_error}.</li>
 * </ul>
 */
public class EventUtils {

    /**
     * Delivers an {@link InformerEvent} to the registered listeners that handle its type, on the
     * calling thread.
     */
    public static void fireEvent(int type, Object details) {
        EventManager.getInstance().fire(new InformerEvent(type, details));
    }

    /**
     * Registers the receiver with its own filter on the local broadcast manager.
     */
    public static void registerListener(Context context, BroadcastReceiver2 receiver)
            throws android.content.IntentFilter.MalformedMimeTypeException {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, receiver.getIntentFilter());
    }

    public static void removeListener(Context context, BroadcastReceiver2 receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
