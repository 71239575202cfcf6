package com.vallezo.informer.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.service.QueueContext;
import com.vallezo.informer.service.gcm.PushTrackingManager;
import com.vallezo.informer.service.xml.ServerRequest;

/**
 * Queued answer to a push that asks the device to poll: reports the push arrivals held while
 * signed out, then fetches the requests the server left for this device.
 */
@DatabaseTable(tableName = "pushresponse")
public class PushResponseAction extends BaseQueueableAction {

    @DatabaseField(columnName = "notification")
    private String notification;

    public PushResponseAction() {
    }

    public PushResponseAction(String notification) {
        this.notification = notification;
        setDescription(notification);
    }

    @Override
    public boolean execute(QueueContext context) throws ISException {
        InformerClientService client = (InformerClientService) context.getInformerClient();
        PushTrackingManager.getInstance(context.getContext()).send(client);
        for (ServerRequest request : client.pollServerRequests()) {
            actionLogger.info("Server request {} of {} for {} has no handler here", request.getType(),
                    request.getRequestDate(), notification);
        }
        return true;
    }

    @Override
    public String getName() {
        return "PushResponseAction";
    }
}
