/*
 * Describes a storeroom bin read by ORMLite from the storeroombininfoview table and passed between
 * Android components as a Parcelable. Besides real bins, an instance can be a header row built by
 * createHeader, which carries only a label. writeToParcel and the private Parcel constructor must
 * handle the fields in the same order.
 */
package com.vallezo.informer.inventorymanagement.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallezo.informer.inventorymanagement.utility.db.DatabaseView;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseView
@DatabaseTable(tableName = "storeroombininfoview")
public class StoreroomBinInfo implements Parcelable {
    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel; without it,
     * unparcelling fails.
     */
    public static final Parcelable.Creator<StoreroomBinInfo> CREATOR = new Parcelable.Creator<StoreroomBinInfo>() {
        public StoreroomBinInfo createFromParcel(Parcel in) {
            return new StoreroomBinInfo(in);
        }

        public StoreroomBinInfo[] newArray(int size) {
            return new StoreroomBinInfo[size];
        }
    };

    @DatabaseField(columnName = "siteid") public String siteId;
    @DatabaseField(columnName = "location") public String location;
    @DatabaseField(columnName = "binnum") public String binNum;
    /**
     * Starts at -1, so headers and instances built from a bin number alone report -1 from
     * numBalancesInBin until a loaded row sets it.
     */
    @DatabaseField(columnName = "balancesinbin") public int numBalances = -1;

    public boolean isHeader = false;
    public String header;

    public StoreroomBinInfo() {}

    /**
     * Reads siteId, location, binNum, numBalances, the header flag and the header text in exactly
     * the order writeToParcel writes them; reordering one side without the other shifts every
     * later value.
     */
    private StoreroomBinInfo(Parcel in) {
        siteId = in.readString();
        location = in.readString();
        binNum = in.readString();
        numBalances = in.readInt();
        isHeader = in.readByte() == 1;
        header = in.readString();
    }

    /**
     * Sets only the bin number; the site, location and header stay null and the count stays -1.
     */
    public StoreroomBinInfo(String binnum) {
        binNum = binnum;
    }

    @Override
    public int describeContents() {
        // 0 tells Android the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(siteId);
        dest.writeString(location);
        dest.writeString(binNum);
        dest.writeInt(numBalances);
        // Parcel is written through a byte, 1 for true and 0 for false, which the constructor
        // turns back into a boolean.
        dest.writeByte((byte) (isHeader ? 1 : 0));
        dest.writeString(header);
    }

    /**
     * Builds a label row with isHeader true; its site, location and bin stay null and its count
     * stays -1.
     */
    public static StoreroomBinInfo createHeader(String header) {
        StoreroomBinInfo h = new StoreroomBinInfo();
        h.isHeader = true;
        h.header = header;
        return h;
    }

    public int numBalancesInBin() {
        return numBalances;
    }
}
