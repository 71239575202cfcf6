/*
 * Maps ITEMCONDITION catalog records onto the local itemcondition table, each tying a condition
 * code and description to an item by number, item set and item id. There are no foreign references
 * or indexes, so lookups match on these plain columns.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = ItemCondition.CATALOG_NAME)
@DatabaseTable(tableName = "itemcondition")
public class ItemCondition extends CatalogEntry {
  public static final String CATALOG_NAME = "ITEMCONDITION";
    @InformerAttribute(name = "ITEMNUM")
    @DatabaseField(columnName = "itemnum")
    public String itemNum;

    @InformerAttribute(name = "ITEMSETID")
    @DatabaseField(columnName = "itemsetid")
    public String itemSetId;

    /**
     * Plain id column, not a foreign reference, so no Item object is loaded with it.
     */
    @InformerAttribute(name = "ITEM.ITEMID")
    @DatabaseField(columnName = "itemid")
    public Long itemId;

    @InformerAttribute(name = "DESCRIPTION")
    @DatabaseField(columnName = "description")
    public String description;

    @InformerAttribute(name = "CONDITIONCODE")
    @DatabaseField(columnName = "conditioncode")
    public String conditionCode;
}
