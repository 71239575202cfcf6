package com.vallezo.informer.tools.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.vallezo.informer.Constants;
import com.vallezo.informer.InformerApplication;
import com.vallezo.informer.service.InformerClient;

/**
 * Loads {@link TaskResults} in the background with the application's {@link InformerClient}, and
 * reloads when a local broadcast matching {@link #getReloadIntentFilter()} arrives (a stopped
 * loader reloads when it is started again). The supertype is raw, so that
 * {@code (XLoader) loaderManager.getLoader(id)} casts compile.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class InformerLoader<T> extends AsyncTaskLoader {

    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onContentChanged();
        }
    };
    private boolean receiverRegistered;
    private TaskResults<T> results;

    public InformerLoader(Context context) {
        super(context);
    }

    protected abstract TaskResults<T> loadInBackground(InformerClient client);

    /**
     * The broadcasts that make this loader reload; null for none.
     */
    protected IntentFilter getReloadIntentFilter() throws IntentFilter.MalformedMimeTypeException {
        return null;
    }

    /**
     * The application's client, or null while it is not bound.
     */
    protected InformerClient getClient() {
        return ((InformerApplication) getContext().getApplicationContext()).getClient();
    }

    @Override
    public TaskResults<T> loadInBackground() {
        try {
            return loadInBackground(InformerClient.getInstanceOrThrow(getContext()));
        } catch (Exception e) {
            return new TaskResultsBuilder<T>().setException(e).build();
        }
    }

    @Override
    public void deliverResult(Object data) {
        results = (TaskResults<T>) data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (!receiverRegistered) {
            try {
                IntentFilter filter = getReloadIntentFilter();
                if (filter != null) {
                    LocalBroadcastManager.getInstance(getContext()).registerReceiver(reloadReceiver, filter);
                    receiverRegistered = true;
                }
            } catch (IntentFilter.MalformedMimeTypeException e) {
                Constants.INFORMER_APP_LOGGER.error("Invalid reload filter of " + getClass().getName(), e);
            }
        }
        if (results != null) {
            deliverResult(results);
        }
        if (takeContentChanged() || results == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        results = null;
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reloadReceiver);
            receiverRegistered = false;
        }
    }
}
