package com.vallezo.informer.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A catalog of the local catalog database: its name, the profile it belongs to and the class its
 * rows are stored as.
 */
@DatabaseTable(tableName = "catalog")
public class Catalog {

    @DatabaseField(columnName = "id", generatedId = true)
    private long id;

    @DatabaseField(columnName = "notification")
    private String profileName;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "classname")
    private String entryClassName;

    Catalog() {
        // for ORMLite
    }

    public Catalog(String profileName, String name) {
        this.profileName = profileName;
        this.name = name;
    }

    public Catalog(String profileName, String name, String entryClassName) {
        this(profileName, name);
        this.entryClassName = entryClassName;
    }

    public String getName() {
        return name;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getEntryClassName() {
        return entryClassName;
    }
}
