package com.vallezo.informer.service.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.service.InformerClient;

import java.util.Map;

/**
 * Holds the arrival times of push messages that came while signed out (tracking id to arrival
 * time, in the preferences "push_tracking"), until {@link #send} reports them to the server.
 */
public class PushTrackingManager {

    private static PushTrackingManager instance;

    private final SharedPreferences held;

    private PushTrackingManager(Context context) {
        held = context.getSharedPreferences("push_tracking", Context.MODE_PRIVATE);
    }

    public static synchronized PushTrackingManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushTrackingManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void add(long trackingId, long time) {
        held.edit().putLong(String.valueOf(trackingId), time).apply();
    }

    /**
     * Reports every held arrival through the client; each is dropped once reported.
     */
    public synchronized void send(InformerClient client) throws ISException {
        for (Map.Entry<String, ?> entry : held.getAll().entrySet()) {
            client.queuePushTracking(Long.parseLong(entry.getKey()), (Long) entry.getValue());
            held.edit().remove(entry.getKey()).apply();
        }
    }

    /**
     * Lets go of the shared instance; held arrivals stay stored.
     */
    public void close() {
        synchronized (PushTrackingManager.class) {
            instance = null;
        }
    }
}
