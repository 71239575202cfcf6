/*
 * Describes a material reservation against a work order, stored by ORMLite in the invreserve table
 * and mapped to the INVRESERVE catalog object. Inventory, Item and WorkOrder are each linked both
 * through an ORMLite foreign reference and through an indexed numeric id column that carries a
 * dotted catalog attribute. Boxed types let any value stay null when absent.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = PlannedMaterial.CATALOG_NAME)
@DatabaseTable(tableName = "invreserve")
public class PlannedMaterial extends CatalogEntry {
    /**
     * The catalog and table names follow the reservation record rather than the class name, so
     * searches for the class name will not find them.
     */
    public static final String CATALOG_NAME = "INVRESERVE";

    /**
     * ORMLite stores only the referenced ids for these three, in columns apart from inventoryid,
     * itemid and workorderid below; only those three id columns are indexed.
     */
    @DatabaseField(foreign = true) public Inventory inventory;
    @DatabaseField(foreign = true) public Item item;
    @DatabaseField(foreign = true) public WorkOrder workOrder;

    @InformerAttribute(name = "ASSETNUM") @DatabaseField(columnName = "assetnum") public String assetNum;
    @InformerAttribute(name = "CONDITIONCODE") @DatabaseField(columnName = "conditioncode") public String conditionCode;
    @InformerAttribute(name = "DESCRIPTION") @DatabaseField(columnName = "description") public String description;
    @InformerAttribute(name = "INVENTORY.INVENTORYID") @DatabaseField(columnName = "inventoryid", index = true) public Long inventoryId;
    @InformerAttribute(name = "INVRESERVEID") @DatabaseField(columnName = "invreserveid") public Long invReserveId;
    @InformerAttribute(name = "ITEM.ITEMID") @DatabaseField(columnName = "itemid", index = true) public Long itemId;
    @InformerAttribute(name = "ITEMNUM") @DatabaseField(columnName = "itemnum") public String itemNum;
    @InformerAttribute(name = "ITEMQTY") @DatabaseField(columnName = "itemqty") public Double itemQty;
    @InformerAttribute(name = "LOCATION") @DatabaseField(columnName = "location") public String location;
    /**
     * Integer here, unlike the Long ids, so a request number too large for 32 bits will not fit.
     */
    @InformerAttribute(name = "REQUESTNUM") @DatabaseField(columnName = "requestnum") public Integer requestNum;
    @InformerAttribute(name = "RESTYPE") @DatabaseField(columnName = "restype") public String resType;
    @InformerAttribute(name = "RESERVEDQTY") @DatabaseField(columnName = "reservedqty") public Double reservedQty;
    @InformerAttribute(name = "SITEID") @DatabaseField(columnName = "siteid") public String siteId;
    @InformerAttribute(name = "STORELOCSITEID") @DatabaseField(columnName = "storelocsiteid") public String storelocSiteId;
    @InformerAttribute(name = "WONUM") @DatabaseField(columnName = "wonum") public String woNum;
    @InformerAttribute(name = "WORKORDER.WORKORDERID") @DatabaseField(columnName = "workorderid", index = true) public Long workOrderId;
}
