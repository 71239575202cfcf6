package com.vallezo.informer.inventorymanagement.utility.fetchlimit;

import android.content.Context;

import com.vallezo.informer.tools.task.TaskResults;

/**
 * Fluent builder for LimitedFetchTaskResults. A failure count of -1 and null fields mean "not
 * set", and build() resolves them.
 */
public class LimitedTaskResultsBuilder<Output> {

    private int failures = -1;
    private int attempted = -1;
    private String message = null;
    private Boolean successful = null;
    private Output output = null;
    private Exception exception = null;
    private String messageSuccess = null;
    private String messageFailure = null;

    private Long fetchedCount = null;
    private Boolean isLengthLimited = null;
    private Long totalCount = null;

    public LimitedTaskResultsBuilder<Output> setFailures(int failures) {
        this.failures = failures;
        return this;
    }

    public LimitedTaskResultsBuilder<Output> setAttempted(int attempted) {
        this.attempted = attempted;
        return this;
    }

    public LimitedTaskResultsBuilder<Output> setSuccessful(boolean successful) {
        this.successful = successful;
        return this;
    }

    /**
     * The message goes into the success or failure slot. build() keeps only the slot that matches
     * the final outcome.
     */
    public LimitedTaskResultsBuilder<Output> setSuccessful(boolean successful, String message) {
        this.successful = successful;
        if (successful) {
            setSuccessMessage(message);
        } else {
            setFailureMessage(message);
        }
        return this;
    }

    public LimitedTaskResultsBuilder<Output> setMessage(String message) {
        this.message = message;
        return this;
    }

    public LimitedTaskResultsBuilder<Output> setMessage(Context context, int resid) {
        return setMessage(context.getString(resid));
    }

    public LimitedTaskResultsBuilder<Output> setMessage(Context context, int resid, Object... formatArgs) {
        return setMessage(context.getString(resid, formatArgs));
    }

    public LimitedTaskResultsBuilder<Output> setSuccessMessage(String message) {
        messageSuccess = message;
        return this;
    }

    public LimitedTaskResultsBuilder<Output> setSuccessMessage(Context context, int resid) {
        return setSuccessMessage(context.getString(resid));
    }

    public LimitedTaskResultsBuilder<Output> setSuccessMessage(Context context, int resid, Object... formatArgs) {
        return setSuccessMessage(context.getString(resid, formatArgs));
    }

    public LimitedTaskResultsBuilder<Output> setFailureMessage(String message) {
        messageFailure = message;
        return this;
    }

    public LimitedTaskResultsBuilder<Output> setFailureMessage(Context context, int resid) {
        return setFailureMessage(context.getString(resid));
    }

    public LimitedTaskResultsBuilder<Output> setFailureMessage(Context context, int resid, Object... formatArgs) {
        return setFailureMessage(context.getString(resid, formatArgs));
    }

    public LimitedTaskResultsBuilder<Output> setOutput(Output output) {
        this.output = output;
        return this;
    }

    /**
     * Sets the number of total items that could have been returned by a query operation along with the actual number
     * of items returned in accordance with the possibility that a limit was applied to said query operation.
     *
     * @param actual The actual number of items returned based on a given limit.
     * @param total  The total number of items that could have been returned by the operation if any given limit had
     *               not been applied to the query.
     */
    public LimitedTaskResultsBuilder<Output> specifyPartialResults(long actual, long total) {
        this.fetchedCount = actual;
        // Total is clamped to at least actual. Example: actual 5, total 3 gives total 5 and not
        // length-limited.
        this.totalCount = Math.max(total, actual);

        // Limited only when strictly fewer rows were returned than exist. Equal counts mean the
        // output is complete.
        this.isLengthLimited = (actual < total);
        return this;
    }

    /**
     * An explicit success flag wins. Otherwise a failure count of 0 means success, more than 0
     * means failure, and an unset count (-1) falls back to "no exception". The inferred flag is
     * stored, so a later setFailures() does not change the result of another build().
     */
    public LimitedFetchTaskResults<Output> build() {
        // Check if success has been set or can be inferred.
        if (successful == null) {
            if (failures == 0) {
                successful = true;
            } else if (failures > 0) {
                successful = false;
            } else {
                successful = (exception == null);
            }
        }
        // If success/failure messages were provided during building, process them.
        if ((messageSuccess != null) || (messageFailure != null)) {
            // Once either outcome message is set, it replaces any setMessage() text. If the slot
            // for the actual outcome is null, the message becomes null.
            setMessage(successful ? messageSuccess : messageFailure);
        }
        // Partial result values fall back to "unknown" when they were never specified.
        return new LimitedFetchTaskResultsImpl<>(failures, attempted, message,
                successful, output, exception,
                fetchedCount != null ? fetchedCount : -1L,
                isLengthLimited != null && isLengthLimited,
                totalCount != null ? totalCount : -1L);
    }

    /**
     * Same object as build(), exposed through the plain TaskResults type.
     */
    public TaskResults<Output> create() {
        return build();
    }

    public LimitedTaskResultsBuilder<Output> setException(Exception exception) {
        this.exception = exception;
        return this;
    }
}
