/*
 * Maps ITEM catalog records onto the local item table. itemsetid and itemnum share a named
 * compound index for lookups by item set and number. Balances for the item are reached lazily
 * through a foreign collection tied to Balance.item. The item's id comes from the inherited record
 * id rather than from a field of its own.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = Item.CATALOG_NAME)
@DatabaseTable(tableName = "item")
public class Item extends CatalogEntry {
    public static final String CATALOG_NAME = "ITEM";
    /**
     * itemsetid and itemnum share this name, forming one compound index. The name differs from
     * the index names of Balance, POLine and ShipmentLine, so they never collide.
     */
    private static final String IDX_ITEM_COMPOUND_LOOKUP = "item_compound_lookup_idx";

    @InformerAttribute(name = "CLASSSTRUCTUREID")
    @DatabaseField(columnName = "classstructureid")
    public String classStructureID;

    @InformerAttribute(name = "ITEMSETID")
    @DatabaseField(columnName = "itemsetid", indexName = IDX_ITEM_COMPOUND_LOOKUP)
    public String itemSetId;

    @InformerAttribute(name = "DESCRIPTION")
    @DatabaseField(columnName = "description")
    public String description;

    @InformerAttribute(name = "DESCRIPTION_LONGDESCRIPTION")
    @DatabaseField(columnName = "description_longdescription")
    public String longDescription;

    @InformerAttribute(name = "ITEMNUM")
    @DatabaseField(columnName = "itemnum", indexName = IDX_ITEM_COMPOUND_LOOKUP)
    public String itemNum;

    @InformerAttribute(name = "ISSUEUNIT")
    @DatabaseField(columnName = "issueunit")
    public String issueUnit;

    @DatabaseField(columnName = "orderunit")
    @InformerAttribute(name = "ORDERUNIT")
    public String orderUnit;

    /**
     * Boolean wrapper, so an unset value is null rather than false; Balance keeps its own
     * primitive itemrotating copy.
     */
    @DatabaseField(columnName = "rotating")
    @InformerAttribute(name = "ROTATING")
    public Boolean rotating;

    @DatabaseField(columnName = "conditionenabled")
    @InformerAttribute(name = "CONDITIONENABLED")
    public Boolean conditionEnabled;

    /**
     * Starts at -1 on every newly constructed Item until a value is assigned or loaded.
     */
    @DatabaseField(columnName = "imglibid")
    @InformerAttribute(name = "IMGLIB.IMGLIBID")
    public Long imglibid = -1L;
    /**
     * Not persisted or mapped; volatile makes writes from one thread visible to reads in others.
     */
    public volatile Long tmpPreviousImgLibId;

    /**
     * Loaded only when iterated, through the foreign item field of Balance.
     */
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Balance> balances;

    @InformerAttribute(name = "LOTTYPE")
    @DatabaseField(columnName = "lottype")
    public String lotType;

    @InformerAttribute(name = "ITEMTYPE")
    @DatabaseField(columnName = "itemtype")
    public String itemType;

    @InformerAttribute(name = "COMMODITYGROUP.DESCRIPTION")
    @DatabaseField(columnName = "commoditygroup")
    public String commodityGroup;

    /**
     * Column name commondities differs from the field name; queries must use the column name as
     * written.
     */
    @InformerAttribute(name = "COMMODITIES.DESCRIPTION")
    @DatabaseField(columnName = "commondities")
    public String commodity;

    /**
     * Returns the inherited record id, so the item id and the catalog record id are the same
     * value.
     */
    public long getItemId() {
        return getRecordId();
    }
}
