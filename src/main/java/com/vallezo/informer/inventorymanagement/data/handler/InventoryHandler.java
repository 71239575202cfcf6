/*
 * After each inventory record completes, queues operations on the same transaction that point rows
 * in other tables at it. Four tables are covered: balances, planned materials, actual materials
 * and PO lines. In each, the inventory_id column is set on rows selected by
 * whereColumnEqualsMaximoId on their inventoryid column.
 */
package com.vallezo.informer.inventorymanagement.data.handler;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISPersistenceException;
import com.vallezo.informer.inventorymanagement.data.handler.operations.UpdateForeignKeyOperationBuilder;
import com.vallezo.informer.inventorymanagement.model.ActualMaterial;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.POLine;
import com.vallezo.informer.inventorymanagement.model.PlannedMaterial;
import com.vallezo.informer.service.xml.catalog.AnnotatedCatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;

import java.sql.SQLException;

public class InventoryHandler extends AnnotatedCatalogDataHandler<Inventory>
{
    public InventoryHandler() throws ConfigurationException
    {
        super(Inventory.class);
    }

    @Override
    protected void afterObjectComplete(CatalogSyncContext ctx, OrmLiteCatalogDataHandler.CatalogTransaction<Inventory> trans, Inventory object) throws ISException
    {
        super.afterObjectComplete(ctx, trans, object);
        // The four builders differ only in the target class, so another dependent table means
        // another block of the same shape here.
        try {
            trans.addOperation(
                new UpdateForeignKeyOperationBuilder<>(ctx, Balance.class, "inventory_id", object)
                    .whereColumnEqualsMaximoId("inventoryid")
                    .buildForForeignObjectTrans()
            );

            trans.addOperation(
                new UpdateForeignKeyOperationBuilder<>(ctx, PlannedMaterial.class, "inventory_id", object)
                    .whereColumnEqualsMaximoId("inventoryid")
                    .buildForForeignObjectTrans()
            );

            trans.addOperation(
                new UpdateForeignKeyOperationBuilder<>(ctx, ActualMaterial.class, "inventory_id", object)
                    .whereColumnEqualsMaximoId("inventoryid")
                    .buildForForeignObjectTrans()
            );

            trans.addOperation(
                new UpdateForeignKeyOperationBuilder<>(ctx, POLine.class, "inventory_id", object)
                    .whereColumnEqualsMaximoId("inventoryid")
                    .buildForForeignObjectTrans()
            );
        }
        catch (SQLException e)
        {
            // A SQLException from any builder is rethrown as ISPersistenceException, so the tables
            // after it are not queued.
            throw new ISPersistenceException(e);
        }
    }
}
