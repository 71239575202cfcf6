package com.vallezo.informer.service.xml;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.service.xml.catalog.CatalogDataHandler;

/**
 * Gives the client the handlers of a profile: for the server's response to each command, and for
 * the pages of each catalog.
 */
public interface HandlerFactory {

    NotificationCommandResponseHandler getCommandResponseHandler(String command) throws ConfigurationException;

    /**
     * @return The catalog's handler, or null to store the catalog by the annotated fields of the
     * class the catalog database manages for it
     */
    CatalogDataHandler getCatalogDataHandler(String profile, String catalog) throws ConfigurationException;
}
