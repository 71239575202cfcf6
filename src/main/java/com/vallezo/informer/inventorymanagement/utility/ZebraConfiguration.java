/*
 * Holds label strings whose fields are mapped from JSON keys such as "item-label" through Gson's
 * SerializedName annotations. from() returns the instance held by the application object. It casts
 * that object to IIMApplication, so the app must use that class. A field with no matching key
 * stays null.
 */
package com.vallezo.informer.inventorymanagement.utility;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.vallezo.informer.inventorymanagement.IIMApplication;

public class ZebraConfiguration {

    public static ZebraConfiguration from(Context context) {
        return ((IIMApplication) context.getApplicationContext()).getZebraConfig();
    }

    @SerializedName("bin-label-1x2")
    String binLabel_1x2;

    @SerializedName("bin-label-1x3")
    String binLabel_1x3;

    @SerializedName("bin-label-2x4")
    String binLabel_2x4;

    @SerializedName("item-label")
    String itemLabel;

    @SerializedName("bin-label")
    String binLabel;

    @SerializedName("asset-label")
    String assetLabel;

    public String getItemLabel() {
        return itemLabel;
    }

    public String getBinLabel() {
        return binLabel;
    }

    /**
     * Maps 3 to the 2x4 label and 2 to the 1x3 label. Because default falls through to case 1, the
     * value 1 and any other value, such as 0, 4 or -1, return the 1x2 label.
     */
    public String getBinLabel(int x) {
        switch (x) {
            case 3:
                return binLabel_2x4;
            case 2:
                return binLabel_1x3;
            default:
            case 1:
                return binLabel_1x2;
        }
    }

    public String getAssetLabel() {
        return assetLabel;
    }

}
