package com.vallezo.informer.model;

import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.service.QueueContext;

/**
 * A command sent to the server as a notification: executed locally at once, sent by the queue,
 * rolled back when cancelled.
 */
public interface NotificationCommand {

    long getNotificationId();

    String getName();

    String getProfileName();

    String getGUID();

    void setGUID(String guid);

    long getLocalId();

    void setLocalId(long id);

    String getDescription();

    void setQueueId(long id);

    String getExecutionXml(QueueContext context) throws ISException;

    String getPersistenceXml(QueueContext context) throws ISException;

    void setPersistenceXml(QueueContext context, String xml) throws ISException;

    QueuedJob findDependency(QueueContext context) throws ISException;

    boolean requiresLocalExecution();

    void setRequiresExecution(boolean requiresExecution);

    void executeLocally(QueueContext context) throws ISException;

    void rollback(QueueContext context) throws ISException;

    void onError(Exception error, QueueContext context) throws ISException;

    boolean onDependencyCompleted(QueueContext context, QueuedJob dependency, QueuedJob dependent) throws ISException;

    void onPreServerExecution(QueueContext context) throws ISException;

    void onPostServerExecution(QueueContext context) throws ISException;
}
