/*
 * Links each synced shipment line to its catalog item and schedules recalculations for the line
 * and its shipment. Before completion, the item is looked up by item set and item number. After
 * completion, the line's own received quantity recount is queued at once. Its shipment id goes
 * into a set that onPageStart clears and beforePageComplete passes to one
 * RecalculateShipmentLineCounts operation. Each line thus gets its own operation, while shipments
 * are covered by one per page.
 */
package com.vallezo.informer.inventorymanagement.data.handler;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISPersistenceException;
import com.vallezo.informer.inventorymanagement.data.handler.operations.RecalculateShipmentLineCounts;
import com.vallezo.informer.inventorymanagement.data.handler.operations.RecalculateShipmentLineReceivedQty;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.ShipmentLine;
import com.vallezo.informer.service.xml.catalog.AnnotatedCatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class ShipmentLineHandler extends AnnotatedCatalogDataHandler<ShipmentLine> {

    /**
     * Shipment ids of lines completed since onPageStart; a null shipment id is never added.
     */
    private final Collection<Long> relatedShipmentIds = new HashSet<>();

    public ShipmentLineHandler() throws ConfigurationException {
        super(ShipmentLine.class);
    }

    @Override
    protected void onPageStart(CatalogSyncContext context, OrmLiteCatalogDataHandler.CatalogTransaction<ShipmentLine> transaction) throws ISException {
        super.onPageStart(context, transaction);
        relatedShipmentIds.clear();
    }

    @Override
    protected void beforeObjectComplete(CatalogSyncContext context, OrmLiteCatalogDataHandler.CatalogTransaction<ShipmentLine> transaction, ShipmentLine catalogInstance) throws ISException {
        super.beforeObjectComplete(context, transaction, catalogInstance);
        try {
            // Matches on both itemsetid and itemnum, and and(2) joins the two preceding eq clauses
            // with AND. Only the id column is loaded, and queryForFirst leaves item null when no
            // row matches.
            catalogInstance.item = context.informerClient.getCatalogDao(Item.class).queryBuilder().selectColumns("id").where().
                eq("itemsetid", catalogInstance.itemSetId).
                eq("itemnum", catalogInstance.itemNum).
                and(2).
                queryForFirst();
        } catch (SQLException ex) {
            throw new ISPersistenceException(ex);
        }
    }
    
    @Override
    protected void afterObjectComplete(CatalogSyncContext context, OrmLiteCatalogDataHandler.CatalogTransaction<ShipmentLine> transaction, ShipmentLine catalogInstance) throws ISException {
        super.afterObjectComplete(context, transaction, catalogInstance);
        if (catalogInstance.shipmentId != null) {
            relatedShipmentIds.add(catalogInstance.shipmentId);
        }
        // Queued per object rather than batched, using only this line's record id.
        transaction.addOperation(new RecalculateShipmentLineReceivedQty<>(Collections.singleton(catalogInstance.getRecordId())));
    }
    
    @Override
    protected void beforePageComplete(CatalogSyncContext context, OrmLiteCatalogDataHandler.CatalogTransaction<ShipmentLine> transaction) throws ISException {
        super.beforePageComplete(context, transaction);
        transaction.addOperation(new RecalculateShipmentLineCounts<>(relatedShipmentIds));
    }
}
