/*
 * For each purchase order line key, sets the poline pendingqty to the total receiptquantity of the
 * matching potrans rows, or to 0.00 when there are none. A probe query runs first for each key and
 * decides which of the two updates is run. Keys are taken in the collection's order, and each key
 * is handled on its own.
 */
package com.vallezo.informer.inventorymanagement.data.handler.operations;

import com.vallezo.informer.inventorymanagement.data.handler.POKey;
import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.Collection;

public final class RecalculatePolinePendingQty<T> implements OrmLiteCatalogDataHandler.CatalogTransaction.Operation<T> {
	
	private final  Collection<POKey> poKeys;
	
	public RecalculatePolinePendingQty(Collection<POKey> poKeys) {
		this.poKeys = poKeys;
	}
	private static final String SELECTSQL =
		"SELECT 1 WHERE EXISTS(SELECT 1 FROM `potrans` WHERE `ponum` = ? AND `polinenum` = ? AND `positeid` = ? )";
		
	private static final String UPDATESQL =
		"UPDATE `poline` SET `pendingqty` = (SELECT SUM(`receiptquantity`) FROM `potrans` WHERE `ponum` = ? AND `polinenum` = ? AND `positeid` = ?) WHERE `ponum` = ? AND `polinenum` = ? AND `siteid` = ?";
		
	private static final String UPDATESQL_ZERO =
		"UPDATE `poline` SET `pendingqty` = 0.00 WHERE `ponum` = ? AND `polinenum` = ? AND `siteid` = ?";
	
	@Override
	public void execute(Dao<T, Long> dao) throws SQLException {
		for (POKey key : poKeys) {
			// potrans is matched on positeid, while poline is matched on siteid; both are given
			// the key's site id.
			GenericRawResults<String[]>results = dao.queryRaw(SELECTSQL,key.getPoNum(), key.getPoLineNum(), key.getSiteId());
			// The probe is needed because SUM over no rows yields NULL; without it, a line with no
			// transactions would get NULL instead of 0.00.
			if (results != null && results.getFirstResult() != null) {
				dao.updateRaw(UPDATESQL, key.getPoNum(), key.getPoLineNum(), key.getSiteId(), key.getPoNum(), key.getPoLineNum(), key.getSiteId());
			} else {
				dao.updateRaw(UPDATESQL_ZERO, key.getPoNum(), key.getPoLineNum(), key.getSiteId());
			}
		}
	}

}
