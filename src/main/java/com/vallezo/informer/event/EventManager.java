package com.vallezo.informer.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide list of {@link InformerEventListener}s that {@link EventUtils#fireEvent} delivers
 * to.
 */
public class EventManager {

    private static final EventManager INSTANCE = new EventManager();

    private final List<InformerEventListener> listeners = new CopyOnWriteArrayList<>();

    public static EventManager getInstance() {
        return INSTANCE;
    }

    public void registerListener(InformerEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(InformerEventListener listener) {
        listeners.remove(listener);
    }

    void fire(InformerEvent event) {
        for (InformerEventListener listener : listeners) {
            if (listener.handlesEvent(event.type)) {
                listener.handleEvent(event);
            }
        }
    }
}
