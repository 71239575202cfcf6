/*
 * Describes a receipt transaction against a shipment line, stored by ORMLite in the shiptrans
 * table and mapped to the SHIPTRANS catalog object. It points to its line by an indexed numeric id
 * and also carries the shipment and line numbers as strings.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = ShipTrans.CATALOG_NAME)
@DatabaseTable(tableName = "shiptrans")
public class ShipTrans extends CatalogEntry {
    public static final String CATALOG_NAME = "SHIPTRANS";

    /**
     * Indexed so the transactions of one shipment line can be found by its id; the attribute name
     * is dotted while the column is flat.
     */
    @InformerAttribute(name = "SHIPMENTLINE.SHIPMENTLINEID") @DatabaseField(columnName = "shipmentlineid", index = true) public Long shipmentLineId;
    @InformerAttribute(name = "SHIPMENTLINENUM") @DatabaseField(columnName = "shipmentlinenum") public String shipmentLineNum;
    @InformerAttribute(name = "SHIPMENTNUM") @DatabaseField(columnName = "shipmentnum") public String shipmentNum;
    @InformerAttribute(name = "SITEID") @DatabaseField(columnName = "siteid") public String siteId;
    @InformerAttribute(name = "STATUS") @DatabaseField(columnName = "status") public String status;
    @InformerAttribute(name = "RECEIPTQUANTITY") @DatabaseField(columnName = "receiptquantity") public Double receiptQuantity;
}
