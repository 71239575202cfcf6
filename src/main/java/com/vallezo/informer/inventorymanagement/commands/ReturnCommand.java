/*
 * Returns issued material to a storeroom. For each InventoryUsageLine, executeLocally adds qty
 * back to the matching Balance and to available Inventory, and moves any rotating asset into that
 * balance's location and bin. It then adds qty to the linked ActualMaterial's qtyReturned and
 * recounts the work order's actuals. onPreServerExecution fills each line's matUseTransId and
 * inventoryId from the record ids of the rows its local ids point to. rollback subtracts the same
 * quantities, sends the asset back to the work order's location and recounts. updateWO serves both
 * paths and counts from stored qtyReturned, so it must follow the material update.
 */
package com.vallezo.informer.inventorymanagement.commands;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerCommand;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.persist.SqlPersistenceException;
import com.vallezo.informer.inventorymanagement.model.ActualMaterial;
import com.vallezo.informer.inventorymanagement.model.Asset;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.WorkOrder;
import com.vallezo.informer.model.AbstractNotificationCommand;
import com.vallezo.informer.service.QueueContext;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

@InformerCommand(name="IIMFRAMEWORK-RETURN")
public class ReturnCommand extends AbstractNotificationCommand {
	@InformerAttribute(name="siteid")
	public String siteid;

	@InformerAttribute(name="storeroom")
	public String storeroom;

	@InformerAttribute(name="wonum")
	public String wonum;

	@InformerAttribute(name="wositeid")
	public String wositeid;

	@InformerAttribute(name="issueto")
	public String issueto;

	@InformerAttribute(name="transactiondate")
	public Date transactionDate;

	@InformerAttribute(name="conditioncode")
	public String conditioncode;

	/**
	 * Holds only the material of the line most recently processed by executeLocally; rollback uses
	 * a local variable instead.
	 */
	private ActualMaterial material;

	public Collection<InventoryUsageLine> lines = new ArrayList<InventoryUsageLine>();

	public ReturnCommand() {
		super();
		setProfileName("IIMFRAMEWORK");
	}

	public void addLine(InventoryUsageLine l) {
		lines.add(l);
	}

	@Override
	public String getDescription() {
		return "Returning " + lines.size() + " items";
	}

	@Override
	public void executeLocally(QueueContext context) throws ISException {
		super.executeLocally(context);

		try {
			final Dao<Balance, Long> bDao = context.getInformerClient().getCatalogDao(Balance.class);
			final Dao<ActualMaterial, Long> mDao = context.getInformerClient().getCatalogDao(ActualMaterial.class);
			for(InventoryUsageLine l: lines) {
				// The site and storeroom come from the command, while item, bin, lot and condition
				// come from the line, so one return can touch several balances.
				Balance balance = Balance.findBalance(bDao, siteid, storeroom, l.itemnum, l.binnum, l.lotNum, l.conditioncode);
				// For example, returning 3 against a curBal of 10 leaves 13.
				balance.curBal += l.qty;
				bDao.update(balance);

				Dao<Item, Long> itemDao = context.getInformerClient().getCatalogDao(Item.class);
				itemDao.refresh(balance.item);

				Inventory.adjustAvailableInventory(context.getInformerClient().getCatalogDao(Inventory.class), balance.inventory.getId(),  l.qty);

				if(!TextUtils.isEmpty(l.rotatingassetnum)) {
					Asset.moveAsset(context.getInformerClient().getCatalogDao(Asset.class), l.rotatingassetnum, l.itemnum, balance.siteId, balance.location, balance.binNum);
				}

				// Decrement the amount of actuals used on the workorder for this material
				material = (ActualMaterial) mDao.queryBuilder().where().eq("id", l.matUseTransIdLocal).queryForFirst();
				// A material that has never been returned has a null qtyReturned, so the first
				// return starts it at this line's qty. For example, null plus 2 gives 2, and a
				// later return of 3 gives 5.
				if(material.qtyReturned != null) material.qtyReturned += l.qty;
				else material.qtyReturned = l.qty;
				mDao.update(material);
				// Check and update actuals count on WO *this needs called after material is updated as it is counted with 'material.qtyReturned'*
				updateWO(mDao, context);
			}
		} catch (SQLException e) {
			throw new SqlPersistenceException(e);
		}
	}

	@Override
	public void onPreServerExecution(QueueContext context) throws ISException {
		super.onPreServerExecution(context);

		try {
			final Dao<ActualMaterial, Long> mDao = context.getInformerClient().getCatalogDao(ActualMaterial.class);
			final Dao<Inventory, Long> iDao = context.getInformerClient().getCatalogDao(Inventory.class);

			for(InventoryUsageLine l: lines) {
				ActualMaterial m = mDao.queryBuilder().where().eq("id", l.matUseTransIdLocal).queryForFirst();
				// Replaces the local row references with server record ids taken from the stored
				// rows.
				l.matUseTransId = m.getRecordId();

				Inventory i = iDao.queryBuilder().where().eq("id", l.inventoryIdLocal).queryForFirst();
				l.inventoryId = i.getRecordId();
			}

		} catch (SQLException ex) {
			throw new SqlPersistenceException(ex);
		}
	}

	@Override
	public void rollback(QueueContext context) throws ISException {
		super.rollback(context);

		try {
			final Dao<Balance, Long> bDao = context.getInformerClient().getCatalogDao(Balance.class);
			final Dao<ActualMaterial, Long> mDao = context.getInformerClient().getCatalogDao(ActualMaterial.class);
			for(InventoryUsageLine l: lines) {
				Balance balance = Balance.findBalance(bDao, siteid, storeroom, l.itemnum, l.binnum, l.lotNum, l.conditioncode);
				// Undoes the execution increment. For example, 13 minus 3 brings the balance back
				// to 10.
				balance.curBal -= l.qty;

				Dao<Item, Long> itemDao = context.getInformerClient().getCatalogDao(Item.class);
				itemDao.refresh(balance.item);

				Inventory.adjustAvailableInventory(context.getInformerClient().getCatalogDao(Inventory.class), balance.inventory.getId(),  -l.qty);

				bDao.update(balance);

				// ROLL BACK EVERYTHING WE CHANGED

				if(!TextUtils.isEmpty(l.rotatingassetnum)) {
					Dao<WorkOrder, Long> wDao = context.getInformerClient().getCatalogDao(WorkOrder.class);
					WorkOrder wo = wDao.queryBuilder().where().eq("SITEID", siteid).and().eq("WONUM", wonum).queryForFirst();
					// The asset goes back to the work order's location with no bin. When no work
					// order matches, the asset is left where it is.
					if(wo != null) Asset.moveAsset(context.getInformerClient().getCatalogDao(Asset.class), l.rotatingassetnum, l.itemnum, balance.siteId, wo.location, null);
				}

				// increment the amount of actuals used on the workorder for this material
				ActualMaterial m = mDao.queryBuilder().where().eq("id", l.matUseTransIdLocal).queryForFirst();

				if(m != null) {
					// Takes back what execution added. For example, a qtyReturned of 5 after a
					// return of 3 goes back to 2.
					m.qtyReturned -= l.qty;
					mDao.update(m);
				}

				// check and update actuals count on WO
				updateWO(mDao, context);
			}
		} catch (SQLException e) {
			throw new SqlPersistenceException(e);
		}
	}

	/**
	 * Counts the ActualMaterial rows for this site and work order whose ISSUETYPE equals the
	 * user's "ISSUE" preference, which defaults to "ISSUE". A row counts when qtyReturned is null
	 * or quantity minus qtyReturned is positive. For example, quantities 4, 2 and 3 with
	 * qtyReturned values 4, null and 1 give a count of 2. The count is written to the first
	 * matching work order, and nothing happens when no work order matches.
	 */
	private void updateWO(Dao<ActualMaterial, Long> mDao,  QueueContext context) throws SQLException {
		Dao<WorkOrder, Long> wDao = context.getInformerClient().getCatalogDao(WorkOrder.class);
		List<WorkOrder> workorders = wDao.queryBuilder().where().eq("SITEID", siteid).and().eq("WONUM", wonum).query();

		if(workorders.size() > 0) {// there isn't always a workorder on return command
			SharedPreferences settings = SharedPreferenceGetter.getUserPreferences(context.getContext());
			final String issueType = settings.getString("ISSUE", "ISSUE");
			List<ActualMaterial> materials = mDao.queryBuilder().where().eq("SITEID", siteid).and().eq("WONUM", wonum).and().eq("ISSUETYPE", issueType) .query();

			long actualCount = 0l;
			for(ActualMaterial mtl: materials) {
				if(mtl.qtyReturned != null) {
					if(mtl.quantity - mtl.qtyReturned > 0) {
						actualCount++;
					}
				} else {
					actualCount++;
				}
			}

			// Only the first work order returned by the query is updated, even if several share
			// this site and number.
			workorders.get(0).numActuals = actualCount;
			wDao.update(workorders.get(0));
		}
	}

	@Override
	public String getName() {
		return "IIMFRAMEWORK-RETURN";
	}
}
