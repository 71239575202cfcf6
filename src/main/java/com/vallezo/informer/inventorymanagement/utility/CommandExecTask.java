/*
 * Runs one NotificationCommand on the client in the background and reports how it went. Each
 * setter returns the task, so calls can be chained. The setters set a log-message prefix and
 * string-resource messages for toasts. doInBackground turns either success or an ISException into
 * TaskResults. onPostClientExecute then logs any failure and shows whichever toast was configured.
 */
package com.vallezo.informer.inventorymanagement.utility;

import android.content.Context;
import android.widget.Toast;

import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.model.NotificationCommand;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.vallezo.informer.tools.util.InformerFragSupport;

/**
 * Asynchronous task dedicated to executing a single {@link NotificationCommand}.
 */
public class CommandExecTask extends InformerAsyncTask<Void, Void, Void> {

    private String mFailureLogMessage;
    /**
     * These are boxed resource ids, so null means no toast is shown for that outcome.
     */
    private Integer mFailureUserMessage, mSuccessUserMessage;
    private NotificationCommand mCommand;

    /**
     * Create a new CommandExecTask instance which will execute the given command.
     * @param hostFragSupport The context used for displaying task UI elements
     * @param command The Command which will be executed
     */
    public CommandExecTask(Context hostFragSupport, NotificationCommand command){
        super(hostFragSupport);
        mCommand = command;
    }

    @Override
    protected TaskResults<Void> doInBackground(InformerClient client, Void... params) {
        try{
            client.executeCommand(mCommand);
            return new TaskResultsBuilder<Void>()
                    .setSuccessful(true).build();
        }catch(ISException isx){
            // The log text is the configured prefix joined to the exception message, e.g. "Save
            // failed -- timeout". If no prefix was set, string concatenation writes "null" in its
            // place.
            return new TaskResultsBuilder<Void>()
                    .setMessage(mFailureLogMessage + " -- " + isx.getMessage())
                    .setException(isx).build();
        }
    }

    @Override
    protected void onPostClientExecute(TaskResults<Void> results) {
        super.onPostClientExecute(results);

        if(!results.successful()){
            TaskUtils.logError(results, InformerFragSupport.LOGGER);

            if(mFailureUserMessage != null){
                Toast.makeText(getContext().getApplicationContext(), mFailureUserMessage, Toast.LENGTH_LONG).show();
            }
        }else{
            if(mSuccessUserMessage != null){
                Toast.makeText(getContext().getApplicationContext(), mSuccessUserMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The setters' fields are read only during execution and completion, so set them before the
     * task runs.
     */
    public CommandExecTask setSuccessUserMessage(int message){
        mSuccessUserMessage = message;
        return this;
    }

    public CommandExecTask setFailureUserMessage(int message){
        mFailureUserMessage = message;
        return this;
    }

    public CommandExecTask setFailureLogMessage(String message){
        mFailureLogMessage = message;
        return this;
    }
}
