/*
 * Stores one GROUPNAME for each record of the ALLSITES catalog in the local table allsitegroups;
 * the class name, catalog name and table name all differ.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = AllSiteAuthGroups.CATALOG_NAME)
@DatabaseTable(tableName = "allsitegroups")
public class AllSiteAuthGroups extends CatalogEntry {
    /**
     * Catalog key used by InformerObject above; it is not the table name.
     */
    public static final String CATALOG_NAME = "ALLSITES";
    @InformerAttribute(name = "GROUPNAME")
    @DatabaseField(columnName = "groupname")
    public String groupname;
}
