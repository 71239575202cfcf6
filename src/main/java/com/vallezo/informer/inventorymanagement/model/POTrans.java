/*
 * Describes a receipt transaction against a purchase order line, stored by ORMLite in the potrans
 * table and mapped to the POTRANS catalog object. The row is tied to its line only through the
 * site, PO number and line number strings, with no foreign reference.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = POTrans.CATALOG_NAME)
@DatabaseTable(tableName = "potrans")
public class POTrans extends CatalogEntry {
    public static final String CATALOG_NAME = "POTRANS";

    @InformerAttribute(name = "POSITEID") @DatabaseField(columnName = "positeid") public String poSiteId;
    @InformerAttribute(name = "PONUM") @DatabaseField(columnName = "ponum") public String poNum;
    @InformerAttribute(name = "POLINENUM") @DatabaseField(columnName = "polinenum") public String poLineNum;
    /**
     * Boxed Double, so a transaction without a quantity keeps null rather than 0.
     */
    @InformerAttribute(name = "RECEIPTQUANTITY") @DatabaseField(columnName = "receiptquantity") public Double receiptQuantity;
    @InformerAttribute(name = "STATUS") @DatabaseField(columnName = "status") public String status;
}
