/*
 * Maps MAXVARS catalog records onto the local maxvars table. Each row holds a variable name, its
 * value and its type, all as strings, together with organisation and site columns. A caller
 * reading a value has to interpret it from the string itself.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = MaxVars.CATALOG_NAME)
@DatabaseTable(tableName = "maxvars")
public class MaxVars extends CatalogEntry {
    public static final String CATALOG_NAME = "MAXVARS";

    @InformerAttribute(name = "VARNAME")
    @DatabaseField(columnName = "varname")
    public String varName;

    @InformerAttribute(name = "VARVALUE")
    @DatabaseField(columnName = "varvalue")
    public String varValue;

    @InformerAttribute(name = "VARTYPE")
    @DatabaseField(columnName = "vartype")
    public String varType;

    @InformerAttribute(name = "ORGID")
    @DatabaseField(columnName = "orgid")
    public String orgId;

    @InformerAttribute(name = "SITEID")
    @DatabaseField(columnName = "siteid")
    public String siteId;
}
