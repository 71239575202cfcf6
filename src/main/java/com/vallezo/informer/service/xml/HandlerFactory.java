package com.vallezo.informer.service.xml;

import com.vallezo.informer.data.CatalogHelper;
import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.service.xml.catalog.CatalogDataHandler;

/**
 * Gives the client the handlers for the server's command responses and catalog pages.
 */
public interface HandlerFactory {

    /**
     * @return A new handler for the response to the named command
     */
    NotificationCommandResponseHandler getCommandResponseHandler(String command) throws ConfigurationException;

    /**
     * @return A new handler for one download of the catalog
     */
    CatalogDataHandler getCatalogDataHandler(String profile, String catalog) throws ConfigurationException;

    /**
     * Gives the factory the catalog database, whose managed classes the catalogs are stored as.
     */
    void setCatalogHelper(CatalogHelper catalogHelper);
}
