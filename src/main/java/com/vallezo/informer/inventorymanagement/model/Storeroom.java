/*
 * Describes a storeroom stored by ORMLite in the storeroom table and mapped to the STOREROOM
 * catalog object, identified by its location within a site and organization.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = Storeroom.CATALOG_NAME)
@DatabaseTable(tableName = "storeroom")
public class Storeroom extends CatalogEntry {
    public static final String CATALOG_NAME = "STOREROOM";

    @InformerAttribute(name = "DESCRIPTION") @DatabaseField(columnName="description") public String description;
    /**
     * The field that holds the storeroom code, which other models refer to as storeloc.
     */
    @InformerAttribute(name = "LOCATION") @DatabaseField(columnName="location") public String location;
    @InformerAttribute(name = "ORGID") @DatabaseField(columnName="orgid") public String orgId;
    @InformerAttribute(name = "SITEID") @DatabaseField(columnName="siteid") public String siteId;
}
