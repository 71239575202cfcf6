package com.vallezo.informer.inventorymanagement.data.handler.operations;

import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.Collection;

public final class RecalculateShipmentLineReceivedQty<T> implements OrmLiteCatalogDataHandler.CatalogTransaction.Operation<T> {
	
	private final Collection<Long> shipmentLineIds;

	public RecalculateShipmentLineReceivedQty(Collection<Long> shipmentLineIds) {
		this.shipmentLineIds = shipmentLineIds;
	}	
	
	private static final String SELECTSQL =
			"SELECT 1 WHERE EXISTS(SELECT 1 FROM `shiptrans` WHERE `shipmentlineid` = ? and (`status` = 'COMP' or `status` = 'WINSP'))";
			
	/**
	 * Only COMP and WINSP transactions add to the received quantity. The existence check uses the
	 * same statuses, so a line whose transactions all have other statuses gets 0.00.
	 */
	private static final String UPDATESQL =
			"UPDATE `shipmentline` SET `receivedqty` =        "
					+ "(SELECT SUM(`receiptquantity`) FROM `shiptrans` WHERE " + 
					"               `shipmentlineid` = ? and (`status` = 'COMP' or `status` = 'WINSP')) WHERE `recordid` = ?";
			
	private static final String UPDATESQL_ZERO =
			"UPDATE `shipmentline` SET `receivedqty` = 0.00 WHERE `recordid` = ?";
	@Override
	public void execute(Dao<T, Long> dao) throws SQLException {
		for (Long shipmentLineId : shipmentLineIds) {
			String recordId = String.valueOf(shipmentLineId.longValue());
			GenericRawResults<String[]> results = dao.queryRaw(SELECTSQL, recordId);
			// Any COMP or WINSP shiptrans row for the line selects the summing update. Otherwise the line is set
			// to 0.00, because SUM over no rows yields NULL.
			if (results != null && results.getFirstResult() != null) {
				dao.updateRaw(UPDATESQL, recordId, recordId);
			} else {
				dao.updateRaw(UPDATESQL_ZERO, recordId);
			}
		}
	}

}
