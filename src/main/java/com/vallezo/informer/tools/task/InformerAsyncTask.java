package com.vallezo.informer.tools.task;

import android.content.Context;
import android.os.AsyncTask;

import com.vallezo.informer.service.InformerClient;

/**
 * An AsyncTask that works with the application's {@link InformerClient}: the background work gets
 * the client, and its {@link TaskResults} come back on the main thread in
 * {@link #onPostClientExecute}. When no client is bound or the work throws, the results are
 * unsuccessful and carry the exception.
 */
public abstract class InformerAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, TaskResults<Result>> {

    private final Context context;

    public InformerAsyncTask(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    protected abstract TaskResults<Result> doInBackground(InformerClient client, Params... params);

    @Override
    protected final TaskResults<Result> doInBackground(Params... params) {
        try {
            return doInBackground(InformerClient.getInstanceOrThrow(context), params);
        } catch (Exception e) {
            return new TaskResultsBuilder<Result>().setException(e).build();
        }
    }

    @Override
    protected final void onPostExecute(TaskResults<Result> results) {
        onPostClientExecute(results);
    }

    /**
     * Runs on the main thread with the results of the background work.
     */
    protected void onPostClientExecute(TaskResults<Result> results) {
    }
}
