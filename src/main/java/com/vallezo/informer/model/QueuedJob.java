package com.vallezo.informer.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the client's queue: which action (type and id) runs, in what priority, and its state.
 * Jobs run by ascending priority, then in the order they were queued; a job with a dependency
 * waits while that job is still in the queue.
 */
@DatabaseTable(tableName = "queuedjob")
public class QueuedJob {

    /**
     * Waiting to run.
     */
    public static final int QUEUED = 4;
    public static final int EXECUTING = 5;
    /**
     * Done; the job leaves the queue once its dependents have been told.
     */
    public static final int COMPLETE = 6;
    /**
     * Failed; waits for a retry or a cancel.
     */
    public static final int ERROR = 7;
    /**
     * Set by onPreQueue when the action is merged into another job; such a job isn't stored.
     */
    public static final int DISCARDED = 8;

    @DatabaseField(columnName = "id", generatedId = true)
    private long id;

    @DatabaseField(columnName = "type")
    private String type;

    @DatabaseField(columnName = "actionid")
    private long actionId;

    @DatabaseField(columnName = "priority")
    private long priority;

    @DatabaseField(columnName = "status")
    private int status;

    @DatabaseField(columnName = "description")
    private String description;

    /**
     * Id of the job this one waits for, 0 for none.
     */
    @DatabaseField(columnName = "dependency")
    private long dependency;

    QueuedJob() {
    }

    public QueuedJob(QueueableAction action) {
        type = action.getClass().getName();
        priority = action.getDeclaredPriority();
        status = QUEUED;
        description = action.getDescription();
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public long getActionId() {
        return actionId;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
    }

    public long getPriority() {
        return priority;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public long getDependency() {
        return dependency;
    }

    public void setDependency(long dependency) {
        this.dependency = dependency;
    }
}
