/*
 * Describes a shipment header stored by ORMLite in the shipment table and mapped to the SHIPMENT
 * catalog object. Like PurchaseOrder, it keeps stored line and completion counts without catalog
 * attributes, plus storeroom-scoped counts that exist only in memory.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = Shipment.CATALOG_NAME)
@DatabaseTable(tableName = "shipment")
public class Shipment extends CatalogEntry {
    public static final String CATALOG_NAME = "SHIPMENT";

    @InformerAttribute(name = "CARRIER") @DatabaseField(columnName = "carrier") public String carrier;
    /**
     * The description comes from a dotted INVUSE attribute but is stored in the plain description
     * column.
     */
    @InformerAttribute(name = "INVUSE.DESCRIPTION") @DatabaseField(columnName = "description") public String description;
    @InformerAttribute(name = "FROMSITEID") @DatabaseField(columnName = "fromsiteid") public String fromSiteId;
    @InformerAttribute(name = "ORGID") @DatabaseField(columnName = "orgid") public String orgId;
    @InformerAttribute(name = "PACKINGSLIPNUM") @DatabaseField(columnName = "packingslipnum") public String packingSlipNum;
    /**
     * Kept as a String, so any date parsing or ordering has to be done by the caller.
     */
    @InformerAttribute(name = "SHIPDATE") @DatabaseField(columnName = "shipdate") public String shipDate;
    @InformerAttribute(name = "SHIPMENTNUM") @DatabaseField(columnName = "shipmentnum") public String shipmentNum;
    @InformerAttribute(name = "SITEID") @DatabaseField(columnName = "siteid") public String siteId;

    @DatabaseField(columnName = "numlines") public long numLines;
    @DatabaseField(columnName = "numcompleted") public long numCompleted;

    /**
     * This and the next count have no DatabaseField, so ORMLite never stores them and they read 0
     * after loading.
     */
    public long numLinesForStoreroom;
    public long numCompletedForStoreroom;
}
