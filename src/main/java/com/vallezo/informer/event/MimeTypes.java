package com.vallezo.informer.event;

import android.content.Intent;

/**
 * The data types of the framework's broadcasts (see {@link EventUtils}): a primary type
 * {@code vnd.com.vallezo.informer.<kind>.<dir|item>} and a subtype naming the thing, e.g.
 * {@code vnd.com.vallezo.informer.catalog.dir/IIMFRAMEWORK.BALANCE}. Kinds: {@code catalog},
 * {@code notification}, {@code queuedaction}, {@code session}. Filters take {@code <primary>/*}.
 */
public class MimeTypes {

    private static final String PREFIX = "vnd.com.vallezo.informer.";

    public static String forAnyCatalogDir() {
        return PREFIX + "catalog.dir/*";
    }

    public static String forAnyNotificationDir() {
        return PREFIX + "notification.dir/*";
    }

    public static String forAnyNotificationItem() {
        return PREFIX + "notification.item/*";
    }

    /**
     * The type of a catalog's broadcasts: {@code vnd.com.vallezo.informer.catalog.dir/<profile>.<catalog>}.
     */
    public static String forCatalogDir(String profile, String catalog) {
        return PREFIX + "catalog.dir/" + profile + "." + catalog;
    }

    /**
     * Splits the intent's data type; {@code primary} is the part before the slash, null when the
     * intent has no type.
     */
    public static MimeInfo extractInfo(Intent intent) {
        MimeInfo info = new MimeInfo();
        String type = intent.getType();
        if (type != null) {
            int slash = type.indexOf('/');
            info.primary = slash < 0 ? type : type.substring(0, slash);
        }
        return info;
    }

    /**
     * The parts of a data type.
     */
    public static class MimeInfo {
        public String primary;
    }
}
