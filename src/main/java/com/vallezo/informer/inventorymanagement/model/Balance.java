/*
 * Maps BALANCE catalog records onto the local balance table, one row per site, location, item,
 * bin, lot and condition combination. Fields fall into three groups. Some have both annotations
 * and are filled from the catalog and stored. Some have only DatabaseField and are stored locally
 * but not mapped. Some have no annotation and live only in memory. findBalance builds one ORMLite
 * where clause from all six keys and returns the first matching row.
 */
package com.vallezo.informer.inventorymanagement.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.CatalogEntry;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Balance Model Class
 */
@InformerObject(name = Balance.CATALOG_NAME)
@DatabaseTable(tableName = "balance")
public class Balance extends CatalogEntry {
  public static final String CATALOG_NAME = "BALANCE";
  /**
   * Shared by the itemsetid and itemnum columns, so ORMLite builds one compound index on both for
   * item lookups.
   */
  private static final String IDX_ITEM_COMPOUND_LOOKUP = "balance_item_compound_lookup_idx";


  @InformerAttribute(name = "BINNUM")
    @DatabaseField(columnName = "binnum")
    public String binNum;

  /**
   * No annotations, like plannedQty, invReseveIdLocal and assets: these hold in-memory state only
   * and are lost when the row is reloaded.
   */
  public String resType;

  public Double plannedQty;

  @InformerAttribute(name = "INVENTORY.CCF")
    @DatabaseField(columnName = "ccf")
    public String ccf;

  @InformerAttribute(name = "CONDITIONCODE")
    @DatabaseField(columnName = "conditioncode")
    public String conditionCode;

  //Could be null
  @InformerAttribute(name = "ITEMSETID")
    @DatabaseField(columnName = "itemsetid", indexName = IDX_ITEM_COMPOUND_LOOKUP)
    public String itemSetId;

  @InformerAttribute(name = "INVENTORY.ABCTYPE")
    @DatabaseField(columnName = "abctype")
    public String abcType;

  //Could be null
  @InformerAttribute(name = "LOTNUM")
    @DatabaseField(columnName = "lotnum")
    public String lotNum;

  //Could be null
  @InformerAttribute(name = "PHYSCNTDATE")
  @DatabaseField(columnName = "physcntdate")
  public Date countDate;

  /**
   * Stored locally only; no remote attribute fills it, unlike countDate.
   */
  @DatabaseField(columnName = "localcntdate")
  public Long localCountDate;

  @InformerAttribute(name = "PHYSCNT")
  @DatabaseField(columnName = "physcnt")
  public Double count;

  @InformerAttribute(name = "SITEID")
  @DatabaseField(columnName = "siteid")
  public String siteId;

  @InformerAttribute(name = "CURBAL")
    @DatabaseField(columnName = "curbal")
    public Double curBal;

  @InformerAttribute(name = "INVENTORY.INVENTORYID")
    @DatabaseField(columnName = "inventoryid", index = true)
    public Long inventoryId;
    /**
     * The foreign reference gets its own default column apart from inventoryid; Inventory.balances
     * is filled through this field.
     */
    @DatabaseField(foreign = true)
    public Inventory inventory; //Folder has balances object

  /**
   * Primitive boolean, so it reads false when never set and can never be null.
   */
  @DatabaseField(columnName = "itemrotating")
  public boolean itemrotating;

  @InformerAttribute(name = "ITEMNUM")
    @DatabaseField(columnName = "itemnum", indexName = IDX_ITEM_COMPOUND_LOOKUP)
    public String itemNum;

  @InformerAttribute(name = "RECONCILED")
    @DatabaseField(columnName = "reconciled")
    public Boolean reconciled;

  @InformerAttribute(name = "LOCATION")
    @DatabaseField(columnName = "location")
    public String location;

  @InformerAttribute(name = "STAGINGBIN")
    @DatabaseField(columnName = "stagingbin")
    public Boolean stagingBin;

    @DatabaseField(columnName = "itemdescription")
  public String itemDescription;

  @DatabaseField(columnName = "itemtype")
  public String itemtype;

    @DatabaseField(foreign = true)
    public Item item;

    public Long invReseveIdLocal;

    /**
     * Each instance starts with its own empty list; the list is not persisted.
     */
    public List<Asset> assets = new ArrayList<>();

  /**
   * Returns {@link com.vallezo.informer.inventorymanagement.model.Balance} that matches the arguments.
   *
   * @param dao
   * @param siteId
   * @param location
   * @param itemNum
   * @param binNum
   * @param lotNum
   * @param condCode
   * @return The {@code Balance} that matches the arguments.
   * @throws java.sql.SQLException
   */
  public static Balance findBalance(Dao<Balance, Long> dao, String siteId, String location, String itemNum, String binNum, String lotNum, String condCode) throws SQLException {
    // siteid, location and itemnum are always matched with eq, whatever value is passed.
    Where<Balance, Long> where = dao.queryBuilder().where();
    where.eq("siteid", siteId).and().eq("location", location).and().eq("itemnum", itemNum);
    // A null condCode is not a wildcard: it selects only rows whose conditioncode IS NULL. For
    // example condCode null with lot "L1" matches only rows with lotnum L1 and no condition code.
    // The lot and bin checks below follow the same rule.
    if (condCode != null) {
      where.and().eq("conditioncode", condCode);
    } else {
      where.and().isNull("conditioncode");
    }
    if (lotNum != null) {
      where.and().eq("lotnum", lotNum);
    } else {
      where.and().isNull("lotnum");
    }
    if (binNum != null) {
      where.and().eq("binnum", binNum);
    } else {
      where.and().isNull("binnum");
    }
    // Returns null when no row matches; when several match, only one of them is returned.
    return where.queryForFirst();
  }

  }
