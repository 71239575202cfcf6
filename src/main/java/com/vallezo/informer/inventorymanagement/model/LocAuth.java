/*
 * Maps LOCAUTH catalog records onto the local locauth table. Each row links a group name to a
 * location at a site and organisation. equals lets a record match a Storeroom that has the same
 * location and site.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@InformerObject(name = LocAuth.CATALOG_NAME)
@DatabaseTable(tableName = "locauth")
public class LocAuth extends CatalogEntry {
    public static final String CATALOG_NAME = "LOCAUTH";
    @InformerAttribute(name = "GROUPNAME")
    @DatabaseField(columnName = "groupname")
    public String groupname;

    @InformerAttribute(name = "LOCATION")
    @DatabaseField(columnName = "location")
    public String location;

    @InformerAttribute(name = "SITEID")
    @DatabaseField(columnName = "siteid")
    public String siteid;

    @InformerAttribute(name = "ORGID")
    @DatabaseField(columnName = "orgid")
    public String orgid;

    @Override
    public boolean equals(Object o){
        // Against a Storeroom only location and site count: a Storeroom at CENTRAL in S1 equals
        // any LocAuth with location CENTRAL and siteid S1, whatever its groupname or orgid. The
        // Storeroom's location and siteId must be non-null, since equals is called on them.
        if(o instanceof Storeroom) {
            Storeroom tmpStore = (Storeroom) o;
            return  tmpStore.location.equals(location) && tmpStore.siteId.equals(siteid);
        }

        // Any other argument, including another LocAuth, falls back to the inherited equals.
        return super.equals(o);
    }
}
