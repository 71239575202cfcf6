package com.vallezo.informer.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the client's queue: which action (type and id) runs, in what priority, and its state.
 */
@DatabaseTable(tableName = "queuedjob")
public class QueuedJob {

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
}
