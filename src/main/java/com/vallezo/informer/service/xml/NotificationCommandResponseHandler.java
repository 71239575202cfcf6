package com.vallezo.informer.service.xml;

import com.vallezo.informer.service.InformerClient;

/**
 * Reads the server's response to a command; once it is parsed, {@link #processResponse()} acts on
 * it. This default handler has nothing to act on.
 */
public class NotificationCommandResponseHandler extends BodyHandler {
    private InformerClient client;


    public InformerClient getClient() {
        return client;
    }


    public void setClient(InformerClient client) {
        this.client = client;
    }


    /**
     * Applies the parsed response to the client.
     */
    public void processResponse() {
    }
}
