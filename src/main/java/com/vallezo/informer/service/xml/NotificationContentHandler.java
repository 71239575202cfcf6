package com.vallezo.informer.service.xml;

import com.vallezo.informer.model.NotificationContent;
import com.vallezo.informer.service.InformerClient;

/**
 * A SAX handler that reads a notification object sent by the server.
 */
public class NotificationContentHandler extends DataAcccumulatingHandler<NotificationContent> {
    /** The client the parsed content is for */
    protected InformerClient client;

    /** The top-level object read */
    protected NotificationContent notificationContent;


    public void setClient(InformerClient client) {
        this.client = client;
    }


    @Override
    public NotificationContent getResult() {
        return notificationContent;
    }
}
