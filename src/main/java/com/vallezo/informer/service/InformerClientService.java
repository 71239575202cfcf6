package com.vallezo.informer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The Android service that is the app's {@link InformerClient}.
 */
public abstract class InformerClientService extends Service implements InformerClient {

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Version of the app's catalog database schema; raising it upgrades the catalog database.
     */
    public abstract int getDBVersion();

    /**
     * Binder handed to those who bind the service locally.
     */
    public class LocalBinder extends Binder {

        public InformerClient getService() {
            return InformerClientService.this;
        }
    }
}
