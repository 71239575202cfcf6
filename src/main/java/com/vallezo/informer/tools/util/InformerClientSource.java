package com.vallezo.informer.tools.util;

import com.vallezo.informer.service.InformerClient;

/**
 * Something, usually an activity, that hands the client to attached listeners once it has one.
 */
public interface InformerClientSource {

    void attachListener(InformerClientListener listener);

    void detachListener(InformerClientListener listener);

    /**
     * Is given the client once it is available.
     */
    interface InformerClientListener {

        void onInformerResume(InformerClient client);
    }
}
