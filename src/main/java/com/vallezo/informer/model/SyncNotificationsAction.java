package com.vallezo.informer.model;

import com.j256.ormlite.table.DatabaseTable;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.service.QueueContext;

/**
 * Queued sync the client runs each time it starts after the initial catalog load: every registered
 * catalog's changes since its last complete download, then the monitored notifications.
 */
@DatabaseTable(tableName = "syncnotifications")
public class SyncNotificationsAction extends BaseQueueableAction {

    @Override
    public boolean execute(QueueContext context) throws ISException {
        context.getInformerClient().loadCatalogs();
        return true;
    }

    @Override
    public String getName() {
        return "SyncNotificationsAction";
    }
}
