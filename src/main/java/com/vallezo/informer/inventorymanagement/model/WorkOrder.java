/*
 * Describes a work order row that lives both in the local database and in the catalog. Each of the
 * six text fields carries two names: an attribute name for the catalog and a column name for the
 * database table. The two counters and the two material collections are stored only in the local
 * database. ORMLite fills the collections with child rows that point back to the work order.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The catalog name comes from the constant below, so any code that looks up this type by name must
 * use the same string.
 */
@InformerObject(name = WorkOrder.CATALOG_NAME)
@DatabaseTable(tableName = "workorder")
public class WorkOrder extends CatalogEntry {

    public static final String CATALOG_NAME = "WORKORDER";

    @InformerAttribute(name = "WONUM")
    @DatabaseField(columnName = "wonum")
    public String woNum;

    @InformerAttribute(name = "DESCRIPTION")
    @DatabaseField(columnName = "description")
    public String description;

    @InformerAttribute(name = "LOCATION")
    @DatabaseField(columnName = "location")
    public String location;

    @InformerAttribute(name = "SITEID")
    @DatabaseField(columnName = "siteid")
    public String siteId;

    @InformerAttribute(name = "STATUS")
    @DatabaseField(columnName = "status")
    public String status;

    @InformerAttribute(name = "CLASSSTRUCTUREID")
    @DatabaseField(columnName = "classstructureid")
    public String classStructureID;

    /**
     * Fields for the simpler materials
     */

    @DatabaseField(columnName = "numplanned")
    public long numPlanned;

    @DatabaseField(columnName = "numactuals")
    public long numActuals;

    /**
     * Field for the specific materials
     */

    @ForeignCollectionField
    public ForeignCollection<ActualMaterial> actualMaterials;

    @ForeignCollectionField
    public ForeignCollection<PlannedMaterial> plannedMaterials;

}
