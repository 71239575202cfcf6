package com.vallezo.informer.inventorymanagement.utility.fetchlimit;

/**
 * Wraps a field-immutable instance of an {@link LimitedFetchTaskResults}.
 */
public class LimitedFetchTaskResultsImpl<Output>
        implements LimitedFetchTaskResults<Output> {

    /** The number of tasks that failed to execute. */
    private final int failures;
    /** The number of tasks that were attempted for execution. */
    private final int attempted;
    /** A localized message describing the succeeded or failed state of the task. */
    private final String message;
    /** The result (or state) of the task. */
    private final boolean successful;
    /** The task's output. */
    private final Output output;
    /** An exception that was thrown by the task. */
    private final Exception exception;

    /**
     * These defaults are always overwritten by the constructor. The builder passes -1 to mean
     * "unknown" when counts were never specified.
     */
    private long fetchedCount = -1;
    private boolean isLengthLimited = false;
    private long totalCount = -1;

    /**
     * Package-private, so instances come from LimitedTaskResultsBuilder in this package. Values
     * are stored as given, with no check that totalCount is at least fetchedCount.
     */
    LimitedFetchTaskResultsImpl(int failures, int attempted, String message,
                                boolean successful, Output output, Exception exception,
                                long fetchedCount, boolean isLengthLimited, long totalCount) {
        this.failures = failures;
        this.attempted = attempted;
        this.message = message;
        this.successful = successful;
        this.output = output;
        this.exception = exception;
        this.fetchedCount = fetchedCount;
        this.isLengthLimited = isLengthLimited;
        this.totalCount = totalCount;
    }

    @Override
    public boolean successful() {
        return successful;
    }

    @Override
    public int getFailCount() {
        return failures;
    }

    @Override
    public int getAttemptedCount() {
        return attempted;
    }

    @Override
    public String getMessage() {
        // An explicit message takes precedence. The exception's localized message is only a
        // fallback, so this can still return null when neither is present.
        String message = this.message;
        if (message == null) {
            if (exception != null) {
                message = exception.getLocalizedMessage();
            }
        }
        return message;
    }

    @Override
    public Output getOutput() {
        return output;
    }

    @Override
    public boolean hasException() {
        return exception != null;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public long getFetchedCount() {
        return fetchedCount;
    }

    @Override
    public boolean isLengthLimited() {
        return isLengthLimited;
    }

    @Override
    public long getTotalCount() {
        return totalCount;
    }
}
