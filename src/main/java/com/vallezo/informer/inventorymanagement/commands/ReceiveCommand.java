/*
 * Receives purchase-order lines into stock in the local database, and can undo the receipt.
 * executeLocally loads the PO lines for the command's site and PO number and matches each usage
 * line to one by line number. For PO lines not marked issue, it finds or builds a balance in the
 * user's default site and storeroom and raises available inventory. Lines that need inspection, or
 * whose item is rotating, become a waiting POTrans and add to pendingQty; the others save the
 * balance and add to receivedQty. rollback reverses exactly these changes, using the values
 * executeLocally wrote onto each usage line (clientid, matRecTransClientId, inventoryIdLocal).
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
import com.vallezo.informer.inventorymanagement.model.POLine;
import com.vallezo.informer.inventorymanagement.model.POTrans;
import com.vallezo.informer.inventorymanagement.utility.CommandClientId;
import com.vallezo.informer.model.AbstractNotificationCommand;
import com.vallezo.informer.model.Catalog;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.QueueContext;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The annotation name is the same string as COMMAND, which getName returns.
 */
@InformerCommand(name = "IIMFRAMEWORK-RECEIVE")
public class ReceiveCommand extends AbstractNotificationCommand {

    public static final String COMMAND = "IIMFRAMEWORK-RECEIVE";
    /**
     * The {@link InventoryUsageLine}s of this {@link ReceiveCommand}
     */
    public Collection<InventoryUsageLine> lines = new ArrayList<>();
    /**
     * Serialized, and also the text that getDescription returns.
     */
    @InformerAttribute(exclude = false, name = "description")
    public String description;
    @InformerAttribute(name = "transactiondate")
    public Date transactionDate;
    @InformerAttribute(name = "ponum")
    public String ponum;
    /**
     * Used here only to find PO lines; balances are placed in the user's default site instead.
     */
    @InformerAttribute(name = "siteid")
    public String siteid;
    @InformerAttribute(name = "orgid")
    public String orgid;
    /**
     * Balance lookups use each PO line's conditionCode, not this field.
     */
    @InformerAttribute(name = "conditioncode")
    public String conditioncode;
    @InformerAttribute(name = "packingslipnum")
    public String packingslipnum;
    @InformerAttribute(name = "remarks")
    public String remarks;
    /**
     * A command-level id; rollback works from the per-line clientid values instead.
     */
    @InformerAttribute(name = "clientid")
    public Long clientid;
    @InformerAttribute(name = "revision")
    public String revision;

    /**
     * Default Constructor
     */
    public ReceiveCommand() {
        super();
        // Matches the "IIMFRAMEWORK" notification used below when looking up Catalog rows.
        setProfileName("IIMFRAMEWORK");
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
        return description;
    }

    /**
     * Runs this commands business logic on the given Queue context
     *
     * @param queueContext the context for the local command queue
     */
    @Override
    public void executeLocally(QueueContext queueContext) throws ISException {
        // The base class work runs before any local changes.
        super.executeLocally(queueContext);
        // Held once in a local variable; later calls in this method still also go through
        // queueContext.
        InformerClient cl = queueContext.getInformerClient();

        try {
            Dao<Balance, Long> balDao = cl.getCatalogDao(Balance.class);
            Dao<POTrans, Long> poDao = cl.getCatalogDao(POTrans.class);
            Dao<POLine, Long> poLineDao = cl.getCatalogDao(POLine.class);

            // Rollback filters by the same site and PO, using upper-case column names.
            Where where = poLineDao.queryBuilder().where().eq("siteid", this.siteid).and().eq("ponum", this.ponum);
            List<POLine> poLineList = where.query();
            // A null or empty lines collection skips all work and only logs a warning.
            if (lines != null && lines.size() != 0) {
                // Keyed by poLineNum; if two PO lines share a number, the later one replaces the
                // earlier.
                Map<Object, POLine> map = new HashMap<>();
                for (POLine line : poLineList) {
                    //create map that will allow us to easily find the many different poLineItems I
                    //may be working with
                    map.put(line.poLineNum, line);
                }

                for (InventoryUsageLine iul : lines) {

                    // Matched on the usage line's linenum against the poLineNum keys.
                    POLine poline = map.get(iul.linenum);
                    // Site and storeroom of the receipt come from the user preferences
                    SharedPreferences prefs = SharedPreferenceGetter.getUserPreferences(queueContext.getContext());

                    // The receipt's site and storeroom come from the default_site and
                    // default_storeroom preferences, not from the command's siteid.
                    String tmpSiteId = prefs.getString("default_site", "");
                    String tmpStoreroom = prefs.getString("default_storeroom", "");

                    Balance bal = null;
                    // A usage line with no itemnum skips balances and POTrans entirely; only its
                    // PO line is written back below.
                    if (iul.itemnum != null) {

                        // PO lines marked issue touch no storeroom balance, so bal stays null for
                        // them.
                        if (!poline.issue) {

                            // Looks up the balance by the PO line's item and condition code and
                            // the usage line's target bin and lot.
                            bal = Balance.findBalance(balDao, tmpSiteId, tmpStoreroom, poline.itemNum, iul.toBinNum, iul.toLotNum, poline.conditionCode);

                            if (bal != null) {
                                cl.getCatalogDao(Item.class).refresh(bal.item);
                                // A rotating item adds exactly 1 per usage line; otherwise qty
                                // times conversion is added, so qty 2 with conversion 12 adds 24.
                                if (bal.item.rotating) {
                                    bal.curBal++;
                                } else {
                                    bal.curBal = bal.curBal + iul.qty * poline.conversion;
                                }
                            } else {
                                // When no balance exists, a new one is built here; it is saved
                                // only at createOrUpdate below, and only if the line does not go
                                // to inspection.
                                bal = new Balance();
                                // The negative local id is what rollback's "0 or below" test uses
                                // to decide whether to delete the balance.
                                bal.setRecordId(-System.currentTimeMillis());
                                bal.binNum = iul.toBinNum;
                                bal.lotNum = iul.toLotNum;
                                bal.itemNum = iul.itemnum;
                                bal.curBal = iul.qty * poline.conversion;
                                bal.location = tmpStoreroom;
                                bal.siteId = tmpSiteId;
                                bal.itemDescription = poline.description;
                                bal.conditionCode = poline.conditionCode;
                                // The description from the PO line is replaced just below by the
                                // item's own description.
                                bal.item = cl.getCatalogDao(Item.class).queryBuilder().where().eq("itemnum", bal.itemNum).queryForFirst();

                                bal.itemDescription = bal.item.description;

                                bal.inventory = cl.getCatalogDao(Inventory.class).queryBuilder().where().eq("itemnum", bal.itemNum)
                                        .and().eq("siteid", bal.siteId).and().eq("location", bal.location).queryForFirst();

                                // With no Inventory row for the item at that site and storeroom,
                                // the whole receipt stops with an ISException.
                                if (bal.inventory == null) {

                                    Constants.INFORMER_APP_LOGGER.debug("Inventory for this balance in unavailable.  This needs to exist at this site and location before we can receive this item.");
                                    throw new ISException("Inventory for this balance in unavailable.  This needs to exist at this site and location before we can receive this item.");
                                }
                                bal.inventoryId = bal.inventory.getRecordId();
                                // Attaches the BALANCE catalog row of the IIMFRAMEWORK
                                // notification.
                                bal.setCatalog(cl.getCatalogDao(Catalog.class).queryBuilder().where().eq("notification", "IIMFRAMEWORK").and().eq("name", "BALANCE").queryForFirst());
                            }
                            // Reloads the item for both found and newly built balances before
                            // rotating is read.
                            queueContext.getInformerClient().getCatalogDao(Item.class).refresh(bal.item);
                            // Raises availability by 1 for a rotating item, otherwise by qty times
                            // conversion; this happens before the inspection decision, so
                            // inspected lines are raised too, which is why their inventory id is
                            // kept below.
                            Inventory.adjustAvailableInventory(queueContext.getInformerClient().getCatalogDao(Inventory.class), bal.inventory.getId(), (bal.item.rotating ? 1d : iul.qty * poline.conversion));
                        }
                        // Rotating items always require inspection
                        if (poline.inspectionRequired || (bal != null && bal.item.rotating)) {
                            // The waiting receipt for inspection or asset entry is created in the
                            // database right away.
                            POTrans trans = new POTrans();
                            // Stores the raw received qty, without the unit conversion.
                            trans.receiptQuantity = iul.qty;
                            trans.poNum = poline.poNum;
                            trans.poLineNum = poline.poLineNum;
                            trans.poSiteId = poline.siteId;
                            // WINSP when the PO line requires inspection; otherwise the line got
                            // here because the item is rotating, so WASSET.
                            trans.status = (poline.inspectionRequired ? "WINSP" : "WASSET");
                            // A negative, time-based local id.
                            trans.setRecordId(-System.currentTimeMillis());
                            trans.setCatalog(queueContext.getInformerClient().getCatalogDao(Catalog.class).queryBuilder().where().eq("notification", "IIMFRAMEWORK").and().eq("name", "POTRANS").queryForFirst());
                            // An existing balance that was raised above is not saved on this path.
                            poDao.create(trans);

                            // Encodes "POTRANS" and the new id; rollback decodes it to delete this
                            // record.
                            iul.matRecTransClientId = new CommandClientId("POTRANS", trans.getId()).getCommandClientId();
                            // Keeps the inventory whose available balance rose above, for rollback.
                            if (bal != null) {
                                iul.inventoryIdLocal = bal.inventory.getId();
                            }
                            // pendingQty grows by the raw qty, matching receiptQuantity.
                            poline.pendingQty = poline.pendingQty + iul.qty;
                            Constants.INFORMER_APP_LOGGER.debug("Locally created MatRecTrans");
                        } else {
                            if (!poline.issue) {
                                // Inserts a newly built balance or updates the one that was found.
                                balDao.createOrUpdate(bal);
                                // clientid is set only on this path, so rollback adjusts the
                                // balance only for lines received straight into stock.
                                iul.clientid = new CommandClientId("BALANCE", bal.getId()).getCommandClientId();
                                // A null received quantity is treated as 0 before adding.
                                if (poline.receivedQty == null) {
                                    poline.receivedQty = 0d;
                                }
                                poline.receivedQty = poline.receivedQty + iul.qty;
                                Constants.INFORMER_APP_LOGGER.debug("Locally created Balance");
                            }
                        }
                    }
                    // Every usage line writes its PO line back, including lines without an
                    // itemnum.
                    poLineDao.update(poline);
                }
            } else {
                Constants.INFORMER_APP_LOGGER.warn("Could not find any PO lines");
            }
        } catch (SQLException e) {
            // SQL failures are rethrown as a persistence exception with a fixed message.
            throw new ISPersistenceException("Error creating Balance locally", e);
        }
    }

    /**
     * Rolls this commands business logic back on the given queue context
     *
     * @param queueContext the context for the local command queue
     */
    @Override
    public void rollback(QueueContext queueContext) throws ISException {
        // The base class rollback runs before the local data is reversed.
        super.rollback(queueContext);
        try {
            Dao<Balance, Long> balDao = queueContext.getInformerClient().getCatalogDao(Balance.class);
            Dao<POTrans, Long> poDao = queueContext.getInformerClient().getCatalogDao(POTrans.class);
            Dao<POLine, Long> poLineDao = queueContext.getInformerClient().getCatalogDao(POLine.class);

            // Filters on the command's site and PO number, like executeLocally.
            Where where = poLineDao.queryBuilder().where().eq("SITEID", this.siteid).and().eq("PONUM", this.ponum);
            List<POLine> poLineList = where.query();
            // This checks the PO lines found, not the usage lines.
            if (poLineList != null && poLineList.size() != 0) {
                Map<Object, POLine> map = new HashMap<>();
                for (POLine line : poLineList) {
                    map.put(line.poLineNum, line);
                }
                for (InventoryUsageLine iul : lines) {

                    POLine poline = map.get(iul.linenum);
                    // Only lines that executeLocally saved as a balance carry a clientid.
                    if (iul.clientid != null) {

                        Long dbId = new CommandClientId(iul.clientid).getDbClientId();
                        // Loads the balance by the local id decoded from clientid.
                        Balance bal = balDao.queryForId(dbId);
                        queueContext.getInformerClient().getCatalogDao(Item.class).refresh(bal.item);
                        // Takes back the same amount executeLocally added: 1 for a rotating item,
                        // otherwise qty times conversion.
                        Inventory.adjustAvailableInventory(queueContext.getInformerClient().getCatalogDao(Inventory.class), bal.inventory.getId(), (bal.item.rotating ? -1d : -iul.qty * poline.conversion));
                        // The balance is reduced by the converted quantity. One still carrying its
                        // local record id (0 or below) is deleted once nothing remains on it.
                        bal.curBal = bal.curBal - (iul.qty * poline.conversion);
                        if (bal.getRecordId() <= 0L && bal.curBal <= 0) {
                            balDao.deleteById(dbId);
                        } else {
                            balDao.update(bal);
                        }
                        // Takes back the raw qty that executeLocally added to receivedQty.
                        poline.receivedQty = poline.receivedQty - iul.qty;
                    }
                    // Only lines that went to inspection carry a POTrans id, and those into a storeroom
                    // also the inventory whose available balance they raised.
                    if (iul.matRecTransClientId != null) {
                        // Deletes the waiting POTrans that executeLocally created for this line.
                        poDao.deleteById(new CommandClientId(iul.matRecTransClientId).getDbClientId());
                        if (iul.inventoryIdLocal != null) {
                            // No balance is at hand on this path, so the item is looked up by the
                            // PO line's itemnum to read its rotating flag.
                            Item item = queueContext.getInformerClient().getCatalogDao(Item.class).queryBuilder().where().eq("itemnum", new SelectArg(poline.itemNum)).queryForFirst();
                            // Reverses the availability raised before the POTrans was made: 1 for
                            // a rotating item, otherwise qty times conversion.
                            Inventory.adjustAvailableInventory(queueContext.getInformerClient().getCatalogDao(Inventory.class), iul.inventoryIdLocal, (item.rotating ? -1d : -iul.qty * poline.conversion));
                        }
                        // Takes back the raw qty added to pendingQty.
                        poline.pendingQty = poline.pendingQty - iul.qty;
                    }
                    // The PO line is written back for every usage line, whether or not either
                    // branch above ran.
                    poLineDao.update(poline);
                }
            } else {
                Constants.INFORMER_APP_LOGGER.warn("Could not find any PO lines");
            }
        } catch (SQLException e) {
            // SQL failures are rethrown as a persistence exception naming the failed rollback.
            throw new ISPersistenceException("Failed to roll back Receive", e);
        }
    }
}
