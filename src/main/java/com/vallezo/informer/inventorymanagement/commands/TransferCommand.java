/*
 * Moves stock between storerooms in the local database and can undo the move. For each line,
 * executeLocally finds the destination and source balances by site, storeroom, item, bin, lot and
 * condition code. It adds to the destination, creating a balance if none exists, subtracts from
 * the source, shifts available inventory the same way and moves a rotating asset to the
 * destination storeroom and bin. The destination balance id is encoded into the line's clientid.
 * rollback uses that id to reverse the destination, and it looks up the source again by its keys.
 */
package com.vallezo.informer.inventorymanagement.commands;

import android.text.TextUtils;

import com.vallezo.informer.Constants;
import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerCommand;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISPersistenceException;
import com.vallezo.informer.inventorymanagement.model.Asset;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.utility.CommandClientId;
import com.vallezo.informer.model.AbstractNotificationCommand;
import com.vallezo.informer.model.Catalog;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.QueueContext;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Random;

/**
 * The name is given as a literal equal to COMMAND, so changing one means changing the other.
 */
@InformerCommand(name = "IIMFRAMEWORK-TRANSFER")
public class TransferCommand extends AbstractNotificationCommand {
	public static final String COMMAND = "IIMFRAMEWORK-TRANSFER";
	
	@InformerAttribute(name = "clientid")
	public Long clientid;

	@InformerAttribute(name = "fromsiteid")
	public String fromSiteid;

	@InformerAttribute(name = "fromstoreroom")
	public String fromStoreroom;

	@InformerAttribute(name = "fromconditioncode")
	public String conditioncode;

	@InformerAttribute(name = "transactiondate")
	public Date transactionDate;

	/**
	 * Lines to transfer, filled through addLine; executeLocally writes each line's clientid, which
	 * rollback needs.
	 */
	public Collection<InventoryUsageLine> lines;

	public TransferCommand() {
		super();
		setProfileName("IIMFRAMEWORK");
		lines = new ArrayList<InventoryUsageLine>();
	}

	public void addLine(InventoryUsageLine line) {
		this.lines.add(line);
	}

	@Override
	public String getName() {
		return COMMAND;
	}

	@Override
	public String getDescription() {
		return "Transferring " + lines.size() + " items, from " + fromSiteid + " " + fromStoreroom;
	}

	@Override
	public void executeLocally(QueueContext context) throws ISException{
		super.executeLocally(context);

		InformerClient client=context.getInformerClient();
		try {

			Dao balanceDao = client.getCatalogDao(Balance.class);

			// With no lines, nothing is written and only a warning is logged.
			if (lines == null || lines.size() == 0) {
				Constants.INFORMER_APP_LOGGER.warn("Could not find any PO lines");
			}else {
			   for (InventoryUsageLine line : lines) {
                   // Both balances are looked up before any change, using the same item, lot and
                   // condition code but the destination bin and the source bin respectively.
                   Balance toBalance = Balance.findBalance(balanceDao, line.toSiteid, line.toStoreroom, line.itemnum, line.toBinNum, line.lotNum, line.conditioncode);
                    Balance fromBalance=Balance.findBalance(balanceDao,fromSiteid,fromStoreroom, line.itemnum,line.fromBinNum,line.lotNum,line.conditioncode);
			        if (toBalance != null) {
                        // A line naming a rotating asset moves exactly one unit whatever its qty;
                        // for example, qty 5 with an asset number adds 1.
                        if (line.rotatingassetnum==null){
                            toBalance.curBal += line.qty;
                        }else{
                            toBalance.curBal += 1;
                        }
						// Reloads the item so item.rotating is read from the database for the
						// inventory adjustment below.
						context.getInformerClient().getCatalogDao(Item.class).refresh(toBalance.item);
					} else {
                        toBalance = new Balance();
                        toBalance.setRecordId(-System.currentTimeMillis());
                        toBalance.binNum = line.toBinNum;
                        toBalance.itemNum = line.itemnum;
                         if (line.rotatingassetnum==null) {
                            toBalance.curBal = line.qty;
                        }else{
                            toBalance.curBal=1.0;
                        }
                        toBalance.location = line.toStoreroom;
                        toBalance.siteId = line.toSiteid;
                        toBalance.conditionCode = line.conditioncode;
                        toBalance.lotNum = line.lotNum;
                        toBalance.item = client.getCatalogDao(Item.class).queryBuilder().where().eq("ITEMNUM", toBalance.itemNum).queryForFirst();
                        toBalance.itemDescription = toBalance.item.description;
                        toBalance.inventory = client.getCatalogDao(Inventory.class).queryBuilder().where().eq("itemnum", toBalance.itemNum).and().eq("siteid", toBalance.siteId).and().eq("location", toBalance.location).queryForFirst();
                        toBalance.inventoryId = toBalance.inventory.getRecordId();
                        toBalance.setCatalog(client.getCatalogDao(Catalog.class).queryBuilder().where().eq("notification", "IIMFRAMEWORK").and().eq("name", "BALANCE").queryForFirst());
                        // Replaces the time-based id set above with the negated absolute value of
                        // a random long; rollback treats a record id of zero or less as a balance
                        // created here.
                        toBalance.setRecordId(Math.abs(new Random().nextLong()) * -1);
                    }
					// Destination available inventory rises by 1.0 for a rotating item or by qty
					// otherwise. This step tests item.rotating, while curBal above tests the
					// line's asset number.
					Inventory.adjustAvailableInventory(context.getInformerClient().getCatalogDao(Inventory.class), toBalance.inventory.getId(), toBalance.item.rotating ? 1.0 : line.qty);

                   // Without a source balance nothing is taken off and no asset is moved, although
                   // the destination still gains.
                   if (fromBalance!=null) {
                       if (line.rotatingassetnum == null) {
                           fromBalance.curBal -= line.qty;
                       } else {
                           fromBalance.curBal -= 1;
                       }
                       balanceDao.update(fromBalance);
                       context.getInformerClient().getCatalogDao(Item.class).refresh(fromBalance.item);
                       // Mirrors the destination step with negative amounts: -1.0 for a rotating
                       // item, and minus qty otherwise.
                       Inventory.adjustAvailableInventory(context.getInformerClient().getCatalogDao(Inventory.class), fromBalance.inventory.getId(), fromBalance.item.rotating ?  -1.0: -line.qty);
                        if (!TextUtils.isEmpty(line.rotatingassetnum)){
                            // Only a non-empty asset number moves the asset, to the destination
                            // storeroom and bin at the source balance's site.
                            Asset.moveAsset(context.getInformerClient().getCatalogDao(Asset.class),line.rotatingassetnum,line.itemnum,fromBalance.siteId,line.toStoreroom,line.toBinNum);
                        }
                    }
                   // The destination is saved after the source, inserting a new balance or
                   // updating the one that was found.
                   balanceDao.createOrUpdate(toBalance);
                   // Encodes the table name and destination balance id; rollback decodes it to
                   // reach the same row.
                   line.clientid=new CommandClientId("BALANCE",toBalance.getId()).getCommandClientId();
                    Constants.INFORMER_APP_LOGGER.debug("Locally created Balance");
                }
			}
		} catch (SQLException e) {
			throw new ISPersistenceException("Error creating Balance locally", e);
		}

	}
	/**
	 * Undoes executeLocally line by line, and every line needs the clientid set there. The source
	 * balance is found again by its keys because no id was stored for it.
	 */
	@Override
	public void rollback(QueueContext context) throws ISException{
		super.rollback(context);
		try {
			Dao balanceDao=context.getInformerClient().getCatalogDao(Balance.class);
			for(InventoryUsageLine line:   lines) {
                Long id = new CommandClientId(line.clientid).getDbClientId();
                Balance toBalance = (Balance) balanceDao.queryForId(id);
                context.getInformerClient().getCatalogDao(Item.class).refresh(toBalance.item);
                Inventory.adjustAvailableInventory(context.getInformerClient().getCatalogDao(Inventory.class), toBalance.inventory.getId(), toBalance.item.rotating ? -1.0 :-line.qty);
                // Otherwise the moved amount is subtracted: 1 for an asset line, or qty for other
                // lines, so curBal 7 minus qty 5 gives 2.
                if (toBalance.getRecordId() <= 0) {
                    // balance created locally and not yet synced
                    balanceDao.deleteById(id);
                } else {
                    toBalance.curBal -= line.rotatingassetnum == null ? line.qty : 1;
                    balanceDao.update(toBalance);
                }
                // Uses the same source keys as executeLocally; if no balance matches them now, the
                // source side is skipped.
                Balance fromBalance = Balance.findBalance(balanceDao, fromSiteid, fromStoreroom, line.itemnum, line.fromBinNum, line.lotNum, line.conditioncode);
                if (fromBalance != null) {
                    if (line.rotatingassetnum == null) {
                        fromBalance.curBal += line.qty;
                    }else{
                        fromBalance.curBal+=1;
                    }
                    balanceDao.update(fromBalance);
                    context.getInformerClient().getCatalogDao(Item.class).refresh(fromBalance.item);
                    // Gives available inventory back at the source: 1 for a rotating item, and qty
                    // otherwise.
                    Inventory.adjustAvailableInventory(context.getInformerClient().getCatalogDao(Inventory.class), fromBalance.inventory.getId(), fromBalance.item.rotating ?  1 : line.qty);
                    // Moves the asset back to the source storeroom and the line's bin.
                    if (!TextUtils.isEmpty(line.rotatingassetnum)){
                        Asset.moveAsset(context.getInformerClient().getCatalogDao(Asset.class),line.rotatingassetnum,line.itemnum,fromBalance.siteId,fromStoreroom,line.fromBinNum);
                    }
                }
            }
		} catch (SQLException e) {
			throw new ISPersistenceException("Failed to roll back Transfer" , e);
		}
	}

}
