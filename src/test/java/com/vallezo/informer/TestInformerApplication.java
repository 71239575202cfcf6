package com.vallezo.informer;

import android.app.Activity;

import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.InformerClientService;

import java.lang.reflect.Proxy;

/**
 * Test application whose client is always there and answers every call with null/0/false; binds
 * no service.
 */
public class TestInformerApplication extends InformerApplication {

    private final InformerClient client = (InformerClient) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{InformerClient.class},
            (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) false : null);

    @Override
    public void onCreate() {
    }

    @Override
    public InformerClient getClient() {
        return client;
    }

    @Override
    protected Class<? extends Activity> getLoginActivityClass() {
        return null;
    }

    @Override
    public Class<? extends Activity> getFirstActivity() {
        return null;
    }

    @Override
    public Class<? extends InformerClientService> getServiceClass() {
        return null;
    }

    @Override
    public Class<? extends Activity> getLaunchActivityClass() {
        return null;
    }
}
