package com.vallezo.informer.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.service.QueueContext;

/**
 * Queued download of one catalog, e.g. when a push says the server's copy changed.
 */
@DatabaseTable(tableName = "catalogrefresh")
public class CatalogRefreshAction extends BaseQueueableAction {

    @DatabaseField(columnName = "profile")
    private String profile;

    @DatabaseField(columnName = "catalog")
    private String catalog;

    @DatabaseField(columnName = "sinceversion")
    private Long sinceVersion;

    public CatalogRefreshAction() {
    }

    /**
     * @param sinceVersion The version to download changes from (0 = all rows), or null for the
     *                     version the last complete download stored
     */
    public CatalogRefreshAction(String profile, String catalog, Long sinceVersion) {
        this.profile = profile;
        this.catalog = catalog;
        this.sinceVersion = sinceVersion;
        setDescription(profile + " " + catalog);
    }

    @Override
    public boolean execute(QueueContext context) throws ISException {
        ((InformerClientService) context.getInformerClient()).refreshCatalog(profile, catalog, sinceVersion);
        return true;
    }

    @Override
    public String getName() {
        return "CatalogRefreshAction";
    }
}
