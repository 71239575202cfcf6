package com.vallezo.informer.service.xml;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.service.xml.catalog.CatalogDataHandler;

/**
 * The handlers of commands and catalogs that need nothing of their own: a command response is
 * only read, and a catalog is stored by the annotated fields of its class.
 */
public class DefaultHandlerFactory implements HandlerFactory {

    @Override
    public NotificationCommandResponseHandler getCommandResponseHandler(String command) throws ConfigurationException {
        return new NotificationCommandResponseHandler();
    }

    @Override
    public CatalogDataHandler getCatalogDataHandler(String profile, String catalog) throws ConfigurationException {
        return null;
    }
}
