package com.vallezo.informer.inventorymanagement;

import com.vallezo.informer.model.CatalogEntry;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

public class CatalogUtils {
    /**
     * Returns the first entry whose "recordid" column equals maximoVersionId, or null when the id
     * is null or no row matches.
     */
    public static <T extends CatalogEntry> T findByMaximoUniqueId(CatalogSyncContext catalogContext, Class<T> catalogEntryType, Long maximoVersionId, String... selectedColumns) throws SQLException {
        if(maximoVersionId == null) {
            return null;
        } else {
            QueryBuilder<T, Long> qb = catalogContext.informerClient.<T, Long>getCatalogDao(catalogEntryType).queryBuilder();
            // A null or empty selectedColumns array leaves the query selecting every column.
            if(selectedColumns != null && selectedColumns.length > 0) {
                qb.selectColumns(selectedColumns);
            }

            return qb.where().eq("recordid", maximoVersionId).queryForFirst();
        }
    }


}
