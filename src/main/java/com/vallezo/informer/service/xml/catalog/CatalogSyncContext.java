package com.vallezo.informer.service.xml.catalog;

import android.content.Context;

import com.vallezo.informer.service.InformerClient;

/**
 * What a catalog handler works with: the client whose catalog database it writes, the Android
 * context, and the header of the page it was given last.
 */
public class CatalogSyncContext {

    public InformerClient informerClient;
    public Context androidContext;

    // Header of the last page (the attributes of <catalogpage>)
    public String profile;
    public String catalog;
    public long version;
    public boolean full;
    public long total;
    public long offset;
    public long count;
    public long lastRecordId;
    public boolean more;

    public CatalogSyncContext(InformerClient informerClient, Context androidContext) {
        this.informerClient = informerClient;
        this.androidContext = androidContext;
    }
}
