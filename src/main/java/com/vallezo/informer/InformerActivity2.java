package com.vallezo.informer;

import com.vallezo.informer.event.InformerEventListener;
import com.vallezo.informer.service.InformerClient;

/**
 * An activity that works with the Informer client: told when the client is bound and, on each
 * resume, handed the client; it names the event listeners to register while it runs.
 */
public interface InformerActivity2 {

    void onInformerBound(InformerClient client);

    void onInformerResume(InformerClient client);

    InformerEventListener[] getEventListeners();
}
