/*
 * Maps each record of the ACTUALMATERIAL catalog onto a row of the local ORMLite table
 * actualmaterial. Each persisted field carries two names: the remote attribute through
 * InformerAttribute and the local column through DatabaseField. Related records appear twice: as a
 * plain indexed id column filled from a remote attribute, and as an ORMLite foreign object
 * reference with no remote attribute. The asset field has neither annotation, so it lives only in
 * memory on the loaded object.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = ActualMaterial.CATALOG_NAME)
@DatabaseTable(tableName = "actualmaterial")
public class ActualMaterial extends CatalogEntry {
  public static final String CATALOG_NAME = "ACTUALMATERIAL";

    /**
     * The remote attribute ROTASSETNUM lands in assetNum, so the Java name and the attribute name
     * differ here.
     */
    @InformerAttribute(name = "ROTASSETNUM")
    @DatabaseField(columnName = "rotassetnum")
    public String assetNum;

    @InformerAttribute(name = "CONDITIONCODE")
    @DatabaseField(columnName = "conditioncode")
    public String conditionCode;

    @InformerAttribute(name = "BINNUM")
    @DatabaseField(columnName = "binnum")
    public String binNum;

    // Quantity
    @InformerAttribute(name = "POSITIVEQUANTITY")
    @DatabaseField(columnName = "positivequantity")
    public Double quantity;

    /**
     * Stored as a nullable Double, so a record without a returned quantity keeps null rather than
     * zero.
     */
    @InformerAttribute(name = "QTYRETURNED")
    @DatabaseField(columnName = "qtyreturned")
    public Double qtyReturned;

    @InformerAttribute(name = "WONUM")
    @DatabaseField(columnName = "wonum")
    public String woNum;

    @InformerAttribute(name = "DESCRIPTION")
    @DatabaseField(columnName = "description")
    public String description;

    @InformerAttribute(name = "LOTNUM")
    @DatabaseField(columnName = "lotnum")
    public String lotNum;

    @InformerAttribute(name = "ISSUETYPE")
    @DatabaseField(columnName = "issuetype")
    public String issueType;

    @InformerAttribute(name = "SITEID")
    @DatabaseField(columnName = "siteid")
    public String siteId;

    @InformerAttribute(name = "LOCATION")
    @DatabaseField(columnName = "location")
    public String location;

    @InformerAttribute(name = "ITEMNUM")
    @DatabaseField(columnName = "itemnum")
    public String itemNum;

    /**
     * Indexed plain id column; queries that filter ActualMaterial by inventory can use it without
     * loading the Inventory object.
     */
    @InformerAttribute(name = "INVENTORY.INVENTORYID")
    @DatabaseField(columnName = "inventoryid", index = true)
    public Long inventoryId;
    /**
     * ORMLite foreign reference with no column name, so it gets its own default column
     * (inventory_id) apart from inventoryid; the two are not linked by this class.
     */
    @DatabaseField(foreign = true)
    public Inventory inventory;

    @InformerAttribute(name = "WORKORDER.WORKORDERID")
    @DatabaseField(columnName = "workorderid", index = true)
    public Long workOrderId;
    @DatabaseField(foreign = true)
    public WorkOrder workOrder;

    @InformerAttribute(name = "ITEM.ITEMID")
    @DatabaseField(columnName = "itemid", index = true)
    public Long itemId;
    @DatabaseField(foreign = true)
    public Item item;

    @InformerAttribute(name = "DESCRIPTION_LONGDESCRIPTION")
    @DatabaseField(columnName = "description_longdescription")
    public String longDescription;

    /**
     * No DatabaseField or InformerAttribute, so it is never stored in the table nor filled from
     * the catalog; it stays null until code sets it.
     */
    public Asset asset;

    @InformerAttribute(name = "CONDRATE")
    @DatabaseField(columnName = "condrate")
    public Double conditionRate;

}
