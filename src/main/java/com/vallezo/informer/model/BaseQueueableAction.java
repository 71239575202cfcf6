package com.vallezo.informer.model;

import com.j256.ormlite.field.DatabaseField;
import com.vallezo.informer.Constants;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISSoapResponseException;
import com.vallezo.informer.service.QueueContext;
import com.vallezo.informer.service.UnauthorizedException;

import org.slf4j.Logger;

import java.io.IOException;

/**
 * Base of the queue's actions: the stored id, the priority and description the job is queued with,
 * and hooks that do nothing unless a subclass overrides them.
 */
public abstract class BaseQueueableAction implements QueueableAction {

    protected static Logger actionLogger = Constants.INFORMER_ACTION_LOGGER;

    @DatabaseField(columnName = "id", generatedId = true)
    private long id;

    private int declaredPriority = 5;

    private String description;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getDeclaredPriority() {
        return declaredPriority;
    }

    public void setDeclaredPriority(int priority) {
        declaredPriority = priority;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean onPreQueue(QueueContext context, QueuedJob root) throws ISException {
        return true;
    }

    @Override
    public QueuedJob findDependency(QueueContext context) throws ISException {
        return null;
    }

    @Override
    public void onPreExecute(QueueContext context) throws ISException {
    }

    @Override
    public void onPostExecute(QueueContext context) throws ISException {
    }

    @Override
    public boolean shouldRequeueAfterExecution(QueueContext context) throws ISException {
        return false;
    }

    /**
     * An action that could not reach the server, or whose session ended, is tried again later; any
     * other failure, a refusal of the server among them, puts it in the error state.
     */
    @Override
    public boolean shouldRequeueAfterError(QueueContext context, Throwable error) throws ISException {
        actionLogger.warn("{} failed", getName(), error);
        return error instanceof UnauthorizedException
                || !(error instanceof ISSoapResponseException) && error.getCause() instanceof IOException;
    }

    @Override
    public boolean onDependencyStateChange(QueueContext context, QueuedJob dependency, QueuedJob dependent) throws ISException {
        return false;
    }

    @Override
    public void onCancel(QueueContext context) throws ISException {
        actionLogger.info("{} cancelled", getName());
    }
}
