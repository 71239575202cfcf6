/*
 * Maps INVENTORY catalog records onto the local inventory table, one row per item at a location
 * and site. Its balances are reached lazily through a foreign collection tied to
 * Balance.inventory. The static helper changes the stored available balance by a signed amount
 * with a read, add and update through the given DAO.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@InformerObject(name = Inventory.CATALOG_NAME)
@DatabaseTable(tableName = "inventory")
public class Inventory extends CatalogEntry {
    public static final String CATALOG_NAME = "INVENTORY";
    @DatabaseField(columnName = "itemid")
    @InformerAttribute(name = "ITEM.ITEMID")
    public Long itemId;

    /**
     * Nullable Double; adjustAvailableInventory unboxes it, so it must be set before that method
     * runs.
     */
    @DatabaseField(columnName = "availablebalance")
    @InformerAttribute(name = "AVBLBALANCE")
    public Double availableBalance;

    /**
     * Adds {@code toReserve} to the available balance of the {@code Inventory} with specified {@code id}
     *
     * @param dao
     * @param id
     * @param toReserve
     * @throws java.sql.SQLException
     */
    public static void adjustAvailableInventory(Dao<Inventory, Long> dao, long id, double toReserve) throws SQLException {
        // queryForId returns null for an unknown id, so the next line then throws a
        // NullPointerException.
        Inventory inv = dao.queryForId(id);
        // The signed amount is added: with 10.0 available, toReserve -3.0 leaves 7.0 and toReserve
        // 2.0 leaves 12.0.
        inv.availableBalance += toReserve;
        // Writes the whole row back, so other fields keep the values just read.
        dao.update(inv);
    }

    @DatabaseField(columnName = "issueunit")
    @InformerAttribute(name = "ISSUEUNIT")
    public String issueUnit;

    @DatabaseField(columnName = "itemsetid")
    @InformerAttribute(name = "ITEMSETID")
    public String itemSetId;

    @DatabaseField(columnName = "vendor")
    @InformerAttribute(name = "VENDOR")
    public String vendor;

    @DatabaseField(columnName = "itemnum")
    @InformerAttribute(name = "ITEMNUM")
    public String itemNum;

    @DatabaseField(columnName = "location")
    @InformerAttribute(name = "LOCATION")
    public String location;

    @DatabaseField(columnName = "locationsid")
    @InformerAttribute(name = "LOCATIONS.LOCATIONSID")
    public Long locationsId;

    @DatabaseField(columnName = "siteid")
    @InformerAttribute(name = "SITEID")
    public String siteId;

    @DatabaseField(columnName = "conditioncode")
    @InformerAttribute(name = "CONDITIONCODE")
    public String conditionCode;

    @DatabaseField(columnName = "binnum")
    @InformerAttribute(name = "BINNUM")
    public String binNum;

    @DatabaseField(columnName = "catalogcode")
    @InformerAttribute(name = "CATALOGCODE")
    public String catalogCode;

    @DatabaseField(columnName = "abctype")
    @InformerAttribute(name = "ABCTYPE")
    public String abcType;

    @DatabaseField(columnName = "category")
    @InformerAttribute(name = "CATEGORY")
    public String category;

    /**
     * eager = false: ORMLite loads the matching Balance rows only when the collection is iterated,
     * not when the Inventory is read.
     */
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Balance> balances;

    /**
     * Integer here, while Balance stores INVENTORY.CCF in a String field named ccf.
     */
    @InformerAttribute(name = "CCF")
    @DatabaseField(columnName = "ccf")
    public Integer countFreq;

}
