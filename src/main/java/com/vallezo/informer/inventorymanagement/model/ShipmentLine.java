/*
 * Describes one line of a shipment, stored by ORMLite in the shipmentline table and mapped to the
 * SHIPMENTLINE catalog object. It joins its shipment through an indexed shipmentid and its item
 * through both an ORMLite foreign reference and an itemnum/itemsetid pair sharing a compound
 * index. Several attributes use dotted names while their columns are flat. receivedQty is stored
 * without a catalog attribute, and isReceivable is neither stored nor mapped.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = ShipmentLine.CATALOG_NAME)
@DatabaseTable(tableName = "shipmentline")
public class ShipmentLine extends CatalogEntry {
    public static final String CATALOG_NAME = "SHIPMENTLINE";
    /**
     * Shared by itemNum and itemSetId so ORMLite creates one compound index over both columns.
     */
    private static final String IDX_ITEM_COMPOUND_LOOKUP = "shipmentline_item_compound_lookup_idx";

    /**
     * ORMLite stores only the item's id here; its other fields stay unset unless the object is
     * refreshed.
     */
    @DatabaseField(foreign = true) public Item item;

    @InformerAttribute(name = "FROMSITEID") @DatabaseField(columnName = "fromsiteid") public String fromSiteId;
    @InformerAttribute(name = "INVUSELINE.INSPECTIONREQUIRED") @DatabaseField(columnName = "inspectionrequired") public Boolean inspectionrequired;
    @InformerAttribute(name = "ITEMDESCRIPTION") @DatabaseField(columnName = "itemdescription") public String itemDescription;
    @InformerAttribute(name = "ITEMNUM") @DatabaseField(columnName = "itemnum",indexName = IDX_ITEM_COMPOUND_LOOKUP) public String itemNum;
    @InformerAttribute(name = "ITEMSETID") @DatabaseField(columnName = "itemsetid", indexName = IDX_ITEM_COMPOUND_LOOKUP) public String itemSetId;
    /**
     * Has no InformerAttribute, so it is not bound to a catalog attribute, although it is stored.
     */
    @DatabaseField(columnName = "receivedqty") public Double receivedQty;
    /**
     * The catalog attribute is COMMENTS while the column and field are remarks, so a search by
     * either name finds only one side.
     */
    @InformerAttribute(name = "COMMENTS") @DatabaseField(columnName = "remarks") public String remarks;
    @InformerAttribute(name = "INVUSELINESPLIT.ROTASSETNUM") @DatabaseField(columnName = "rotassetnum") public String rotassetnum;
    @InformerAttribute(name = "INVUSELINESPLIT.ROTASSET.SERIALNUM") @DatabaseField(columnName = "rotassetserialnum") public String serialNum;
    @InformerAttribute(name = "SHIPMENTID") @DatabaseField(columnName = "shipmentid", index = true) public Long shipmentId;
    @InformerAttribute(name = "SHIPMENTLINENUM") @DatabaseField(columnName = "shipmentlinenum") public String shipmentLineNum;
    @InformerAttribute(name = "SHIPMENTNUM") @DatabaseField(columnName = "shipmentnum") public String shipmentNum;
    @InformerAttribute(name = "SHIPPEDQTY") @DatabaseField(columnName = "shippedqty") public Double shippedQty;
    @InformerAttribute(name = "SITEID") @DatabaseField(columnName = "siteid") public String siteId;
    @InformerAttribute(name = "INVUSELINE.TOCONDITIONCODE") @DatabaseField(columnName = "toconditioncode") public String toConditionCode;
    @InformerAttribute(name = "INVUSELINE.TOLOT") @DatabaseField(columnName = "tolot") public String toLot;
    @InformerAttribute(name = "TOSTORELOC") @DatabaseField(columnName = "tostoreloc") public String toStoreLoc;

    /**
     * Has no DatabaseField, so it is not stored and starts false on each loaded row.
     */
    public boolean isReceivable;
}
