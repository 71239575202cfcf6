/*
 * Ships inventory out of a storeroom. For each line, executeLocally finds the Balance in
 * fromSiteId and fromStoreroom by item, condition code, lot and fromBinNum, lowers curBal by qty
 * and lowers available inventory. It also clears the location and bin of any rotating asset on the
 * line. rollback finds the same balance through Balance.findBalance, adds qty back, restores
 * available inventory and moves the asset back into that balance's location and bin.
 */
package com.vallezo.informer.inventorymanagement.commands;

import android.text.TextUtils;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerCommand;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.persist.SqlPersistenceException;
import com.vallezo.informer.inventorymanagement.model.Asset;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.model.AbstractNotificationCommand;
import com.vallezo.informer.service.QueueContext;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@InformerCommand(name=ShipCommand.COMMAND)
public class ShipCommand extends AbstractNotificationCommand {
	public static final String COMMAND = "IIMFRAMEWORK-SHIP";

	@InformerAttribute(name="fromsiteid")
	public String fromSiteId;

	@InformerAttribute(name="fromstoreroom")
	public String fromStoreroom;

	@InformerAttribute(name="tositeid")
	public String toSiteId;

	@InformerAttribute(name="carrier")
	public String carrier;

	@InformerAttribute(name="packingslipnum")
	public String packingslipnum;

	@InformerAttribute(name="transactiondate")
	public Date transactionDate;

	public Collection<InventoryUsageLine> lines = new ArrayList<InventoryUsageLine>();

	public ShipCommand() {
		super();
		setProfileName("IIMFRAMEWORK");
	}

	public void addLine(InventoryUsageLine l) {
		lines.add(l);
	}

	@Override
	public String getDescription() {
		return "Shipping " + lines.size() + " items";
	}

	@Override
	public void executeLocally(QueueContext context) throws ISException {
		super.executeLocally(context);

		try {
			final Dao<Balance, Long> bDao = context.getInformerClient().getCatalogDao(Balance.class);
			// Execution looks up balances in the fromSiteId and fromStoreroom fields, the same ones
			// that rollback restores.
			for(InventoryUsageLine l: lines) {
				// A null condition code, lot or bin on the line selects rows where that column is
				// null, instead of comparing the column with null.
				Where<Balance, Long> w = bDao.queryBuilder().where();
				w = w.eq("SITEID", fromSiteId);
				w = w.and().eq("LOCATION", fromStoreroom);
				w = w.and().eq("ITEMNUM", l.itemnum);
				if(l.conditioncode != null) {
					w = w.and().eq("CONDITIONCODE", l.conditioncode);
				} else {
					w = w.and().isNull("CONDITIONCODE");
				}
				if(l.lotNum != null) {
					w = w.and().eq("LOTNUM", l.lotNum);
				} else {
					w = w.and().isNull("LOTNUM");
				}
				if (l.fromBinNum != null) {
					w = w.and().eq("BINNUM", l.fromBinNum);
				} else {
					w = w.and().isNull("BINNUM");
				}
				// The first matching balance is used when several rows fit the keys.
				Balance b = w.queryForFirst();
				b.curBal -= l.qty;
				bDao.update(b);

				Dao<Item, Long> itemDao = context.getInformerClient().getCatalogDao(Item.class);
				itemDao.refresh(b.item);

				// The refresh above ensures b.item.rotating reflects the stored item. For a
				// rotating item, available inventory drops by exactly 1 whatever qty is, while
				// curBal still drops by qty. For example, qty 3 lowers available inventory by 3
				// for a plain item and by 1 for a rotating one.
				Inventory.adjustAvailableInventory(context.getInformerClient().getCatalogDao(Inventory.class), b.inventory.getId(), b.item.rotating ? -1 : -l.qty);

				if (!TextUtils.isEmpty(l.rotatingassetnum)) {
					// Null location and bin mean the asset is no longer held in any storeroom bin.
					Asset.moveAsset(context.getInformerClient().getCatalogDao(Asset.class), l.rotatingassetnum, l.itemnum, b.siteId, null, null);
				}
			}
		} catch (SQLException e) {
			throw new SqlPersistenceException(e);
		}
	}

	@Override
	public void rollback(QueueContext context) throws ISException {
		super.rollback(context);

		try {
			final Dao<Balance, Long> bDao = context.getInformerClient().getCatalogDao(Balance.class);
			for(InventoryUsageLine l: lines) {
				Balance b = Balance.findBalance(bDao, fromSiteId, fromStoreroom, l.itemnum, l.fromBinNum, l.lotNum, l.conditioncode);
				// When no balance is found, the line is skipped entirely, including its asset
				// move.
				if(b != null) {

					b.curBal += l.qty;

					Dao<Item, Long> itemDao = context.getInformerClient().getCatalogDao(Item.class);
					itemDao.refresh(b.item);

					// Mirrors execution: a rotating item adds back 1, and any other item adds back
					// qty.
					Inventory.adjustAvailableInventory(context.getInformerClient().getCatalogDao(Inventory.class), b.inventory.getId(),  b.item.rotating ? 1 : l.qty);

					bDao.update(b);

					if(!TextUtils.isEmpty(l.rotatingassetnum)) {
						Asset.moveAsset(context.getInformerClient().getCatalogDao(Asset.class), l.rotatingassetnum, l.itemnum, b.siteId, b.location, b.binNum);
					}
				}
			}
		} catch (SQLException e) {
			throw new SqlPersistenceException(e);
		}
	}

	@Override
	public String getName() {
		return COMMAND;
	}
}
