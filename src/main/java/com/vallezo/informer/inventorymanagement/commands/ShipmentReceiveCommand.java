/*
 * Applies a shipment receipt to the local database and can undo it. executeLocally matches each
 * queued InventoryUsageLine to a ShipmentLine of the same site and shipment by line number. It
 * adds the line quantity to a balance in the user's default site and storeroom, creating the
 * balance when none matches. It then raises available inventory and the shipment line's received
 * quantity, and writes a ShipTrans record. Encoded ids of the balance and the transaction are
 * stored on each line, and rollback reads them back to reverse the same steps, so rollback depends
 * on executeLocally having run on the same line objects.
 */
package com.vallezo.informer.inventorymanagement.commands;

import android.content.SharedPreferences;

import com.vallezo.informer.Constants;
import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerCommand;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISPersistenceException;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.ShipTrans;
import com.vallezo.informer.inventorymanagement.model.ShipmentLine;
import com.vallezo.informer.inventorymanagement.utility.CommandClientId;
import com.vallezo.informer.model.AbstractNotificationCommand;
import com.vallezo.informer.model.Catalog;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.QueueContext;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@InformerCommand(name = ShipmentReceiveCommand.COMMAND)
public class ShipmentReceiveCommand extends AbstractNotificationCommand {
	/**
	 * Used by the annotation above and returned by getName, so the registered name and the
	 * reported name always agree.
	 */
	public static final String COMMAND = "IIMFRAMEWORK-SHIPMENTRECEIVE";

	@InformerAttribute(name = "shipmentnum")
	public String shipmentNum;

	@InformerAttribute(name = "siteid")
	public String siteid;

	@InformerAttribute(name = "orgid")
	public String orgid;

	@InformerAttribute(name = "transactiondate")
	public Date transactionDate;

	/**
	 * Lines to receive, filled through addLine rather than as an annotated attribute. Each line's
	 * linenum must match a shipmentLineNum of this shipment, and executeLocally writes clientid
	 * and matRecTransClientId back into it.
	 */
	public Collection<InventoryUsageLine> lines;

	public ShipmentReceiveCommand() {
		super();
		// Same IIMFRAMEWORK value that the catalog lookups below use as the notification.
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
		return "Receiving " + lines.size() + " Shipment lines";
	}

	@Override
	public void executeLocally(QueueContext context) throws ISException{
		super.executeLocally(context);
        InformerClient client=context.getInformerClient();
		try {

			Dao balanceDao = client.getCatalogDao(Balance.class);
			Dao shipmentLineDao=client.getCatalogDao(ShipmentLine.class);
			Dao shipTransDao=client.getCatalogDao(ShipTrans.class);
			// Every shipment line of this site and shipment is loaded once, so each usage line is
			// matched in memory instead of by one query per line.
			List<ShipmentLine> poLines = shipmentLineDao.queryBuilder().where().eq("SITEID", this.siteid).and().eq("SHIPMENTNUM", this.shipmentNum).query();

			if (lines == null || lines.size() == 0){
				Constants.INFORMER_APP_LOGGER.warn("Could not find any PO lines");
				return;
			}else {
                    // Keyed by shipmentLineNum; if two shipment lines share a number, the later
                    // one in query order wins.
                    Map<String, ShipmentLine> map = new HashMap<String, ShipmentLine>();
                    for (ShipmentLine pl : poLines) {
                        map.put(pl.shipmentLineNum, pl);
                    }

                for (InventoryUsageLine line : lines) {
                    ShipmentLine gPoline = map.get(line.linenum);
                    // Receipts always go to the user's default site and storeroom from
                    // preferences, not to siteid; both become an empty string when unset.
                    SharedPreferences prefs = SharedPreferenceGetter.getUserPreferences(context.getContext());
                    String defaultSiteId = prefs.getString("default_site", "");
                    String defaultStoreroom=prefs.getString("default_storeroom", "");
                    // The lookup key is the shipment line's item plus the usage line's destination
                    // bin, lot and condition code; null means there is no balance yet at that
                    // spot.
                    Balance balance = Balance.findBalance(balanceDao, defaultSiteId, defaultStoreroom, gPoline.itemNum, line.toBinNum, line.toLotNum, line.conditioncode);
                    if (balance != null) {
                        // For an existing balance, curBal 10 and qty 4 give 14.
                        balance.curBal+=line.qty;
                    } else {
                        balance = new Balance();
                        // A negative record id marks the balance as created locally; rollback
                        // deletes, rather than decrements, a balance whose record id is zero or
                        // less.
                        balance.setRecordId(-System.currentTimeMillis());
                        balance.binNum = line.toBinNum;
                        balance.itemNum = line.itemnum;
                        balance.curBal = line.qty;
                        balance.location = defaultStoreroom;
                        balance.siteId = defaultSiteId;
                        balance.lotNum = line.toLotNum;
                        balance.conditionCode = line.conditioncode;
                        balance.item = client.getCatalogDao(Item.class).queryBuilder().where().eq("ITEMNUM", balance.itemNum).queryForFirst();
                        balance.itemDescription = balance.item.description;
                        // Inventory is matched by item, default site and default storeroom.
                        // Without it this line is refused with an ISException before its balance
                        // is saved, while lines earlier in the loop stay written.
                        balance.inventory = client.getCatalogDao(Inventory.class).queryBuilder().where().eq("itemnum", balance.itemNum).and().eq("siteid", balance.siteId).and().eq("location", balance.location).queryForFirst();
                        if (balance.inventory == null) {
                            Constants.INFORMER_APP_LOGGER.debug("Inventory for this balance in unavailable.  This needs to exist at this site and location before we can receive this item.");
                            throw new ISException("Inventory for this balance in unavailable.  This needs to exist at this site and location before we can receive this item.");
                        }
                        balance.inventoryId = balance.inventory.getRecordId();
                        // New balances need the BALANCE catalog entry of the IIMFRAMEWORK
                        // notification; this lookup runs once for each new balance.
                        balance.setCatalog(client.getCatalogDao(Catalog.class).queryBuilder().where().eq("notification", "IIMFRAMEWORK").and().eq("name", "BALANCE").queryForFirst());
                    }
                    // Reloads the item so the rotating flag read below comes from the database,
                    // including for balances returned by findBalance.
                    client.getCatalogDao(Item.class).refresh(balance.item);
                    // Available inventory rises by one for a rotating item whatever the quantity,
                    // and by the quantity otherwise. For example, qty 3 gives +1.0 when rotating
                    // and +3.0 when not, while curBal above rises by 3 either way.
                    Inventory.adjustAvailableInventory(context.getInformerClient().getCatalogDao(Inventory.class), balance.inventory.getId(), balance.item.rotating ? 1.0 : line.qty);
                    // A line never received before has a null receivedQty; starting from 0.0
                    // avoids unboxing null, so qty 4 then gives 4.0.
                    if (gPoline.receivedQty == null) {
                        gPoline.receivedQty = 0.0;
                    }
                    gPoline.receivedQty += line.qty;
                     // createOrUpdate inserts the new balance or updates the one that was found.
                     balanceDao.createOrUpdate(balance);
                    shipmentLineDao.update(gPoline);
                    // Encodes the table name and balance id so rollback can reach this exact
                    // balance again.
                    line.clientid=new CommandClientId("BALANCE",balance.getId()).getCommandClientId();

                    // record the shipment transaction locally
                    ShipTrans trans=new ShipTrans();
                    trans.siteId=defaultSiteId;
                    trans.receiptQuantity=line.qty;
                    trans.shipmentLineId=gPoline.getRecordId();
                    trans.shipmentLineNum=gPoline.shipmentLineNum;
                    trans.shipmentNum=gPoline.shipmentNum;
                    // The negative record id marks the transaction as local, in the same way as
                    // the balance.
                    trans.setRecordId(-System.currentTimeMillis());
                    trans.setCatalog(client.getCatalogDao(Catalog.class).queryBuilder().where().eq("notification", "IIMFRAMEWORK").and().eq("name", "SHIPTRANS").queryForFirst());
                    shipTransDao.create(trans);
                    // Stored so that rollback can delete this transaction by id.
                    line.matRecTransClientId=new CommandClientId("SHIPTRANS",trans.getId()).getCommandClientId();

                    Constants.INFORMER_APP_LOGGER.debug("Locally created Balance");
                }
            }
		} catch (SQLException e) {
			throw new ISPersistenceException("Error creating Balance locally", e);

		}
    }

    /**
     * Reverses executeLocally using the ids it stored on each line. A line without a clientid was
     * never applied, so its balance and shipment line are left alone.
     */
    @Override
    public void rollback(QueueContext context) throws ISException {
        super.rollback(context);
        InformerClient client=context.getInformerClient();

        try {

            Dao balanceDao=client.getCatalogDao(Balance.class);
            Dao shipmentLineDao=client.getCatalogDao(ShipmentLine.class);
            Dao shipTransDao=client.getCatalogDao(ShipTrans.class);
            List<ShipmentLine> poLines = shipmentLineDao.queryBuilder().where().eq("SITEID", this.siteid).and().eq("SHIPMENTNUM", this.shipmentNum).query();
            if (lines ==null||lines.size()==0) {
                Constants.INFORMER_APP_LOGGER.warn("Could not find any PO lines");
                return;
            }else {
                Map<String, ShipmentLine> mapOfPOLinesMap = new HashMap<String, ShipmentLine>();
                for (ShipmentLine pl : poLines) {
                    mapOfPOLinesMap.put(pl.shipmentLineNum, pl);
                }
                for (InventoryUsageLine line : lines) {
                    if (line.clientid!=null) {
                        Long id = new CommandClientId(line.clientid).getDbClientId();
                        Balance balance = (Balance) balanceDao.queryForId(id);
                        // If the balance no longer exists, the inventory step is skipped but the
                        // shipment line is still reduced below.
                        if (balance!=null) {
                            context.getInformerClient().getCatalogDao(Item.class).refresh(balance.item);
                            // Takes back what executeLocally added: -1.0 for a rotating item, and
                            // minus the quantity otherwise.
                            Inventory.adjustAvailableInventory(context.getInformerClient().getCatalogDao(Inventory.class), balance.inventory.getId(), balance.item.rotating ? -1.0 : -line.qty);
                            // Otherwise only this line's quantity is taken off, so curBal 14 minus
                            // qty 4 gives 10.
                            if (balance.getRecordId() <= 0) {
                                // this is a dummy record still
                                balanceDao.deleteById(id);
                            } else {
                                balance.curBal -= line.qty;
                                balanceDao.update(balance);
                            }
                        }

                        ShipmentLine gPoline = mapOfPOLinesMap.get(line.linenum);
                         // Reverses the received quantity, so 4.0 minus 4 returns to 0.0.
                         gPoline.receivedQty-= line.qty;
                        shipmentLineDao.update(gPoline);
                    }
                    // Checked separately from clientid, since executeLocally sets this id later in
                    // the loop than clientid.
                    if(line.matRecTransClientId!=null){
                        Long id = new CommandClientId(line.matRecTransClientId).getDbClientId();
                        shipTransDao.deleteById(id);
                    }
                }
            }
        } catch (SQLException e) {
            throw new ISPersistenceException("Failed to roll back Receive",e);
        }
    }

}
