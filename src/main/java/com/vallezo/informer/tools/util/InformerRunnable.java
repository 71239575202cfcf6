package com.vallezo.informer.tools.util;

import com.vallezo.informer.service.InformerClient;

/**
 * Work that needs the client; see {@link LocalClientQueue}.
 */
public interface InformerRunnable {

    void run(InformerClient client);
}
