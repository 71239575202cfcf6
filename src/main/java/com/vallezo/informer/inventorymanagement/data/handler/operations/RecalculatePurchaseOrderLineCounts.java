/*
 * For each purchase order id, sets the po row's numlines to its number of poline rows and
 * numcompleted to the lines whose received plus pending quantity reaches the ordered quantity.
 */
package com.vallezo.informer.inventorymanagement.data.handler.operations;

import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;

public final class RecalculatePurchaseOrderLineCounts<T> implements OrmLiteCatalogDataHandler.CatalogTransaction.Operation<T> {

	private final Collection<Long> poIds;
	
	private static final String UPDATESQL = "UPDATE `po` SET "
			+ "`numlines` = (SELECT COUNT(*) FROM `poline` WHERE `poid` = ?), "
			+ "    `numcompleted` = (SELECT COUNT(*) FROM `poline` WHERE `poid` = ? AND `receivedqty` IS NOT NULL AND `orderqty` IS NOT NULL AND (`receivedqty` + `pendingqty`) >= `orderqty`)"
			+ " WHERE `recordid` = ?";
	
	public RecalculatePurchaseOrderLineCounts(Collection<Long>poIds) {
		this.poIds = poIds;
	}
	@Override
	public void execute(Dao<T, Long> dao) throws SQLException {
		for (Long poId : poIds) {
			// The same id fills all three placeholders, once for each subquery and once for the
			// target row.
			dao.updateRaw(UPDATESQL, String.valueOf(poId), String.valueOf(poId), String.valueOf(poId));
		}
	}

}
