package com.vallezo.informer.inventorymanagement.utility;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** Data class for representing a set of inventory item filters */
public class FilterConfiguration {

    /** The configuration's options available for use */
    @SerializedName("filters")
    public List<FilterInfo> filters = new ArrayList<>();
}
