/*
 * Collects the shipment lines pointed at by a page of shipment transactions, then queues two
 * recalculations: received quantity for those lines, and line counts for the shipments that own
 * them. onPageStart empties the id set, and afterObjectComplete adds each non-null shipmentLineId.
 * beforePageComplete queues the received quantity operation, then queries shipment lines to find
 * their distinct parent shipment ids. A SQL failure in that query surfaces as
 * SqlPersistenceException.
 */
package com.vallezo.informer.inventorymanagement.data.handler;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.persist.SqlPersistenceException;
import com.vallezo.informer.inventorymanagement.data.handler.operations.RecalculateShipmentLineCounts;
import com.vallezo.informer.inventorymanagement.data.handler.operations.RecalculateShipmentLineReceivedQty;
import com.vallezo.informer.inventorymanagement.model.ShipTrans;
import com.vallezo.informer.inventorymanagement.model.ShipmentLine;
import com.vallezo.informer.service.xml.catalog.AnnotatedCatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;
import com.vallezo.informer.util.CollectionUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class ShipTransHandler extends AnnotatedCatalogDataHandler<ShipTrans> {

    private Collection<Long> shipmentLineIds = new HashSet<>();

    public ShipTransHandler() throws ConfigurationException {
        super(ShipTrans.class);
    }

    @Override
    protected void onPageStart(CatalogSyncContext context, OrmLiteCatalogDataHandler.CatalogTransaction<ShipTrans> transaction) throws ISException {
        super.onPageStart(context, transaction);
        shipmentLineIds.clear();
    }

    @Override
    protected void afterObjectComplete(CatalogSyncContext context, OrmLiteCatalogDataHandler.CatalogTransaction<ShipTrans> transaction, ShipTrans catalogInstance) throws ISException {
        super.afterObjectComplete(context, transaction, catalogInstance);
        if (catalogInstance.shipmentLineId != null) {
            shipmentLineIds.add(catalogInstance.shipmentLineId);
        }
    }
    
    @Override
    protected void beforePageComplete(CatalogSyncContext context, OrmLiteCatalogDataHandler.CatalogTransaction<ShipTrans> transaction) throws ISException {
        super.beforePageComplete(context, transaction);
        // Queued before the shipment lookup, so it is already on the transaction if the query
        // below throws.
        transaction.addOperation(new RecalculateShipmentLineReceivedQty<>(shipmentLineIds));
        try {
            // Selects only the distinct shipmentid column of lines whose recordid is in the
            // collected set, so the returned ShipmentLine objects carry just that field. The
            // lambda maps each one to its shipmentId and yields null for a null entry.
            final Collection<Long> shipmentIds = CollectionUtils.map(context.informerClient.getCatalogDao(ShipmentLine.class).queryBuilder().distinct().
                selectColumns("shipmentid").where().in("recordid", shipmentLineIds).query(), 
                shipmentLine -> shipmentLine == null ? null : shipmentLine.shipmentId, true, true);
            transaction.addOperation(new RecalculateShipmentLineCounts<>(shipmentIds));
        } catch (SQLException ex) {
            throw new SqlPersistenceException(ex);
        }
    }
}
