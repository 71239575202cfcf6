/*
 * Describes a purchase order header stored by ORMLite in the po table and mapped to the PO catalog
 * object. Two line counts are stored without catalog attributes, and two storeroom-scoped counts
 * exist only in memory.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = PurchaseOrder.CATALOG_NAME)
@DatabaseTable(tableName = "po")
public class PurchaseOrder extends CatalogEntry {
    public static final String CATALOG_NAME = "PO";

    @InformerAttribute(name = "DESCRIPTION") @DatabaseField(columnName="description") public String description;
    @InformerAttribute(name = "ORGID") @DatabaseField(columnName="orgid") public String orgId;
    @InformerAttribute(name = "PONUM") @DatabaseField(columnName="ponum") public String poNum;
    @InformerAttribute (name = "RECEIPTS") @DatabaseField(columnName="receipts") public String receipts;
    @InformerAttribute(name = "REVISIONNUM") @DatabaseField(columnName="revisionnum") public String revisionNum;
    @InformerAttribute(name = "STATUS") @DatabaseField(columnName="status") public String status;
    @InformerAttribute(name = "SITEID") @DatabaseField(columnName="siteid") public String siteId;
    @InformerAttribute(name = "STORELOC") @DatabaseField(columnName="storeloc") public String storeroom;

    /**
     * Primitive long, so an unset count reads as 0 rather than null; it has no catalog attribute.
     */
    @DatabaseField(columnName = "numlines") public long numLines;
    @DatabaseField(columnName = "numcompleted") public long numCompleted;

    // the following two are computed data
    public long numLinesForStoreroom;
    /**
     * Neither this nor numLinesForStoreroom has a DatabaseField, so both stay 0 on loaded rows
     * until code fills them in.
     */
    public long numCompletedForStoreroom;
}
