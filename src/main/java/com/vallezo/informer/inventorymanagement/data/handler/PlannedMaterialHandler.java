/*
 * Fills in each planned material's work order, inventory and item links during catalog sync, and
 * schedules work order planned material recounts. Before each object completes, it resolves the
 * three references from their raw id fields. After it completes, its work order id goes into a set
 * that onPageStart clears. beforePageComplete then hands that set to a single
 * RecalculateWorkorderPlannedMaterialCounts operation on the page's transaction. So a work order
 * referenced by many planned materials in one page is named in one queued operation, not one per
 * row.
 */
package com.vallezo.informer.inventorymanagement.data.handler;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISPersistenceException;
import com.vallezo.informer.inventorymanagement.CatalogUtils;
import com.vallezo.informer.inventorymanagement.data.handler.operations.RecalculateWorkorderPlannedMaterialCounts;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.PlannedMaterial;
import com.vallezo.informer.inventorymanagement.model.WorkOrder;
import com.vallezo.informer.service.xml.catalog.AnnotatedCatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class PlannedMaterialHandler extends AnnotatedCatalogDataHandler<PlannedMaterial> {
    
    /**
     * Work order ids of planned materials completed since the last onPageStart reset. Because it
     * is a HashSet, ten rows that share one work order add a single id.
     */
    private final Set<Long> relatedWorkOrderIds = new HashSet<>();

    public PlannedMaterialHandler() throws ConfigurationException {
        super(PlannedMaterial.class);
    }

    @Override
    protected void onPageStart(CatalogSyncContext context, OrmLiteCatalogDataHandler.CatalogTransaction<PlannedMaterial> transaction) throws ISException {
        super.onPageStart(context, transaction);
        relatedWorkOrderIds.clear();
    }
    

    @Override
    protected void beforeObjectComplete(CatalogSyncContext context, OrmLiteCatalogDataHandler.CatalogTransaction<PlannedMaterial> transaction,
            PlannedMaterial catalogInstance) throws ISException {
        super.beforeObjectComplete(context, transaction, catalogInstance);
        try {
            // Each lookup passes the row's raw id field and the "id" column name to CatalogUtils.
            // Any SQLException from the three lookups is rewrapped as ISPersistenceException to
            // fit the hook's ISException signature.
            catalogInstance.workOrder = CatalogUtils.findByMaximoUniqueId(context, WorkOrder.class, catalogInstance.workOrderId, "id");
            catalogInstance.inventory = CatalogUtils.findByMaximoUniqueId(context, Inventory.class, catalogInstance.inventoryId, "id");
            catalogInstance.item = CatalogUtils.findByMaximoUniqueId(context, Item.class, catalogInstance.itemId, "id");
        } catch (SQLException ex) {
            throw new ISPersistenceException(ex);
        }
    }
    
    @Override
    protected void afterObjectComplete(CatalogSyncContext context, OrmLiteCatalogDataHandler.CatalogTransaction<PlannedMaterial> transaction,
            PlannedMaterial catalogInstance) throws ISException {
        super.afterObjectComplete(context, transaction, catalogInstance);
        // Rows without a work order id are skipped, so the set never holds a null entry.
        if (catalogInstance.workOrderId != null) {
            relatedWorkOrderIds.add(catalogInstance.workOrderId);
        }
    }

    @Override
    protected void beforePageComplete(CatalogSyncContext context, OrmLiteCatalogDataHandler.CatalogTransaction<PlannedMaterial> transaction)
            throws ISException {
        super.beforePageComplete(context, transaction);
        // Queued once per page with every id gathered since onPageStart, even when the set is
        // empty.
        transaction.addOperation(new RecalculateWorkorderPlannedMaterialCounts<>(relatedWorkOrderIds));
    }
}
