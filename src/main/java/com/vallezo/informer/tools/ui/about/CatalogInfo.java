package com.vallezo.informer.tools.ui.about;

import com.j256.ormlite.stmt.SelectArg;
import com.vallezo.informer.exc.ISPersistenceException;
import com.vallezo.informer.model.Catalog;
import com.vallezo.informer.service.InformerClient;

import java.sql.SQLException;

/**
 * A row of the catalogs screen: the catalog, its title and how many rows it has locally.
 */
public class CatalogInfo {

    public String catalogName;
    public String description;
    public long count;

    private final String profileName;
    private final Class<?> counter;

    public CatalogInfo(String profileName, String catalogName, String catalogDisplayName, Class<?> counter) {
        this.profileName = profileName;
        this.catalogName = catalogName;
        this.description = catalogDisplayName;
        this.counter = counter;
    }

    public void clearCount() {
        count = 0;
    }

    /**
     * Counts the catalog's rows: those of the counter class, else of the class the catalog's rows
     * are stored as.
     */
    public void performCount(InformerClient client) throws ISPersistenceException {
        try {
            Class<?> rows = counter;
            if (rows == null) {
                Catalog catalog = client.<Catalog, Long>getCatalogDao(Catalog.class).queryBuilder().where()
                        .eq("notification", new SelectArg(profileName)).and().eq("name", new SelectArg(catalogName)).queryForFirst();
                if (catalog == null) {
                    throw new SQLException("No catalog " + catalogName + " for profile " + profileName);
                }
                rows = Class.forName(catalog.getEntryClassName());
            }
            count = client.getCatalogDao(rows).countOf();
        } catch (SQLException | ClassNotFoundException e) {
            throw new ISPersistenceException(e);
        }
    }
}
