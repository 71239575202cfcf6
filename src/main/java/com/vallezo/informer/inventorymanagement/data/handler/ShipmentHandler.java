/*
 * Queues a RecalculateShipmentLineCounts operation as each shipment completes during catalog sync,
 * limited to that shipment's own record id. No state is kept between objects, so each completed
 * shipment adds its own operation to the transaction. ShipmentLineHandler queues the same
 * operation type but batches it per page.
 */
package com.vallezo.informer.inventorymanagement.data.handler;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.inventorymanagement.data.handler.operations.RecalculateShipmentLineCounts;
import com.vallezo.informer.inventorymanagement.model.Shipment;
import com.vallezo.informer.service.xml.catalog.AnnotatedCatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;

import java.util.Collections;

public class ShipmentHandler extends AnnotatedCatalogDataHandler<Shipment> {

    public ShipmentHandler() throws ConfigurationException {
        super(Shipment.class);
    }

    @Override
    protected void afterObjectComplete(CatalogSyncContext context, OrmLiteCatalogDataHandler.CatalogTransaction<Shipment> transaction, Shipment catalogInstance) throws ISException {
        super.afterObjectComplete(context, transaction, catalogInstance);
        transaction.addOperation(new RecalculateShipmentLineCounts<>(Collections.singleton(catalogInstance.getRecordId())));
    }
}
