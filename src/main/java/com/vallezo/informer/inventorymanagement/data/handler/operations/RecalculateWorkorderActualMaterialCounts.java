/*
 * For each work order id, sets numactuals to the number of its actualmaterial rows that are issues
 * and not fully returned. Issue types are resolved through the ISSUETYP synonym domain, so any
 * value whose maxvalue is ISSUE counts.
 */
package com.vallezo.informer.inventorymanagement.data.handler.operations;

import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;

public final class RecalculateWorkorderActualMaterialCounts<T> implements OrmLiteCatalogDataHandler.CatalogTransaction.Operation<T> {

	private final Collection<Long> workorderIds;
	
	public RecalculateWorkorderActualMaterialCounts(Collection<Long> workorderIds) {
		this.workorderIds = workorderIds;
	}
	
	/**
	 * A row counts when nothing is returned, or when the returned amount is below the positive
	 * quantity; for example, 5 issued with 5 returned gives 0 and is excluded.
	 */
	private static final String UPDATESQL = "UPDATE `workorder` SET `numactuals` = (SELECT COUNT(*) FROM `actualmaterial` WHERE `workorderid` = ? AND `issuetype` in (SELECT `value` FROM `synonymdomain` WHERE `domainid` = 'ISSUETYP' AND `maxvalue` = 'ISSUE') AND (`qtyreturned` IS NULL OR (`positivequantity` - `qtyreturned`) > 0)) WHERE `recordid` = ?";
	
	@Override
	public void execute(Dao<T, Long> dao) throws SQLException {
		for (Long workorderId : workorderIds) {
			String recordId = String.valueOf(workorderId.longValue());
			dao.updateRaw(UPDATESQL, recordId, recordId);
		}
	}

}
