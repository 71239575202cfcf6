/*
 * Describes a purchase order line that ORMLite stores in the poline table, binding each field with
 * an InformerAttribute to an attribute of the POLINE catalog object. Item and Inventory links are
 * kept twice, as ORMLite foreign references and as plain id or key columns. Boxed types let any
 * mapped value stay null when absent. pendingQty is stored but has no catalog attribute, while
 * isReceivable is neither stored nor mapped.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = POLine.CATALOG_NAME)
@DatabaseTable(tableName = "poline")
public class POLine extends CatalogEntry {
    /**
     * Shared by the class annotation and any code naming the catalog object, so the two cannot
     * drift apart.
     */
    public static final String CATALOG_NAME = "POLINE";
    /**
     * Given to both itemNum and itemSetId, so ORMLite builds one compound index over the pair
     * rather than two separate ones, serving lookups that filter on both.
     */
    private static final String IDX_ITEM_COMPOUND_LOOKUP = "poline_item_compound_lookup_idx";

    /**
     * For foreign fields ORMLite stores only the referenced row's id, in a column of its own apart
     * from inventoryid below, and leaves the object's other fields unset unless it is refreshed.
     */
    @DatabaseField(foreign = true) public Item item;
    @DatabaseField(foreign = true) public Inventory inventory;

    @InformerAttribute(name = "ASSETNUM") @DatabaseField(columnName="assetnum") public String assetnum;
    @InformerAttribute(name = "CONDITIONCODE") @DatabaseField(columnName="conditioncode") public String conditionCode;
    @InformerAttribute(name = "CONVERSION") @DatabaseField(columnName="conversion") public Double conversion;
    @InformerAttribute(name = "DESCRIPTION") @DatabaseField(columnName="description") public String description;
    @InformerAttribute(name = "GLDEBITACCT") @DatabaseField(columnName="gldebitacct") public String glDebitAcct;
    @InformerAttribute(name = "ISSUE") @DatabaseField(columnName="issue") public Boolean issue;
    /**
     * index=true gives this column its own single-column index, so lines can be found by inventory
     * id without a full scan.
     */
    @InformerAttribute(name = "INVENTORY.INVENTORYID") @DatabaseField(columnName="inventoryid", index=true) public Long inventoryId;
    @InformerAttribute(name="ITEMNUM") @DatabaseField(columnName="itemnum", indexName=IDX_ITEM_COMPOUND_LOOKUP) public String itemNum;
    @InformerAttribute(name="ITEMSETID") @DatabaseField(columnName="itemsetid", indexName=IDX_ITEM_COMPOUND_LOOKUP) public String itemSetId;
    @InformerAttribute(name="LINETYPE") @DatabaseField(columnName="linetype") public String lineType;
    @InformerAttribute(name = "LOCATION") @DatabaseField(columnName="location") public String location;
    @InformerAttribute(name = "ORDERQTY") @DatabaseField(columnName="orderqty") public Double orderQty;
    @InformerAttribute(name = "ORDERUNIT") @DatabaseField(columnName="orderunit") public String orderUnit;
    /**
     * Indexed so the lines of one purchase order can be fetched by its id.
     */
    @InformerAttribute(name = "POREV.POID") @DatabaseField(columnName="poid", index=true) public Long poId;
    @InformerAttribute(name = "PONUM") @DatabaseField(columnName="ponum") public String poNum;
    @InformerAttribute(name="POLINENUM") @DatabaseField(columnName="polinenum") public String poLineNum;
    @InformerAttribute(name = "REVISIONNUM") @DatabaseField(columnName="revisionnum") public String revisionNum;
    @InformerAttribute(name = "RECEIVEDQTY") @DatabaseField(columnName="receivedqty") public Double receivedQty;
    @InformerAttribute(name = "SITEID") @DatabaseField(columnName="siteid") public String siteId;
    @InformerAttribute(name = "INSPECTIONREQUIRED") @DatabaseField(columnName="inspectionrequired") public Boolean inspectionRequired;
    @InformerAttribute(name = "STORELOC") @DatabaseField(columnName="storeloc") public String storeroom;
    @InformerAttribute (name = "TOSITEID") @DatabaseField(columnName = "tositeid") public String toSiteId;
    @InformerAttribute (name = "WONUM") @DatabaseField(columnName = "wonum") public String wonum;

    // computed fields
    @DatabaseField(columnName = "pendingqty") public Double pendingQty;
    /**
     * Has no DatabaseField, so ORMLite neither writes nor reads it; a loaded row starts with false
     * until code sets it.
     */
    public boolean isReceivable;
}
