package com.vallezo.informer.service.xml.catalog;

import com.vallezo.informer.exc.ISException;

/**
 * Applies the pages of one catalog download to the local catalog database. A handler serves one
 * run of one catalog: it remembers the record ids its pages delivered.
 */
public interface CatalogDataHandler {

    /**
     * Applies one {@code <catalogpage>}: its objects are stored by record id (inserted or
     * updated), its deleted entries removed, all in one transaction. The page's header is put in
     * the context.
     */
    void processPage(CatalogSyncContext ctx, String pageXml) throws ISException;

    /**
     * Ends a full run: deletes the server's rows (record id above 0) that no page of the run
     * delivered. The client's own rows (record id 0 or below) stay.
     */
    void deleteUndelivered(CatalogSyncContext ctx) throws ISException;
}
