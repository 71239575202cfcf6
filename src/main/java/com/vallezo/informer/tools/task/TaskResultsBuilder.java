package com.vallezo.informer.tools.task;

import android.content.Context;

/**
 * Builds {@link TaskResults}. Unless set, the results are successful when no exception was set.
 * A failure message replaces the message when the results are not successful.
 */
public class TaskResultsBuilder<Output> {

    private Boolean successful;
    private String message;
    private String failureMessage;
    private Output output;
    private Exception exception;

    public TaskResultsBuilder<Output> setSuccessful(boolean successful) {
        this.successful = successful;
        return this;
    }

    public TaskResultsBuilder<Output> setMessage(String message) {
        this.message = message;
        return this;
    }

    public TaskResultsBuilder<Output> setMessage(Context context, int resId) {
        return setMessage(context.getString(resId));
    }

    public TaskResultsBuilder<Output> setFailureMessage(String message) {
        failureMessage = message;
        return this;
    }

    public TaskResultsBuilder<Output> setOutput(Output output) {
        this.output = output;
        return this;
    }

    public TaskResultsBuilder<Output> setException(Exception exception) {
        this.exception = exception;
        return this;
    }

    public TaskResults<Output> build() {
        final boolean ok = successful != null ? successful : exception == null;
        final String msg = !ok && failureMessage != null ? failureMessage
                : message != null || exception == null ? message : exception.getLocalizedMessage();
        final Output out = output;
        final Exception ex = exception;
        return new TaskResults<Output>() {
            @Override public boolean successful() { return ok; }
            @Override public int getFailCount() { return -1; }
            @Override public int getAttemptedCount() { return -1; }
            @Override public String getMessage() { return msg; }
            @Override public Output getOutput() { return out; }
            @Override public boolean hasException() { return ex != null; }
            @Override public Exception getException() { return ex; }
        };
    }

    /** Same as {@link #build()}. */
    public TaskResults<Output> create() {
        return build();
    }
}
