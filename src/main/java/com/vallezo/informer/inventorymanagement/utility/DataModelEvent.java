package com.vallezo.informer.inventorymanagement.utility;

import android.text.TextUtils;

/**
 * Event describing a change to the dataset, optionally tagged with a type.
 */
public class DataModelEvent {

    String type;

    /**
     * The no-argument form leaves type null, so hasType() returns false. An empty string is
     * treated the same way.
     */
    public DataModelEvent(){}

    public DataModelEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** Check whether this DataModelEvent has a viable type attribute */
    public boolean hasType(){return !TextUtils.isEmpty(type);}

    /** A source of item data */
    public interface DataProvider {
        long getItemRecordIdSynchronous();
        boolean isDataReady();
    }
}
