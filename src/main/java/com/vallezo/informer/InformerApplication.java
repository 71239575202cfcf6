package com.vallezo.informer;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.InformerClientService;

import java.util.HashSet;
import java.util.Set;

/**
 * The application of an Informer app: binds the client service at start and hands the client to
 * the app's screens. An activity that is not registered as unchecked sends the user to the login
 * activity when it resumes without a signed-in session.
 */
public abstract class InformerApplication extends Application {

    private static boolean markedForShutdown;

    private InformerClient client;

    private final Set<Class<?>> uncheckedActivities = new HashSet<>();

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
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (!uncheckedActivities.contains(activity.getClass())
                        && (client == null || !client.isLoggedIn())) {
                    launchLoginActivity();
                    activity.finish();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Returns the bound client, or null while the service is not bound.
     */
    public InformerClient getClient() {
        return client;
    }

    /**
     * Lets the activity open without a signed-in session.
     */
    public void addUncheckedActivity(Class<? extends Activity> activityClass) {
        uncheckedActivities.add(activityClass);
    }

    /**
     * Opens the login activity on top of the app's task.
     */
    public void launchLoginActivity() {
        startActivity(new Intent(this, getLoginActivityClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Whether the user chose to leave the app; the first activity then calls
     * {@link #notifyShutdown()} when it is destroyed.
     */
    public static boolean isMarkedForShutdown() {
        return markedForShutdown;
    }

    public static void markForShutdown() {
        markedForShutdown = true;
    }

    /**
     * Stops the client service and ends the process, so the next launch starts afresh.
     */
    public void notifyShutdown() {
        unbindService(connection);
        stopService(new Intent(this, getServiceClass()));
        Process.killProcess(Process.myPid());
    }

    protected abstract Class<? extends Activity> getLoginActivityClass();

    public abstract Class<? extends Activity> getFirstActivity();

    public abstract Class<? extends InformerClientService> getServiceClass();

    public abstract Class<? extends Activity> getLaunchActivityClass();
}
