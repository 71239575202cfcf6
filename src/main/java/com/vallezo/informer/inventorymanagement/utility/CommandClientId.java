/*
 * Parses and builds command client ids of the form catalogName.dbClientId, and keeps the catalog
 * name and numeric id as separate parts.
 */
package com.vallezo.informer.inventorymanagement.utility;

import java.util.regex.Pattern;

public class CommandClientId {
    private String catalogName;
    private Long dbClientId;

    public CommandClientId(String commandClientId) {
        // Pattern.quote makes the split use a literal dot instead of the regex wildcard. Example:
        // "Item.42" gives catalog "Item" and id 42. A string with no dot throws
        // ArrayIndexOutOfBoundsException, and "a.b.3" throws NumberFormatException on "b".
        String[] split = commandClientId.split(Pattern.quote("."));
        this.catalogName = split[0];
        this.dbClientId = Long.parseLong(split[1]);
    }

    public CommandClientId(String catalogName, Long dbClientId) {
        this.catalogName = catalogName;
        this.dbClientId = dbClientId;
    }

    public String getCommandClientId()
    {
        // Reverses the parsing constructor, so "Item" and 42 give back "Item.42".
        return this.catalogName + "." + this.dbClientId.toString();
    }

    public String getCatalogName() {
        return catalogName;
    }

    public Long getDbClientId() {
        return dbClientId;
    }
}
