/*
 * Syncs item records and keeps dependent tables and cached images in step with them. When an
 * object starts, its image library id is saved. After completion, a fetch action is built for any
 * positive new id, and a positive old id that changed is marked for deletion. The same hook queues
 * foreign key and column updates for five dependent tables. After the page, old images are
 * deleted, the fetches are queued on the client, and both lists are emptied for the next page.
 */
package com.vallezo.informer.inventorymanagement.data.handler;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.persist.SqlPersistenceException;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.action.FetchImageAction;
import com.vallezo.informer.inventorymanagement.data.handler.operations.UpdateForeignKeyOperationBuilder;
import com.vallezo.informer.inventorymanagement.model.ActualMaterial;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.POLine;
import com.vallezo.informer.inventorymanagement.model.PlannedMaterial;
import com.vallezo.informer.inventorymanagement.model.ShipmentLine;
import com.vallezo.informer.inventorymanagement.utility.ImgMgr;
import com.vallezo.informer.model.QueueableAction;
import com.vallezo.informer.service.xml.catalog.AnnotatedCatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Objects;

public class ItemHandler extends AnnotatedCatalogDataHandler<Item>
{
    /**
     * Old image library ids whose cached images afterPageComplete deletes.
     */
    private Collection<Long> defunctImgLibIds = new ArrayList<>();
    /**
     * Fetch actions held back until afterPageComplete, kept in the order their items completed.
     */
    private Deque<FetchImageAction> imageFetches = new ArrayDeque<>();

    public ItemHandler() throws ConfigurationException
    {
        super(Item.class);
    }

    @Override
    protected void onObjectStart(CatalogSyncContext ctx, CatalogTransaction<Item> trans, Item object) throws ISException
    {
        super.onObjectStart(ctx, trans, object);

        // Stash off the original value for image lib id
        object.tmpPreviousImgLibId = object.imglibid;
    }

    @Override
    protected void afterObjectComplete(CatalogSyncContext ctx, CatalogTransaction<Item> trans, Item object) throws ISException
    {
        super.afterObjectComplete(ctx, trans, object);

        // Queue an image fetch when the item has an image
        if ((null != object.imglibid) && (object.imglibid > 0))
        {
            try
            {
                FetchImageAction action = new FetchImageAction(object.imglibid);
                action.setDescription(ctx.androidContext.getString(R.string.command_fetch_image_description, object.itemNum));
                action.setDeclaredPriority(9);
                imageFetches.addLast(action);
            }
            catch (ISException e)
            {
                // Logging instead of rethrowing lets the item's foreign key updates below still be
                // queued.
                LOGGER.error("Couldn't Create ImageFetch Action for " + object.itemNum, e);
            }
        }

        // Example: imglibid 12 at onObjectStart and 15 at completion queues a fetch for 15 and
        // marks 12 defunct; 12 at both queues a fetch for 12 and marks nothing; 12 then null
        // queues nothing and marks 12.
        if ((object.tmpPreviousImgLibId != null) && (object.tmpPreviousImgLibId > 0))
        {
            if (!Objects.equals(object.imglibid, object.tmpPreviousImgLibId))
            {
                defunctImgLibIds.add(object.tmpPreviousImgLibId);
            }
        }

        try
        {
            // Planned and actual materials are matched on their itemid column through
            // whereColumnEqualsMaximoId; balances, PO lines and shipment lines below are matched
            // on the itemsetid and itemnum pair.
            trans.addOperation(
                new UpdateForeignKeyOperationBuilder<>(ctx, PlannedMaterial.class, "item_id", object)
                    .whereColumnEqualsMaximoId("itemid")
                    .buildForForeignObjectTrans()
            );

            trans.addOperation(
                new UpdateForeignKeyOperationBuilder<>(ctx, ActualMaterial.class, "item_id", object)
                    .whereColumnEqualsMaximoId("itemid")
                    .buildForForeignObjectTrans()
            );

            UpdateForeignKeyOperationBuilder<Item, Balance> balanceUpdate = new UpdateForeignKeyOperationBuilder<>(ctx, Balance.class, "item_id", object);
            // Besides item_id, balances get copies of the item's description, rotating flag and
            // type, so each item update refreshes these copies.
            balanceUpdate.updateOtherColumn("itemdescription", object.description);
            balanceUpdate.updateOtherColumn("itemrotating", object.rotating);
            balanceUpdate.updateOtherColumn("itemtype", object.itemType);
            balanceUpdate.where().eq("itemsetid", object.itemSetId).eq("itemnum", object.itemNum).and(2);
            trans.addOperation(balanceUpdate.buildForForeignObjectTrans());

            UpdateForeignKeyOperationBuilder<Item, POLine> poUpdate = new UpdateForeignKeyOperationBuilder<>(ctx, POLine.class, "item_id", object);
            poUpdate.where().eq("itemsetid", object.itemSetId).eq("itemnum", object.itemNum).and(2);
            trans.addOperation(poUpdate.buildForForeignObjectTrans());

            UpdateForeignKeyOperationBuilder<Item, ShipmentLine> sliUpdate = new UpdateForeignKeyOperationBuilder<>(ctx, ShipmentLine.class, "item_id", object);
            sliUpdate.where().eq("itemsetid", object.itemSetId).eq("itemnum", object.itemNum).and(2);
            trans.addOperation(sliUpdate.buildForForeignObjectTrans());
        }
        catch (SQLException e)
        {
            // A SQLException is rethrown as SqlPersistenceException; image work already recorded
            // for this item stays in the lists.
            throw new SqlPersistenceException(e);
        }
    }

    @Override
    protected void afterPageComplete(CatalogSyncContext ctx)
    {
        super.afterPageComplete(ctx);

        // Clean up old images anywhere they were cached
        for (Long oldImgLibId : defunctImgLibIds)
        {
            long longId = oldImgLibId;
            try
            {
                ImgMgr.get().deleteImage(ctx.androidContext, longId);
            }
            catch (IOException e)
            {
                // A failed deletion is only logged, so the remaining ids and all fetches are still
                // handled.
                LOGGER.error("Failed to clean up old image with lib ID {}", longId);
            }
        }

        // now any image fetches
        for (QueueableAction fetch : imageFetches)
        {
            try
            {
                ctx.informerClient.queueAction(fetch);
            }
            catch (ISException e)
            {
                // A failed queue is logged, and the loop moves on to the next fetch.
                LOGGER.error("Failed to queue up image fetch action", e);
            }
        }
        // Cleared after both loops so nothing carries into the next page; failed deletions and
        // fetches are not retried.
        defunctImgLibIds.clear();
        imageFetches.clear();
    }
}
