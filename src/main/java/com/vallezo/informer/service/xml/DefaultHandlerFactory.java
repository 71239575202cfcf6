package com.vallezo.informer.service.xml;

import com.vallezo.informer.data.CatalogHelper;
import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.model.CatalogEntry;
import com.vallezo.informer.service.xml.catalog.AnnotatedCatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogDataHandler;

/**
 * The handlers used when an application has none of its own: command responses are only read,
 * and a catalog is stored as the managed class that names it in its annotation.
 */
public class DefaultHandlerFactory implements HandlerFactory {
    private CatalogHelper catalogHelper;


    @Override
    public NotificationCommandResponseHandler getCommandResponseHandler(String command) throws ConfigurationException {
        return new NotificationCommandResponseHandler();
    }


    @Override
    @SuppressWarnings("unchecked")
    public CatalogDataHandler getCatalogDataHandler(String profile, String catalog) throws ConfigurationException {
        Class<CatalogEntry> entryClass = catalogHelper == null ? null : (Class<CatalogEntry>) catalogHelper.getManagedClass(catalog);
        if (entryClass == null) {
            throw new ConfigurationException("No class is registered for catalog " + profile + "/" + catalog);
        }
        return new AnnotatedCatalogDataHandler<>(entryClass);
    }


    @Override
    public void setCatalogHelper(CatalogHelper catalogHelper) {
        this.catalogHelper = catalogHelper;
    }
}
