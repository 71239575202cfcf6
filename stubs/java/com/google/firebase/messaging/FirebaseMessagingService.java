/*
 * Stand-in for Firebase Cloud Messaging (not served by the registries): the service that receives
 * push messages. A run hands a message in with deliver, which runs onMessageReceived on a worker
 * thread as the push service does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Returns the started worker thread.
     */
    public Thread deliver(final RemoteMessage remoteMessage) {
        Thread worker = new Thread(() -> onMessageReceived(remoteMessage));
        worker.start();
        return worker;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
