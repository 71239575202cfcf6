package com.vallezo.informer.inventorymanagement.utility;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/** Data class for representing a filter */
public class FilterInfo implements Parcelable {
    /** Name/label for this filter configuration */
    @SerializedName("name")
    public String name;
    /** The filter expression for this filtration configuration */
    @SerializedName("filter")
    public String filter;
    /** The description of the configuration, for display in the GUI */
    @SerializedName("description")
    public String description;

    /** Create an empty FilterInfo object */
    public FilterInfo(){}

    /** Create a FilterInfo object, specifying a name, description, and expression */
    public FilterInfo(String name, String description, String filter){
        this.name = name;
        this.description = description;
        this.filter = filter;
    }

    private FilterInfo(Parcel in){
        // Fields are read in the same order that writeToParcel writes them: name, description,
        // filter. Changing one order without the other would swap field values.
        name = in.readString();
        description = in.readString();
        filter = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(filter);
    }

    /**
     * Parcelable requires this to rebuild FilterInfo objects and arrays from a Parcel.
     */
    public static final Creator<FilterInfo> CREATOR = new Creator<FilterInfo>() {
        @Override
        public FilterInfo createFromParcel(Parcel source) {
            return new FilterInfo(source);
        }

        @Override
        public FilterInfo[] newArray(int size) {
            return new FilterInfo[size];
        }
    };
}
