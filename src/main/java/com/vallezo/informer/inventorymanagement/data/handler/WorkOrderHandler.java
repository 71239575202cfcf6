/*
 * Queues two recalculations each time a work order completes during catalog sync: planned material
 * counts and actual material counts, each limited to that work order's record id. No ids are
 * carried between objects, so every completed work order adds its own pair of operations to the
 * transaction. PlannedMaterialHandler, by contrast, queues the planned counts once per page for
 * the work orders its rows reference.
 */
package com.vallezo.informer.inventorymanagement.data.handler;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.inventorymanagement.data.handler.operations.RecalculateWorkorderActualMaterialCounts;
import com.vallezo.informer.inventorymanagement.data.handler.operations.RecalculateWorkorderPlannedMaterialCounts;
import com.vallezo.informer.inventorymanagement.model.WorkOrder;
import com.vallezo.informer.service.xml.catalog.AnnotatedCatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;

import java.util.Collections;

public class WorkOrderHandler extends AnnotatedCatalogDataHandler<WorkOrder> {

    public WorkOrderHandler() throws ConfigurationException {
        super(WorkOrder.class);
    }

    @Override
    protected void afterObjectComplete(CatalogSyncContext context, OrmLiteCatalogDataHandler.CatalogTransaction<WorkOrder> transaction,
            WorkOrder catalogInstance) throws ISException {
        super.afterObjectComplete(context, transaction, catalogInstance);
        // For the same id, the planned counts operation is queued before the actual counts
        // operation.
        transaction.addOperation(new RecalculateWorkorderPlannedMaterialCounts<>(Collections.singleton(catalogInstance.getRecordId())));
        transaction.addOperation(new RecalculateWorkorderActualMaterialCounts<>(Collections.singleton(catalogInstance.getRecordId())));
    }
}
