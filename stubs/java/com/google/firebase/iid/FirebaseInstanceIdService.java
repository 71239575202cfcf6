/*
 * Stand-in for Firebase Instance ID (not served by the registries): the service told when the push
 * token changes; a run that hands in a new token calls onTokenRefresh on it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
