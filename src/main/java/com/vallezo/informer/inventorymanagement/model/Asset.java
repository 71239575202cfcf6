/*
 * Maps ASSET catalog records onto the local asset table and offers one static helper that
 * relocates a stored asset. The helper looks up the row by site, asset number and item number,
 * then rewrites location and bin in place through the given DAO.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@InformerObject(name = Asset.CATALOG_NAME)
@DatabaseTable(tableName = "asset")
public class Asset extends CatalogEntry {
    public static final String CATALOG_NAME = "ASSET";

    @InformerAttribute(name = "ASSETNUM")
    @DatabaseField(columnName = "assetnum")
    public String assetNum;

    /**
     * Plain column with no foreign link or index, unlike the foreign item reference in
     * ActualMaterial.
     */
    @InformerAttribute(name = "ITEM.ITEMID")
    @DatabaseField(columnName = "itemid")
    public Long itemId;

    @InformerAttribute(name = "CONDITIONCODE")
    @DatabaseField(columnName = "conditioncode")
    public String conditionCode;

    @InformerAttribute(name = "BINNUM")
    @DatabaseField(columnName = "binnum")
    public String binNum;

    @InformerAttribute(name = "SERIALNUM")
    @DatabaseField(columnName = "serialnum")
    public String serialNum;

    @InformerAttribute(name = "ITEMNUM")
    @DatabaseField(columnName = "itemnum")
    public String itemNum;

    @InformerAttribute(name = "ITEMSETID")
    @DatabaseField(columnName = "itemsetid")
    public String itemSetId;

    @InformerAttribute(name = "DESCRIPTION")
    @DatabaseField(columnName = "description")
    public String description;

    @InformerAttribute(name = "LOCATION")
    @DatabaseField(columnName = "location")
    public String location;

    @InformerAttribute(name = "SITEID")
    @DatabaseField(columnName = "siteid")
    public String siteId;

    /**
     * Changes only the location and bin columns of an existing row; it never inserts, so the asset
     * must already be stored.
     */
    public static void moveAsset(Dao<Asset,Long> dao, String assetNumber, String itemNumber, String siteId, String newLocation, String newBin) throws
            SQLException {
        // queryForFirst takes just one row, so if several assets share site, asset number and item
        // number, only that one is moved.
        Asset orig = dao.queryBuilder().where().eq("siteid", siteId).and().eq("assetnum", assetNumber).and().eq("itemnum", itemNumber).queryForFirst();
        // A missing asset is reported as an SQLException, so callers handle it on the same path as
        // database errors.
        if (orig == null) {
            throw new SQLException("No asset found for site " + siteId + ", asset " + assetNumber + ", item " + itemNumber);
        }
        orig.location = newLocation;
        orig.binNum = newBin;
        // Writes the whole object back by its id, so every other field keeps the value just read.
        dao.update(orig);
    }
}
