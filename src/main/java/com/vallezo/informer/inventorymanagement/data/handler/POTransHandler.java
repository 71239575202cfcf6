/*
 * Syncs PO receipt transactions and, once per page, queues recalculation of the affected PO lines
 * and their POs. Each completed transaction with a PO number and line number adds a POKey to a
 * set, which onPageStart empties. beforePageComplete queues a pending quantity recalculation for
 * those keys. It then queries the distinct PO ids of the matching PO lines and queues a line count
 * recalculation for them.
 */
package com.vallezo.informer.inventorymanagement.data.handler;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.persist.SqlPersistenceException;
import com.vallezo.informer.inventorymanagement.data.handler.operations.RecalculatePolinePendingQty;
import com.vallezo.informer.inventorymanagement.data.handler.operations.RecalculatePurchaseOrderLineCounts;
import com.vallezo.informer.inventorymanagement.model.POLine;
import com.vallezo.informer.inventorymanagement.model.POTrans;
import com.vallezo.informer.service.xml.catalog.AnnotatedCatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;
import com.vallezo.informer.util.CollectionUtils;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class POTransHandler extends AnnotatedCatalogDataHandler<POTrans>
{
    private final Set<POKey> relatedPOKeys;

    public POTransHandler() throws ConfigurationException
    {
        super(POTrans.class);

        relatedPOKeys = new HashSet<>();
    }

    @Override
    protected void onPageStart(CatalogSyncContext ctx, CatalogTransaction<POTrans> trans) throws ISException
    {
        super.onPageStart(ctx, trans);
        relatedPOKeys.clear();
    }

    @Override
    protected void afterObjectComplete(CatalogSyncContext ctx, CatalogTransaction<POTrans> trans, POTrans object) throws ISException
    {
        super.afterObjectComplete(ctx, trans, object);
        // Keys take poNum, poLineNum and poSiteId; a null site is kept and handled in
        // beforePageComplete.
        if (object.poNum != null && object.poLineNum != null) // null check
        {
            relatedPOKeys.add(new POKey(object.poNum, object.poLineNum, object.poSiteId));
        }
    }

    @Override
    protected void beforePageComplete(CatalogSyncContext ctx, CatalogTransaction<POTrans> trans) throws ISException
    {
        super.beforePageComplete(ctx, trans);


        // At the end of each page, recompute the pending amount on related PO Lines.
        if ((relatedPOKeys == null) || (relatedPOKeys.isEmpty()))
        {
            // An empty page queues no operations, and the where clause below is never built
            // without conditions.
            return;
        }

        trans.addOperation(new RecalculatePolinePendingQty<>(relatedPOKeys));
        // The POs of the affected lines also need their line counts recalculated
        try
        {
            // Selects distinct poid values from PO lines; each key below adds one raw condition to
            // this where.
            Where<POLine, Long> poLineWhere = ctx.informerClient.<POLine, Long>getCatalogDao(POLine.class).queryBuilder()
                .distinct()
                .selectColumns("poid").where();

            int count = 0;
            for (POKey key : relatedPOKeys)
            {
                // A null site needs IS NULL, because an equality test against NULL never matches
                // in SQL.
                if (key.getSiteId() == null)
                {
                    poLineWhere = poLineWhere.raw("(`ponum` = ? AND `polinenum` = ? AND `siteid` IS NULL)", new SelectArg("ponum", key.getPoNum()), new SelectArg("polinenum", key.getPoLineNum()));
                }
                else
                {
                    poLineWhere = poLineWhere.raw("(`ponum` = ? AND `polinenum` = ? AND `siteid` = ?)", new SelectArg("ponum", key.getPoNum()), new SelectArg("polinenum", key.getPoLineNum()), new SelectArg("siteid", key.getSiteId()));
                }
                count++;
            }
            // With two or more keys, or(count) joins every raw condition, so three keys give three
            // clauses joined by or(3); a single condition is left as it is.
            if (count > 1)
            {
                poLineWhere.or(count);
            }

            // Each returned line is mapped to its poId before the line count recalculation is
            // queued.
            Collection<Long> relatedPOs = CollectionUtils.map(poLineWhere.query(), line -> line == null ? null : line.poId, true, true);

            trans.addOperation(new RecalculatePurchaseOrderLineCounts<>(relatedPOs));
        }
        catch (SQLException e)
        {
            throw new SqlPersistenceException(e);
        }
    }
}
