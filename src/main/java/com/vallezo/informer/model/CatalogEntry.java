package com.vallezo.informer.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Base of every catalog row: the local id and the server's record id.
 */
public abstract class CatalogEntry {

    @DatabaseField(columnName = "id", generatedId = true)
    private long id;

    @DatabaseField(columnName = "recordid", index = true)
    private long recordId;

    private Catalog catalog;

    public long getId() {
        return id;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }
}
