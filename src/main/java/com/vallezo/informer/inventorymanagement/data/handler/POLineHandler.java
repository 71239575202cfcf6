/*
 * Syncs PO lines, links each to its item and inventory, caches its received quantity and queues
 * recalculations. Before a line completes, its item, inventory and summed POTrans receipt quantity
 * are looked up. After it completes, a pending quantity recalculation for that single line is
 * queued and its PO id is collected. onPageStart empties the collected ids and beforePageComplete
 * passes them to a line count recalculation, so each page recounts the POs of its lines.
 */
package com.vallezo.informer.inventorymanagement.data.handler;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISPersistenceException;
import com.vallezo.informer.inventorymanagement.CatalogUtils;
import com.vallezo.informer.inventorymanagement.data.handler.operations.RecalculatePolinePendingQty;
import com.vallezo.informer.inventorymanagement.data.handler.operations.RecalculatePurchaseOrderLineCounts;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.POLine;
import com.vallezo.informer.inventorymanagement.model.POTrans;
import com.vallezo.informer.service.xml.catalog.AnnotatedCatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class POLineHandler extends AnnotatedCatalogDataHandler<POLine>
{
    /*
        Collects all related PO ids for a page full content.
        Used to update the PO Progress counts at the end of each page
     */
    private final Set<Long> relatedPOs = new HashSet<>();

    public POLineHandler() throws ConfigurationException
    {
        super(POLine.class);
    }

    @Override
    protected void onPageStart(CatalogSyncContext ctx, CatalogTransaction<POLine> trans) throws ISException
    {
        super.onPageStart(ctx, trans);

        // Ensures the line count operation sees only PO ids from the current page.
        relatedPOs.clear();
    }

    @Override
    protected void beforeObjectComplete(CatalogSyncContext ctx, CatalogTransaction<POLine> trans, POLine object) throws ISException
    {
        super.beforeObjectComplete(ctx, trans, object);

        // A line without an item number gets a null item without a query; SelectArg passes values
        // as bound parameters, and only the id column is loaded.
        try
        {
            // Resolve item
            object.item = object.itemNum == null ? null
                : ctx.informerClient.getCatalogDao(Item.class).queryBuilder().selectColumns("id").where()
                    .eq("itemsetid", new SelectArg(object.itemSetId))
                    .eq("itemnum", new SelectArg(object.itemNum)).and(2)
                    .queryForFirst();

            // Resolve inventory
            object.inventory = CatalogUtils.findByMaximoUniqueId(ctx, Inventory.class, object.inventoryId, "id");

            // Cache pending qty sum
            // NOTE: PO status is not taken into account
            String[] result = ctx.informerClient.getCatalogDao(POTrans.class).queryBuilder()
                .selectRaw("SUM(`receiptquantity`)")
                .where()
                .eq("ponum", new SelectArg(object.poNum))
                .eq("polinenum", new SelectArg(object.poLineNum))
                .eq("positeid", new SelectArg(object.siteId)).and(3)
                .queryRawFirst();
            // Sums receipts of POTrans rows whose ponum, polinenum and positeid equal this line's
            // poNum, poLineNum and siteId. SUM yields NULL when none match, so a null row or
            // column becomes 0.0; receipts of 4 and 1.5 give the string 5.5, parsed to 5.5.
            object.pendingQty = result == null || result[0] == null ? 0.0 : Double.valueOf(result[0]);
        }
        catch (SQLException exc) {
            // A SQLException from any of the three lookups is rethrown as ISPersistenceException.
            throw new ISPersistenceException(exc);
        }

    }

    @Override
    protected void afterObjectComplete(CatalogSyncContext ctx, CatalogTransaction<POLine> trans, POLine object) throws ISException
    {
        super.afterObjectComplete(ctx, trans, object);
        // A line missing its PO id or line number adds nothing to the set, but the pending
        // quantity operation below is still queued for it.
        if (object.poId != null && object.poLineNum != null) // null check
        {
            relatedPOs.add(object.poId);
        }

        // Recalculate the pending qty for this line
        trans.addOperation(new RecalculatePolinePendingQty<>(Collections.singleton(new POKey(object.poNum, object.poLineNum, object.siteId))));
    }

    @Override
    protected void beforePageComplete(CatalogSyncContext ctx, CatalogTransaction<POLine> trans) throws ISException
    {
        // The set is passed itself, not copied, and the operation is queued even when the set is
        // empty.
        super.beforePageComplete(ctx, trans);

        // add an operation to update the line counts of the related POs
        trans.addOperation(new RecalculatePurchaseOrderLineCounts<>(relatedPOs));
    }
}
