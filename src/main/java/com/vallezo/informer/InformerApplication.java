package com.vallezo.informer;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.InformerClientService;

/**
 * The application of an Informer app: binds the client service at start and hands the client to
 * the app's screens.
 */
public abstract class InformerApplication extends Application {

    private InformerClient client;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            client = ((InformerClientService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            client = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, getServiceClass()), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns the bound client, or null while the service is not bound.
     */
    public InformerClient getClient() {
        return client;
    }

    protected abstract Class<? extends Activity> getLoginActivityClass();

    public abstract Class<? extends Activity> getFirstActivity();

    public abstract Class<? extends InformerClientService> getServiceClass();

    public abstract Class<? extends Activity> getLaunchActivityClass();
}
