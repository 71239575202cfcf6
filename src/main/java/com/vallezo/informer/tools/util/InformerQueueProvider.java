package com.vallezo.informer.tools.util;

/**
 * Something, usually an activity, that owns a {@link LocalClientQueue} its fragments share.
 */
public interface InformerQueueProvider {

    LocalClientQueue getClientQueue();
}
