package com.vallezo.informer.model;

import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.service.QueueContext;

/**
 * An action the client's queue runs in the background. The queue stores it in its own table and
 * calls these hooks through the life of its {@link QueuedJob}.
 */
public interface QueueableAction {

    /**
     * @return The id of the action's stored row.
     */
    long getId();

    String getName();

    String getDescription();

    /**
     * @return The priority the job is queued with; a smaller value runs first.
     */
    int getDeclaredPriority();

    /**
     * Called once before the action is stored. Throwing, returning false or setting the job's
     * status to {@link QueuedJob#DISCARDED} keeps the action out of the queue.
     */
    boolean onPreQueue(QueueContext context, QueuedJob root) throws ISException;

    /**
     * @return The queued job this action has to wait for, or null.
     */
    QueuedJob findDependency(QueueContext context) throws ISException;

    void onPreExecute(QueueContext context) throws ISException;

    /**
     * Does the work; returning false leaves the job queued for another run.
     */
    boolean execute(QueueContext context) throws ISException;

    void onPostExecute(QueueContext context) throws ISException;

    boolean shouldRequeueAfterExecution(QueueContext context) throws ISException;

    boolean shouldRequeueAfterError(QueueContext context, Throwable error) throws ISException;

    /**
     * Called when the job this one depends on changed status.
     *
     * @return true when the action changed its own stored state.
     */
    boolean onDependencyStateChange(QueueContext context, QueuedJob dependency, QueuedJob dependent) throws ISException;

    /**
     * Called when the job is cancelled, before it is removed from the queue.
     */
    void onCancel(QueueContext context) throws ISException;
}
