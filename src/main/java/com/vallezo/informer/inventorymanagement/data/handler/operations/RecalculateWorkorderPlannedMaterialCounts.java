/*
 * For each work order id, sets the workorder row's numplanned to the count of invreserve rows
 * referencing that work order; a work order with no reservations gets 0.
 */
package com.vallezo.informer.inventorymanagement.data.handler.operations;

import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;

public final class RecalculateWorkorderPlannedMaterialCounts<T> implements OrmLiteCatalogDataHandler.CatalogTransaction.Operation<T> {
	
	private final Collection<Long> workorderIds;
	
	public RecalculateWorkorderPlannedMaterialCounts(Collection<Long> workorderIds) {
		this.workorderIds = workorderIds;
	}

	private static final String UPDATESQL = "UPDATE `workorder` SET `numplanned` = (SELECT COUNT(*) FROM `invreserve` WHERE `workorderid` = ?) WHERE `recordid` = ?";
			
	@Override
	public void execute(Dao<T, Long> dao) throws SQLException {
		for (Long workorderId : workorderIds) {
			String recordId = String.valueOf(workorderId.longValue());
			// The first placeholder is the subquery's workorderid and the second is the target
			// recordid; both take the same id.
			dao.updateRaw(UPDATESQL, recordId, recordId);
		}
	}
}
