/*
 * Queues a RecalculatePurchaseOrderLineCounts operation for each purchase order completed during
 * catalog sync, covering only that order's record id. Unlike the per-page batching in
 * PlannedMaterialHandler, one operation is added per completed object, so a page of twenty orders
 * adds twenty operations.
 */
package com.vallezo.informer.inventorymanagement.data.handler;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.inventorymanagement.data.handler.operations.RecalculatePurchaseOrderLineCounts;
import com.vallezo.informer.inventorymanagement.model.PurchaseOrder;
import com.vallezo.informer.service.xml.catalog.AnnotatedCatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;

import java.util.Collections;

public class PurchaseOrderHandler extends AnnotatedCatalogDataHandler<PurchaseOrder> {

    public PurchaseOrderHandler() throws ConfigurationException {
        super(PurchaseOrder.class);
    }
    @Override
    protected void afterObjectComplete(CatalogSyncContext context, OrmLiteCatalogDataHandler.CatalogTransaction<PurchaseOrder> transaction,
            PurchaseOrder catalogInstance) throws ISException {
        super.afterObjectComplete(context, transaction, catalogInstance);
        // Collections.singleton wraps the one record id into the collection the operation
        // constructor takes.
        transaction.addOperation(new RecalculatePurchaseOrderLineCounts<>(Collections.singleton(catalogInstance.getRecordId())));
    }
}
