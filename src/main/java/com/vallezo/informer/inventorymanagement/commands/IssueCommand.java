/*
 * Issues stock from a storeroom to a work order in the local database, and can undo that issue.
 * executeLocally walks each usage line. For each one it lowers the matching balance, adjusts
 * available inventory according to whether and how the line is reserved, moves any rotating asset
 * to the work order's location, and creates a local actual-material record whose encoded client id
 * is written back onto the line. rollback reverses the same steps line by line and reads that
 * stored client id to delete the actual-material record, so it relies on the values executeLocally
 * left on the lines. After every line, updateWO recounts the work order's open actuals and planned
 * materials.
 */
package com.vallezo.informer.inventorymanagement.commands;

import android.text.TextUtils;

import com.vallezo.informer.Constants;
import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerCommand;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.persist.SqlPersistenceException;
import com.vallezo.informer.inventorymanagement.model.ActualMaterial;
import com.vallezo.informer.inventorymanagement.model.Asset;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.PlannedMaterial;
import com.vallezo.informer.inventorymanagement.model.WorkOrder;
import com.vallezo.informer.inventorymanagement.utility.CommandClientId;
import com.vallezo.informer.inventorymanagement.utility.ObjUtils;
import com.vallezo.informer.model.AbstractNotificationCommand;
import com.vallezo.informer.model.Catalog;
import com.vallezo.informer.service.QueueContext;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The annotation name is the same string as COMMAND, which getName returns.
 */
@InformerCommand(name = "IIMFRAMEWORK-ISSUE")
public class IssueCommand extends AbstractNotificationCommand {
    public static final String COMMAND = "IIMFRAMEWORK-ISSUE";
    /**
     * The {@link InventoryUsageLine}s of this {@link IssueCommand}
     */
    public Collection<InventoryUsageLine> lines = new ArrayList<>();
    /**
     * Excluded as an attribute, yet it is still the text that getDescription returns.
     */
    @InformerAttribute(exclude = true, name = "commanddescription")
    public String commandDescription;
    /**
     * Sent as fromconditioncode; the balance lookups use each line's own conditioncode, not this
     * field.
     */
    @InformerAttribute(name = "fromconditioncode")
    public String conditioncode;
    @InformerAttribute(name = "transactiondate")
    public Date transactionDate;
    @InformerAttribute(name = "wonum")
    public String wonum;
    @InformerAttribute(name = "storeroom")
    public String storeroom;
    @InformerAttribute(name = "siteid")
    public String siteid;
    /**
     * All work order and material queries in this class filter on siteid, not on this field.
     */
    @InformerAttribute(name = "wositeid")
    public String wositeid;
    @InformerAttribute(name = "issueto")
    public String issueto;

    /**
     * Default Constructor
     */
    public IssueCommand() {
        super();
        // Matches the "IIMFRAMEWORK" notification used below when looking up Catalog rows.
        setProfileName("IIMFRAMEWORK");
    }

    public void addLine(InventoryUsageLine line) {
        this.lines.add(line);
    }

    public Collection<InventoryUsageLine> getLines() {
        return this.lines;
    }

    @Override
    public String getName() {
        return COMMAND;
    }

    @Override
    public String getDescription() {
        return commandDescription;
    }

    /**
     * Runs this commands business logic on the given Queue context
     *
     * @param queueContext the context for the local command queue
     */
    @Override
    public void executeLocally(QueueContext queueContext) throws ISException {
        // The base class work runs before any balance or material changes.
        super.executeLocally(queueContext);
        try {
            Dao<Balance, Long> balDao = queueContext.getInformerClient().getCatalogDao(Balance.class);
            Dao<ActualMaterial, Long> actualDao = queueContext.getInformerClient().getCatalogDao(ActualMaterial.class);
            Dao<PlannedMaterial, Long> plannedDao = queueContext.getInformerClient().getCatalogDao(PlannedMaterial.class);

            for (InventoryUsageLine iul : this.lines) {

                // Site and storeroom come from the command; item, bin, lot and condition code come
                // from the usage line.
                Balance bal = Balance.findBalance(balDao, this.siteid, storeroom, iul.itemnum, iul.binnum, iul.lotNum, iul.conditioncode);
                // For example, a curBal of 10 and a qty of 3 leave 7.
                bal.curBal = bal.curBal - iul.qty;
                // Loads the item so that bal.item.rotating is populated before the availability
                // adjustments below read it.
                queueContext.getInformerClient().getCatalogDao(Item.class).refresh(bal.item);

                // An unreserved line (invReserveId -1) lowers available inventory by qty, or by
                // exactly 1 for a rotating item whatever the qty; for example, qty 3 of a
                // non-rotating item gives -3.
                if (iul.invReserveId == -1)
                    Inventory.adjustAvailableInventory(queueContext.getInformerClient().getCatalogDao(Inventory.class), bal.inventory.getId(), (bal.item.rotating ? -1d : -iul.qty));

                //update balance.curBal locally
                balDao.update(bal);

                // Queried again on every line; the work order's location feeds the asset move and
                // the actual-material record.
                WorkOrder wo = queueContext.getInformerClient().getCatalogDao(WorkOrder.class).queryBuilder().where().eq("SITEID", this.siteid).and().eq("WONUM", this.wonum).queryForFirst();

                // For a reserved line, how much availability drops depends on the reservation type
                // of the PlannedMaterial whose recordid equals invReserveId.
                if (iul.invReserveId != -1) {
                    PlannedMaterial pm = plannedDao.queryBuilder().where().eq("recordid", iul.invReserveId).queryForFirst();
                    if (pm != null) {
                        pm.resType = ObjUtils.defaultIfNull(pm.resType, "");
                        // Soft, approved-soft and backorder reservations lower availability by the
                        // full qty, the same as unreserved lines.
                        if (pm.resType.equalsIgnoreCase("SOFT") || pm.resType.equalsIgnoreCase("APSOFT") || pm.resType.equalsIgnoreCase("BACKORDER"))
                            Inventory.adjustAvailableInventory(queueContext.getInformerClient().getCatalogDao(Inventory.class), bal.inventory.getId(), (bal.item.rotating ? -1d : -iul.qty));
                        // For hard reservations only the part issued beyond reservedQty lowers
                        // availability: reservedQty 5 and qty 8 give -3, while qty 4 gives no
                        // adjustment.
                        if ((pm.resType.equalsIgnoreCase("HARD") || pm.resType.equalsIgnoreCase("APHARD")) && iul.qty > pm.reservedQty)
                            Inventory.adjustAvailableInventory(queueContext.getInformerClient().getCatalogDao(Inventory.class), bal.inventory.getId(), (bal.item.rotating ? -1d : pm.reservedQty - iul.qty));
                        //update balance.curBal locally
                        balDao.update(bal);

                        // This can go negative, for example 5 - 8 = -3; rollback reads that
                        // negative value to restore the excess before adding qty back.
                        pm.reservedQty = pm.reservedQty - iul.qty;
                        plannedDao.update(pm);
                    } else {
                        // A missing reservation is only logged; the balance was already lowered
                        // and the actual-material record is still created.
                        Constants.INFORMER_APP_LOGGER.error("Fail to get PlannedMaterial with invreserveid %d", iul.invReserveId);
                    }
                }

                // A rotating asset is moved to the work order's location with no bin.
                if (!TextUtils.isEmpty(iul.rotatingassetnum)) {
                    Asset.moveAsset(queueContext.getInformerClient().getCatalogDao(Asset.class), iul.rotatingassetnum, iul.itemnum, bal.siteId, wo.location, null);
                }

                // Taken from the "ISSUE" user preference, defaulting to "ISSUE"; updateWO reads
                // the same key, so the records created here are counted only under the same
                // preference value.
                String issueType = SharedPreferenceGetter.getUserPreferences(queueContext.getContext()).getString("ISSUE", "ISSUE");

                ActualMaterial am = new ActualMaterial();
                am.quantity = iul.qty;
                // A zero returned quantity lets updateWO count this record whenever quantity is
                // above zero.
                am.qtyReturned = 0d;
                am.item = bal.item;
                am.inventory = bal.inventory;
                am.inventoryId = bal.inventoryId;
                am.assetNum = iul.rotatingassetnum;
                am.binNum = bal.binNum;
                am.conditionCode = bal.conditionCode;
                am.lotNum = bal.lotNum;
                am.siteId = bal.siteId;
                am.description = bal.itemDescription;
                am.itemNum = bal.itemNum;
                am.woNum = this.wonum;
                am.issueType = issueType;
                am.workOrder = wo;
                am.workOrderId = wo.getRecordId();
                am.location = wo.location;
                // A negative id based on the current time, the form this code gives locally
                // created rows; ReceiveCommand's rollback treats ids of 0 or below as local.
                am.setRecordId(-System.currentTimeMillis());
                // Attaches the ACTUALMATERIAL catalog row of the IIMFRAMEWORK notification.
                am.setCatalog(queueContext.getInformerClient().getCatalogDao(Catalog.class).queryBuilder().where().eq("notification", "IIMFRAMEWORK").and().eq("name", "ACTUALMATERIAL").queryForFirst());
                actualDao.create(am);

                // Encodes the "ACTUALMATERIAL" type and the new local id; rollback decodes it with
                // getDbClientId to delete this exact record.
                iul.clientid = new CommandClientId("ACTUALMATERIAL", am.getId()).getCommandClientId();
                //update number of actuals/planned
                this.updateWO(actualDao, plannedDao, queueContext);
            }
        } catch (SQLException e) {
            throw new SqlPersistenceException(e);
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
            Dao<ActualMaterial, Long> actualDao = queueContext.getInformerClient().getCatalogDao(ActualMaterial.class);
            Dao<PlannedMaterial, Long> plannedDao = queueContext.getInformerClient().getCatalogDao(PlannedMaterial.class);

            for (InventoryUsageLine iul : lines) {
                // Uses the same key fields as executeLocally, so the same balance is found.
                Balance bal = Balance.findBalance(balDao, this.siteid, this.storeroom, iul.itemnum, iul.binnum, iul.lotNum, iul.conditioncode);
                // Returns the issued quantity, for example 7 + 3 = 10.
                bal.curBal = bal.curBal + iul.qty;
                queueContext.getInformerClient().getCatalogDao(Item.class).refresh(bal.item);
                balDao.update(bal);

                // Gives back 1 for a rotating item or qty otherwise, mirroring the unreserved
                // branch of executeLocally.
                if (iul.invReserveId == -1)
                    Inventory.adjustAvailableInventory(queueContext.getInformerClient().getCatalogDao(Inventory.class), bal.inventory.getId(), (bal.item.rotating ? 1d : iul.qty));

                if (iul.invReserveId != -1) {
                    PlannedMaterial pm = plannedDao.queryBuilder().where().eq("recordid", iul.invReserveId).queryForFirst();
                    if (pm != null) {

                        pm.resType = ObjUtils.defaultIfNull(pm.resType, "");
                        // SOFT, APSOFT and BACKORDER are given back here.
                        if (pm.resType.equalsIgnoreCase("SOFT") || pm.resType.equalsIgnoreCase("APSOFT") || pm.resType.equalsIgnoreCase("BACKORDER"))
                            Inventory.adjustAvailableInventory(queueContext.getInformerClient().getCatalogDao(Inventory.class), bal.inventory.getId(), (bal.item.rotating ? 1d : iul.qty));
                        // reservedQty is below zero only when more than the reservation was
                        // issued; in that case the overdrawn amount is given back, for example 3
                        // when reservedQty is -3.
                        if ((pm.resType.equalsIgnoreCase("HARD") || pm.resType.equalsIgnoreCase("APHARD")) && pm.reservedQty < 0)
                            Inventory.adjustAvailableInventory(queueContext.getInformerClient().getCatalogDao(Inventory.class), bal.inventory.getId(), (bal.item.rotating ? 1d : -pm.reservedQty));

                        //update balance.curBal locally
                        balDao.update(bal);

                        // Restores the reservation, for example -3 + 8 = 5.
                        pm.reservedQty = pm.reservedQty + iul.qty;
                        plannedDao.update(pm);
                    } else {
                        Constants.INFORMER_APP_LOGGER.error("Fail to get PlannedMaterial with invreserveid %d", iul.inventoryId);
                    }
                }
                if (!TextUtils.isEmpty(iul.rotatingassetnum)) {
                    // The asset goes back to the balance's storeroom location and bin.
                    Asset.moveAsset(queueContext.getInformerClient().getCatalogDao(Asset.class), iul.rotatingassetnum, iul.itemnum, bal.siteId, bal.location, bal.binNum);
                }
                // Deletes the actual-material record whose id executeLocally encoded into the
                // line's clientid.
                actualDao.deleteById(new CommandClientId(iul.clientid).getDbClientId());

                //update number of actuals/planned
                this.updateWO(actualDao, plannedDao, queueContext);
            }
        } catch (SQLException e) {
            throw new SqlPersistenceException(e);
        }
    }

    /**
     * Update numActuals/numPlanned of wo
     */
    private void updateWO(Dao<ActualMaterial, Long> actualMaterialDao, Dao<PlannedMaterial, Long> plannedMaterialDao, QueueContext queueContext) throws SQLException {
        // Recomputes the counters from the current table contents rather than adjusting them step
        // by step, so the same method serves both execute and rollback.
        Dao<WorkOrder, Long> workOrderDao = queueContext.getInformerClient().getCatalogDao(WorkOrder.class);
        // If no work order matches, nothing is updated; if several match, only the first is
        // changed.
        List<WorkOrder> workOrderList = workOrderDao.queryBuilder().where().eq("SITEID", siteid).and().eq("WONUM", wonum).query();
        if (workOrderList.size() > 0) {
            String issueType = SharedPreferenceGetter.getUserPreferences(queueContext.getContext()).getString("ISSUE", "ISSUE");
            // Only actuals with the preferred issue type are counted.
            List<ActualMaterial> actualMaterialList = actualMaterialDao.queryBuilder().where().eq("SITEID", siteid).and().eq("WONUM", wonum).and().eq("ISSUETYPE", issueType).query();
            long numActuals = 0;
            for (ActualMaterial am : actualMaterialList) {
                // A record counts while part of it remains unreturned or when qtyReturned is null;
                // quantity 4 with 4 returned is skipped, while 4 with 1 returned counts.
                if (am.qtyReturned == null || am.quantity - am.qtyReturned > 0) {
                    numActuals = numActuals + 1;
                }
            }
            // Reservations that were fully drawn down or overdrawn (reservedqty 0 or below) drop
            // out of numPlanned.
            List<PlannedMaterial> plannedMaterialList = plannedMaterialDao.queryBuilder().where().eq("SITEID", siteid).and().eq("WONUM", wonum).and().gt("reservedqty", 0).query();
            workOrderList.get(0).numActuals = numActuals;
            workOrderList.get(0).numPlanned = plannedMaterialList.size();
            workOrderDao.update(workOrderList.get(0));
        }
    }
}
