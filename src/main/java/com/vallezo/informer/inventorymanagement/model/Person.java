/*
 * Describes a person record stored by ORMLite in the person table and mapped to the PERSON catalog
 * object, holding only a display name, last name and person id, each a String that stays null when
 * absent.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = Person.CATALOG_NAME)
@DatabaseTable(tableName = "person")
public class Person extends CatalogEntry {
    public static final String CATALOG_NAME="PERSON";

    @InformerAttribute(name = "DISPLAYNAME") @DatabaseField(columnName = "displayname") public String displayName;
    @InformerAttribute(name = "LASTNAME") @DatabaseField(columnName="lastname") public String lastName;
    @InformerAttribute(name = "PERSONID") @DatabaseField(columnName="personid") public String personId;
}
