package com.vallezo.informer.tools.ui.about;

import java.util.List;

/**
 * How the catalogs screen names, counts and orders the catalogs.
 */
public interface CatalogConfig {

    /**
     * Returns the title shown for the catalog; overrideName is the catalog's root name.
     */
    String getCatalogDisplayname(String language, String catalogName, String overrideName);

    /**
     * Returns the class whose rows are counted for the catalog, or null for the class its rows
     * are stored as.
     */
    Class<?> getCatalogCounter(String profileName, String catalogName);

    /**
     * Puts the list in display order, in place.
     */
    void sortForDisplay(List<CatalogInfo> catalogInfos);
}
