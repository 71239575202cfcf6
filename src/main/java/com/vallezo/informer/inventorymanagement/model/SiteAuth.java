/*
 * Describes a site a group is authorized for, stored by ORMLite in the siteauth table and mapped
 * to the AUTHSITE catalog object as a group name and site id pair.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = SiteAuth.CATALOG_NAME)
@DatabaseTable(tableName = "siteauth")
public class SiteAuth extends CatalogEntry {
    /**
     * The catalog name differs from both the class and table names.
     */
    public final static String CATALOG_NAME = "AUTHSITE";

    @InformerAttribute(name = "GROUPNAME") @DatabaseField(columnName = "groupname") public String groupname;
    @InformerAttribute(name = "SITEID") @DatabaseField(columnName = "siteid") public String siteid;
}
