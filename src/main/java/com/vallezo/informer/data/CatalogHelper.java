package com.vallezo.informer.data;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.vallezo.informer.annotation.InformerObject;
import com.vallezo.informer.model.Catalog;
import com.vallezo.informer.model.CatalogEntry;
import com.vallezo.informer.service.InformerClientService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The SQLite database of the server's catalogs: a table per managed class and the list of
 * catalogs ({@link Catalog}). Its version is the service's {@link InformerClientService#getDBVersion()}.
 */
public abstract class CatalogHelper extends OrmLiteSqliteOpenHelper {

    protected Collection<Class<? extends CatalogEntry>> managedClasses = new ArrayList<>();

    public CatalogHelper(InformerClientService service) {
        super(service, service.getApplicationName() + "_catalog.db", null, service.getDBVersion());
    }

    /**
     * Adds a class whose table (or view) this database holds.
     */
    @SuppressWarnings("unchecked")
    public void registerManagedClass(Class<?> clazz) {
        managedClasses.add((Class<? extends CatalogEntry>) clazz);
    }

    /**
     * Returns the managed class whose {@link InformerObject} name is the catalog's, or null.
     */
    public Class<?> getManagedClass(String catalogName) {
        for (Class<?> clazz : managedClasses) {
            InformerObject object = clazz.getAnnotation(InformerObject.class);
            if (object != null && object.name().equals(catalogName)) {
                return clazz;
            }
        }
        return null;
    }

    /**
     * Creates the tables of the managed classes that have none yet.
     */
    public void createTables() throws SQLException {
        for (Class<? extends CatalogEntry> clazz : managedClasses) {
            TableUtils.createTableIfNotExists(getConnectionSource(), clazz);
        }
    }

    /**
     * Drops the tables of the managed classes, with all their rows.
     */
    public void dropTables() {
        try {
            for (Class<? extends CatalogEntry> clazz : managedClasses) {
                TableUtils.dropTable(getConnectionSource(), clazz, true);
            }
        } catch (SQLException e) {
            throw new android.database.SQLException("Failed to drop tables", e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Catalog.class);
        } catch (SQLException e) {
            throw new android.database.SQLException("Failed to create the catalog list", e);
        }
        onAppCatalogCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        onAppCatalogUpgrade(db, connectionSource, oldVersion, newVersion);
    }

    /**
     * Creates the app's catalog tables in a new database.
     */
    protected void onAppCatalogCreate(SQLiteDatabase db) {
        try {
            createTables();
        } catch (SQLException e) {
            throw new android.database.SQLException("Failed to create tables", e);
        }
    }

    /**
     * Rebuilds the list of catalogs empty: after an upgrade every catalog is loaded again.
     */
    protected void onAppCatalogUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, Catalog.class, true);
            TableUtils.createTable(connectionSource, Catalog.class);
        } catch (SQLException e) {
            throw new android.database.SQLException("Failed to rebuild the catalog list", e);
        }
    }
}
