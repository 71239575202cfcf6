/*
 * For each shipment id, sets the shipment row's numlines to its number of shipmentline rows and
 * numcompleted to the lines whose received quantity reaches the shipped quantity.
 */
package com.vallezo.informer.inventorymanagement.data.handler.operations;

import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;

public final class RecalculateShipmentLineCounts<T> implements OrmLiteCatalogDataHandler.CatalogTransaction.Operation<T> {
	
	private final Collection<Long> shipmentIds;
	
	public RecalculateShipmentLineCounts(Collection<Long> shipmentIds) {
		this.shipmentIds = shipmentIds;
	}
	
	private static final String UPDATESQL = "UPDATE `shipment` SET "
			+ "`numlines` = (SELECT COUNT(*) FROM `shipmentline` WHERE `shipmentid` = ?), "
			+ "    `numcompleted` = (SELECT COUNT(*) FROM `shipmentline` WHERE `shipmentid` = ? AND `receivedqty` IS NOT NULL AND `receivedqty` >= `shippedqty`)"
			+ " WHERE recordid = ?";
	
	@Override
	public void execute(Dao<T, Long> dao) throws SQLException {
		for (Long shipmentId : shipmentIds) {
			// The id is passed three times, matching the two subqueries and the outer WHERE.
			dao.updateRaw(UPDATESQL, String.valueOf(shipmentId), String.valueOf(shipmentId), String.valueOf(shipmentId));
		}
	}

}
