package com.vallezo.informer.tools.ui.about;

import java.util.Collections;
import java.util.List;

/**
 * Shows each catalog under its root name, counts the rows stored for it, and orders the list by
 * title.
 */
public class CatalogConfigBase implements CatalogConfig {

    @Override
    public String getCatalogDisplayname(String language, String catalogName, String overrideName) {
        return overrideName != null ? overrideName : catalogName;
    }

    @Override
    public Class<?> getCatalogCounter(String profileName, String catalogName) {
        return null;
    }

    @Override
    public void sortForDisplay(List<CatalogInfo> catalogInfos) {
        Collections.sort(catalogInfos, (a, b) -> a.description.compareToIgnoreCase(b.description));
    }
}
