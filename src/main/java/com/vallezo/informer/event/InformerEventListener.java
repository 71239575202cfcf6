package com.vallezo.informer.event;

/**
 * Receives the {@link InformerEvent}s of the types it handles, once registered on the
 * {@link EventManager}.
 */
public interface InformerEventListener {

    boolean handlesEvent(int type);

    /**
     * Called on the thread that fired the event.
     */
    void handleEvent(InformerEvent e);
}
