package com.vallezo.informer.inventorymanagement;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * IIMApplication as Robolectric hosts it (Robolectric picks "Test" + the manifest's application
 * class by itself): binding creates the service and hands over its binder, as Android does, and
 * what a process sets up once (the service, Picasso's singleton) is undone after each test.
 */
public class TestIIMApplication extends IIMApplication implements TestLifecycleApplication {

    private ServiceController<?> service;

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        service = Robolectric.buildService(getServiceClass(), intent).create();
        connection.onServiceConnected(new ComponentName(this, getServiceClass()), service.get().onBind(intent));
        return true;
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * A test on another application (e.g. a bare service test) may have left Picasso's singleton.
     */
    @Override
    public void onCreate() {
        clearPicasso();
        super.onCreate();
    }

    @Override
    public void afterTest(Method method) {
        clearPicasso();
        service.destroy();
    }

    private static void clearPicasso() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
