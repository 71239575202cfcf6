/*
 * Syncs actual material records and, for each page, queues a recount of the work orders they
 * belong to. Before each record completes, its work order, item and inventory are looked up by
 * their synced ids and linked. After it completes, its work order id goes into a set that
 * onPageStart empties and beforePageComplete hands to a RecalculateWorkorderActualMaterialCounts
 * operation. The hooks rely on being called in page start, per object, then page complete order.
 */
package com.vallezo.informer.inventorymanagement.data.handler;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISPersistenceException;
import com.vallezo.informer.inventorymanagement.CatalogUtils;
import com.vallezo.informer.inventorymanagement.data.handler.operations.RecalculateWorkorderActualMaterialCounts;
import com.vallezo.informer.inventorymanagement.model.ActualMaterial;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.WorkOrder;
import com.vallezo.informer.service.xml.catalog.AnnotatedCatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class ActualMaterialHandler extends AnnotatedCatalogDataHandler<ActualMaterial>
{

    /*
        Collects all related work order ids for a page full content.
        Used to update the Work Order Progress counts at the end of each page
     */
    private final Set<Long> relatedWorkOrderIds = new HashSet<>();

    public ActualMaterialHandler() throws ConfigurationException
    {
        super(ActualMaterial.class);
    }

    @Override
    protected void onPageStart(CatalogSyncContext ctx, OrmLiteCatalogDataHandler.CatalogTransaction<ActualMaterial> trans) throws ISException
    {
        super.onPageStart(ctx, trans);

        // Empties the set so only ids from the current page reach the recount.
        relatedWorkOrderIds.clear();
    }

    @Override
    protected void beforeObjectComplete(CatalogSyncContext ctx, OrmLiteCatalogDataHandler.CatalogTransaction<ActualMaterial> trans, ActualMaterial object) throws ISException
    {
        super.beforeObjectComplete(ctx, trans, object);
        // Each lookup matches the id column against the record's reference id; a SQLException from
        // any of the three propagates as ISPersistenceException.
        try
        {
            // Resolve WorkOrder
            object.workOrder = CatalogUtils.findByMaximoUniqueId(ctx, WorkOrder.class, object.workOrderId, "id");
            // Resolve item
            object.item = CatalogUtils.findByMaximoUniqueId(ctx, Item.class, object.itemId, "id");
            // Resolve inventory
            object.inventory = CatalogUtils.findByMaximoUniqueId(ctx, Inventory.class, object.inventoryId, "id");
        }
        catch (SQLException e)
        {
            throw new ISPersistenceException(e);
        }
    }

    @Override
    protected void afterObjectComplete(CatalogSyncContext ctx, CatalogTransaction<ActualMaterial> trans, ActualMaterial object) throws ISException
    {
        super.afterObjectComplete(ctx, trans, object);
        // Records without a work order id add nothing, so the set never holds null, and the
        // HashSet keeps one entry per id however many materials share a work order.
        if (object.workOrderId != null)
        {
            relatedWorkOrderIds.add(object.workOrderId);
        }
    }

    @Override
    protected void beforePageComplete(CatalogSyncContext ctx, OrmLiteCatalogDataHandler.CatalogTransaction<ActualMaterial> trans) throws ISException
    {
        super.beforePageComplete(ctx, trans);

        // Queued even when the set is empty; the set is passed itself, the same instance the next
        // onPageStart clears, not a copy.
        trans.addOperation(new RecalculateWorkorderActualMaterialCounts<>(relatedWorkOrderIds));
    }
}
