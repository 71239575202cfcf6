package com.vallezo.informer.inventorymanagement.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.AsyncTaskLoader;

import com.vallezo.informer.Constants;
import com.vallezo.informer.InformerApplication;
import com.vallezo.informer.event.EventManager;
import com.vallezo.informer.event.InformerEvent;
import com.vallezo.informer.event.InformerEventListener;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.tools.util.Iou;
import com.vallezo.informer.tools.util.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/**
 * A generic loader implementation which offers access to its configured {@link Bundle} arguments for subclasses,
 * and which requires and provides access to an {@link InformerClient}.
 */
public abstract class GenericBundleArgLoader<T> extends AsyncTaskLoader<T> implements InformerEventListener {

    private static final Logger LOGGER = Constants.INFORMER_APP_LOGGER;
    private final Bundle args;
    private final Iou<InformerClient> clientFuture;
    private final ServiceConnection servConn;
    private boolean bound;
    private Set<Integer> refreshOn = new HashSet<>();

    public GenericBundleArgLoader(Context context, Bundle args) {
        super(context);
        // A null args becomes an empty Bundle, so getArguments() never returns null.
        this.args = args == null ? new Bundle() : args;
        clientFuture = new Iou<>();


        servConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // If clientFuture has already been cancelled, the bound service is not handed
                // over.
                if (!clientFuture.isCancelled()) {     // Don't need the service if clientFuture was short-circuited
                    clientFuture.provide((((InformerClientService.LocalBinder) service).getService()));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // On disconnect, clientFuture is provided null. Callers of getClient() should
                // allow for a null client.
                clientFuture.provide(null);
            }
        };
    }

    /**
     * Returns an up-and-running client instance, awaiting its availability if necessary. If the service connection
     * does not occur within five seconds, a {@link TimeoutException} will be thrown by the
     * {@link java.util.concurrent.Future#get(long, java.util.concurrent.TimeUnit) get()} call to the {@code clientFuture}.
     * @throws TimeoutException if no server connection is established within the timeout period
     */
    protected InformerClient getClient() throws ExecutionException, InterruptedException, TimeoutException {
        // Blocks the calling thread for up to five seconds, so call it from the background load
        // and not from the UI thread.
        return clientFuture.get(5, TimeUnit.SECONDS);
    }

    public InformerClient get(long timeout, TimeUnit timeoutUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return clientFuture.get(timeout, timeoutUnit);
    }

    Bundle getArguments(){
        return args;
    }

    /** Check if this listener is registered for the given {@link InformerEvent} type */
    @Override
    public boolean handlesEvent(int type) {
        // The set is empty by default, so no InformerEvent triggers a reload until setRefreshOn()
        // is called.
        return refreshOn.contains(type);
    }

    /**
     * Signal a content change on the UI thread in response to a handled {@link InformerEvent}.
     */
    @Override
    public void handleEvent(InformerEvent e) {
        // Loader.onContentChanged() must be called on the main thread, so the call is posted there
        // whichever thread delivered the event.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LOGGER.info("onContentChanged() due to Informer Event");
                onContentChanged();
            }
        });
    }

    protected void setRefreshOn(Set<Integer> events){
        // The given set is kept by reference and not copied. Later changes to it change which
        // events trigger reloads.
        refreshOn = events;
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (servConn != null) {
            final InformerApplication app = (InformerApplication) getContext().getApplicationContext();
            final Intent intent = new Intent(getContext(), app.getServiceClass());
            // Flags 0 omits BIND_AUTO_CREATE, so this does not start the service; a connection
            // arrives only once the service is running. A failed bind is only logged, and
            // getClient() then waits until it times out.
            if ( ! getContext().bindService(intent, servConn, 0)) {
                LOGGER.error("Failed to bind to Service");
            } else {
                bound = true;
            }
        }

        super.onStartLoading();
        // Every start forces a fresh load, even if a result has already been delivered.
        forceLoad();
        // The listener is registered after the load is forced. It is removed again in
        // onStopLoading() and onAbandon().
        EventManager.getInstance().registerListener(GenericBundleArgLoader.this);
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        EventManager.getInstance().removeListener(this);
        super.onStopLoading();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
        if (servConn != null && bound) {
            getContext().unbindService(servConn);
            bound = false;
        }
    }

    @Override
    protected void onAbandon() {
        EventManager.getInstance().removeListener(this);
        super.onAbandon();
        if (servConn != null && bound) {
            // The service is unbound here and in onReset(). onStopLoading() keeps the binding.
            getContext().unbindService(servConn);
            bound = false;
        }
    }
}
