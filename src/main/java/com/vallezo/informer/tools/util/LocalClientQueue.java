package com.vallezo.informer.tools.util;

import com.vallezo.informer.service.InformerClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs work once a client is available: at once when the queue has a client, otherwise when
 * {@link #setClient} hands it one, in the order queued. Each runnable runs once. Use from the main
 * thread.
 */
public class LocalClientQueue {

    /**
     * How waiting work with the same tag is kept.
     */
    public enum Policy {
        /** At most one waiting runnable per tag: a newer one replaces the older. */
        QUEUE_ONE
    }

    private final Map<String, InformerRunnable> waiting = new LinkedHashMap<>();
    private InformerClient client;

    /**
     * Sets the client (null when there is none) and runs the waiting work with it.
     */
    public void setClient(InformerClient client) {
        this.client = client;
        if (client != null) {
            List<InformerRunnable> ready = new ArrayList<>(waiting.values());
            waiting.clear();
            for (InformerRunnable runnable : ready) {
                runnable.run(client);
            }
        }
    }

    public void runWhenReady(Policy policy, String tag, InformerRunnable runnable) {
        if (client != null) {
            runnable.run(client);
        } else {
            waiting.remove(tag);
            waiting.put(tag, runnable);
        }
    }

    /**
     * Drops the waiting work of the tag.
     */
    public void cancelAll(String tag) {
        waiting.remove(tag);
    }
}
