/*
 * Links each synced balance record to its inventory and its item before it completes, and copies
 * the item's description onto the balance.
 */
package com.vallezo.informer.inventorymanagement.data.handler;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISPersistenceException;
import com.vallezo.informer.inventorymanagement.CatalogUtils;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.service.xml.catalog.AnnotatedCatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;

import java.sql.SQLException;

public class BalanceHandler extends AnnotatedCatalogDataHandler<Balance>
{
    public BalanceHandler() throws ConfigurationException
    {
        super(Balance.class);
    }

    @Override
    protected void beforeObjectComplete(CatalogSyncContext ctx, OrmLiteCatalogDataHandler.CatalogTransaction<Balance> trans, Balance object) throws ISException
    {
        super.beforeObjectComplete(ctx, trans, object);
        try
        {
            // The inventory is found by its unique id; the item below is found by the item set and
            // item number pair instead.
            object.inventory = CatalogUtils.findByMaximoUniqueId(ctx, Inventory.class, object.inventoryId, "id");

            // Only id and description are loaded, and and(2) joins the two equality tests; if
            // several items match, the first row returned is used.
            object.item = ctx.informerClient.getCatalogDao(Item.class).queryBuilder()
                .selectColumns("id", "description")
                .where().eq("itemsetid", object.itemSetId).eq("itemnum", object.itemNum).and(2)
                .queryForFirst();

            // With no matching item, both item and itemDescription end up null.
            object.itemDescription = object.item == null ? null : object.item.description;
        }
        catch (SQLException e)
        {
            throw new ISPersistenceException(e);
        }
    }
}
