package com.vallezo.informer.tools.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.vallezo.informer.InformerApplication;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.event.EventUtils;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.R;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;

/**
 * Makes sure the catalogs are loaded: when the client has not completed its initial catalog load,
 * it downloads them, showing the progress through {@link InitialLoadHandler}. Ends with RESULT_OK
 * once the load is complete; a failed load stays on screen with its message.
 * <p>
 * Extra "CatalogTitlesBundle": a Bundle of catalog name to the title shown while it loads.
 */
public class InitialLoadActivity extends AppCompatActivity {

    private InitialLoadHandler handler;
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialload);
        handler = new InitialLoadHandler(this);
        try {
            EventUtils.registerListener(this, handler);
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A signed-out user has been sent to the login activity.
        if (isFinishing() || loading) {
            return;
        }
        finishIfComplete();
        if (!isFinishing()) {
            loading = true;
            new InformerAsyncTask<Void, Void, Void>(this) {
                @Override
                protected TaskResults<Void> doInBackground(InformerClient client, Void... params) {
                    try {
                        client.loadCatalogs();
                        return new TaskResultsBuilder<Void>().build();
                    } catch (ISException e) {
                        return new TaskResultsBuilder<Void>().setException(e).build();
                    }
                }

                @Override
                protected void onPostClientExecute(TaskResults<Void> results) {
                    loading = false;
                    if (results.successful()) {
                        finishIfComplete();
                    } else {
                        ((TextView) findViewById(R.id.initialload_title)).setText(results.getMessage());
                    }
                }
            }.execute();
        }
    }

    @Override
    protected void onDestroy() {
        EventUtils.removeListener(this, handler);
        super.onDestroy();
    }

    /**
     * Ends the screen with RESULT_OK when the client's initial catalog load is complete.
     */
    public void finishIfComplete() {
        InformerClient client = ((InformerApplication) getApplication()).getClient();
        if (client != null && client.getConfiguration().isInitialCatalogLoadComplete()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    public String getCatalogTitle(String catalogName) {
        Bundle titles = getIntent().getBundleExtra("CatalogTitlesBundle");
        String title = titles == null ? null : titles.getString(catalogName);
        return title == null ? catalogName : title;
    }

    public String getNotificationTitle() {
        return getString(R.string.initialload_notifications);
    }
}
