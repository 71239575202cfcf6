package com.vallezo.informer.tools.task;

/**
 * The outcome of a task or loader: whether it succeeded, its output, and a message or exception
 * when it did not.
 */
public interface TaskResults<Output> {

    boolean successful();

    /** The number of failed steps, -1 when not counted. */
    int getFailCount();

    /** The number of attempted steps, -1 when not counted. */
    int getAttemptedCount();

    String getMessage();

    Output getOutput();

    boolean hasException();

    Exception getException();
}
