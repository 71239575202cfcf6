package com.vallezo.informer.tools.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.event.BroadcastReceiver2;
import com.vallezo.informer.event.EventUtils;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.inventorymanagement.utility.ActionNameUtility;
import com.vallezo.informer.model.CommandAction;
import com.vallezo.informer.model.QueuedJob;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.QueueContext;
import com.vallezo.informer.tools.R;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The client's queue of jobs, each with its state. A job is named by the "ActionNames" extra (labels
 * keyed by the simple class name of a command) or, for the framework's own actions, by
 * {@link ActionNameUtility}; else by its description. Tapping a job offers to retry it when it
 * failed, and to cancel it: a cancelled command rolls its local change back.
 */
public class BaseQueueActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ArrayAdapter<Job> adapter;

    /**
     * A queued job and the label it is shown with.
     */
    private static class Job {
        final QueuedJob job;
        final String label;

        Job(QueuedJob job, String label) {
            this.job = job;
            this.label = label;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        adapter = new ArrayAdapter<Job>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Job item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.label);
                String state = getString(item.job.getStatus() == QueuedJob.ERROR ? R.string.queue_state_error
                        : item.job.getStatus() == QueuedJob.EXECUTING ? R.string.queue_state_executing
                        : R.string.queue_state_queued);
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        item.job.getDescription() == null ? state : state + " - " + item.job.getDescription());
                return view;
            }
        };
        ListView list = (ListView) findViewById(R.id.queue_list);
        list.setEmptyView(findViewById(R.id.queue_empty_state));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            EventUtils.registerListener(this, queueReceiver);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Constants.INFORMER_APP_LOGGER.error("Could not listen for queue changes", e);
        }
        load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventUtils.removeListener(this, queueReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any change of a queued job reloads the list.
     */
    private final BroadcastReceiver2 queueReceiver = new BroadcastReceiver2() {
        @Override
        public IntentFilter getIntentFilter() throws IntentFilter.MalformedMimeTypeException {
            IntentFilter filter = new IntentFilter();
            for (String event : new String[]{"CREATED", "EXECUTING", "SUCCESS", "FAIL", "UPDATED", "REMOVED"}) {
                filter.addAction("vnd.com.vallezo.informer." + event);
            }
            filter.addDataType("vnd.com.vallezo.informer.queuedaction.item/*");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    /**
     * Reads the jobs in the order the queue runs them, with their labels.
     */
    private void load() {
        new InformerAsyncTask<Void, Void, List<Job>>(this) {
            @Override
            protected TaskResults<List<Job>> doInBackground(InformerClient client, Void... params) {
                try {
                    List<Job> jobs = new ArrayList<>();
                    for (Object job : client.getNotificationDao(QueuedJob.class).queryBuilder()
                            .orderBy("priority", true).orderBy("id", true).query()) {
                        jobs.add(new Job((QueuedJob) job, label(client, (QueuedJob) job)));
                    }
                    return new TaskResultsBuilder<List<Job>>().setOutput(jobs).build();
                } catch (ISException | SQLException e) {
                    return new TaskResultsBuilder<List<Job>>().setException(e).build();
                }
            }

            @Override
            protected void onPostClientExecute(TaskResults<List<Job>> results) {
                adapter.clear();
                if (results.successful()) {
                    adapter.addAll(results.getOutput());
                } else {
                    TaskUtils.logError(results, Constants.INFORMER_APP_LOGGER);
                }
            }
        }.execute();
    }

    private String label(InformerClient client, QueuedJob job) throws ISException, SQLException {
        String type = job.getType();
        if (CommandAction.class.getName().equals(type)) {
            CommandAction action = (CommandAction) client.getNotificationDao(CommandAction.class).queryForId(job.getActionId());
            type = action.getCommand(new QueueContext(this, client, null)).getClass().getName();
        }
        Bundle names = getIntent().getBundleExtra("ActionNames");
        String label = names == null ? null : names.getString(type.substring(type.lastIndexOf('.') + 1));
        int id = ActionNameUtility.getActionNameId(type);
        return label != null ? label : id != -1 ? getString(id) : job.getDescription();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Job item = adapter.getItem(position);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(item.label)
                .setMessage(R.string.queue_cancel_job_message)
                .setNegativeButton(R.string.queue_cancel_job, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        change(item.job, false);
                    }
                });
        if (item.job.getStatus() == QueuedJob.ERROR) {
            dialog.setPositiveButton(R.string.queue_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    change(item.job, true);
                }
            });
        }
        dialog.show();
    }

    /**
     * Retries or cancels the job through the client's queue, then reloads the list.
     */
    private void change(final QueuedJob job, final boolean retry) {
        new InformerAsyncTask<Void, Void, Void>(this) {
            @Override
            protected TaskResults<Void> doInBackground(InformerClient client, Void... params) {
                try {
                    if (retry) {
                        client.getActionQueue().retry(job.getId());
                    } else {
                        client.getActionQueue().cancel(job.getId());
                    }
                    return new TaskResultsBuilder<Void>().build();
                } catch (ISException e) {
                    return new TaskResultsBuilder<Void>().setException(e).build();
                }
            }

            @Override
            protected void onPostClientExecute(TaskResults<Void> results) {
                if (!results.successful()) {
                    TaskUtils.logError(results, Constants.INFORMER_APP_LOGGER);
                    Toast.makeText(BaseQueueActivity.this, R.string.queue_job_failed, Toast.LENGTH_LONG).show();
                }
                load();
            }
        }.execute();
    }
}
