package com.vallezo.informer.service;

import android.content.Context;

import com.vallezo.informer.exc.ISException;

/**
 * What a queued action gets while it runs: the Android context, the client and the server.
 */
public class QueueContext {

    private final Context context;
    private final InformerClient informerClient;
    private final MaximoClient maximoClient;

    public QueueContext(Context context, InformerClient informerClient, MaximoClient maximoClient) {
        this.context = context;
        this.informerClient = informerClient;
        this.maximoClient = maximoClient;
    }

    public InformerClient getInformerClient() {
        return informerClient;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the server connection, or throws when there is none to send to.
     */
    public MaximoClient getMaximoClientOrThrow() throws ISException {
        if (maximoClient == null) {
            throw new ISException("No connection to the Informer server");
        }
        return maximoClient;
    }
}
