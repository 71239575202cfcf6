/*
 * Describes one value of a synonym domain, stored by ORMLite in the synonymdomain table and mapped
 * to the SYNONYMDOMAIN catalog object, pairing a domain id with an internal value and the value it
 * stands for.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = SynonymDomain.CATALOG_NAME)
@DatabaseTable(tableName = "synonymdomain")
public class SynonymDomain extends CatalogEntry {
    public static final String CATALOG_NAME = "SYNONYMDOMAIN";

    /**
     * Boxed Boolean, so a row without a default flag keeps null rather than false.
     */
    @InformerAttribute(name = "DEFAULTS") @DatabaseField(columnName="defaults") public Boolean defaults;
    @InformerAttribute(name = "DOMAINID") @DatabaseField(columnName="domainid") public String domainId;
    @InformerAttribute(name = "MAXVALUE") @DatabaseField(columnName="maxvalue") public String maxValue;
    @InformerAttribute(name = "VALUE") @DatabaseField(columnName="value") public String value;
}
