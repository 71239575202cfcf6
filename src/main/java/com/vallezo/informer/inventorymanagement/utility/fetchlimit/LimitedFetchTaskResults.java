package com.vallezo.informer.inventorymanagement.utility.fetchlimit;

import com.vallezo.informer.tools.task.TaskResults;

/**
 * Task results whose output may have been cut short by a fetch limit. The fetched and total counts
 * let a caller tell a partial list from a complete one; -1 in either count means the count was
 * never specified.
 */
public interface LimitedFetchTaskResults<Output>
        extends TaskResults<Output> {

    /**
     * Returns whether or not there is a length limit applied to the task's {@link #getOutput() output}.
     *
     * @return {@code true} if there exists some state of incompleteness with the returned output.
     * Otherwise, {@code false} indicating that the {@link #getOutput() output} is complete.
     */
    boolean isLengthLimited();

    /**
     * Returns the number of resources actually fetched in this task.
     *
     * @return The number of items fetched out of any/the total quantity of items that fulfill the requirements
     * of a fetch operation
     */
    long getFetchedCount();

    /**
     * Returns the same value as {@link #getFetchedCount()} if {@link #isLengthLimited() not length limited} or the
     * quantity of items that could be fetched if no limit had been applied (must be greater or equal to
     * {@link #getFetchedCount()}).
     *
     * @return The total number of items for a given fetch operation
     */
    long getTotalCount();
}
