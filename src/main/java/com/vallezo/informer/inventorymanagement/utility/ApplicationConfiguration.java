/*
 * Holds application settings read from JSON by Gson, with each field bound to a hyphenated key
 * through SerializedName. The settings cover feature flags for stock operations, display options,
 * negative-balance rules, timeouts, result limits, image scales, filters and configured scanners.
 * Keys missing from the JSON leave booleans false, numbers zero and objects null, except scanners,
 * which starts as an empty list. Most fields are read-only through accessors, and only the two
 * negative-balance flags have setters. from(Context) returns the instance held by the application
 * object.
 */
package com.vallezo.informer.inventorymanagement.utility;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.model.Scanner;

import java.util.ArrayList;
import java.util.List;

public class ApplicationConfiguration {

    /**
     * Operation flags; a missing key leaves the operation disabled because a boolean field
     * defaults to false.
     */
    @SerializedName("allow-issue")
    boolean allowIssue;
    @SerializedName("allow-return")
    boolean allowReturn;
    @SerializedName("allow-transfer")
    boolean allowTransfer;
    @SerializedName("allow-receive")
    boolean allowReceive;
    @SerializedName("allow-count")
    boolean allowCount;
    @SerializedName("allow-shipping")
    boolean allowShipping;
    @SerializedName("allow-printing")
    boolean allowPrinting;
    @SerializedName("display-physcnt")
    boolean showLastCount;
    @SerializedName("display-curbal")
    boolean showCurBal;
    @SerializedName("display-units")
    boolean showUnits;
    /**
     * Read through isShowCameraScan by AbstractCameraScanningFragment to decide whether the
     * camera-scan menu item appears.
     */
    @SerializedName("display-camera-scan")
    private boolean showCameraScan;
    @SerializedName("allow-negative-balance")
    boolean allowNegativeBalance;
    @SerializedName("allow-negative-available")
    boolean allowNegativeAvailable;
    @SerializedName("timeout-minutes")
    long timeoutMinutes = 0;
    /**
     * Null when the JSON has no filters key, and getFilters returns that null as is.
     */
    @SerializedName("filters")
    FilterConfiguration filters;
    @SerializedName("version")
    String version;
    @SerializedName("max-results")
    long maxResults;
    @SerializedName("image-upload-scale")
    int imageUploadScale;
    @SerializedName("image-render-scale")
    int imageRenderScale;
    /**
     * The implicit no-argument constructor lets Gson keep this initializer, so a missing scanners
     * key leaves an empty list rather than null.
     */
    @SerializedName("scanners")
    public List<Scanner> scanners = new ArrayList<>();
    /**
     * The application context must be an IIMApplication, or the cast throws ClassCastException.
     */
    public static ApplicationConfiguration from(Context context)
    {
        return ((IIMApplication)context.getApplicationContext()).getApplicationConfig();
    }

    public FilterConfiguration getFilters() {
        return filters;
    }

    public String getVersion() {
        return version;
    }

    public boolean showLastCount() {
        return showLastCount;
    }

    public boolean showCurBal() {
        return showCurBal;
    }

    public boolean showUnits() {
        return showUnits;
    }

    public boolean allowNegativeBalance() {
        return allowNegativeBalance;
    }

    public void setAllowNegativeBalance(boolean allowNegativeBalance) {
        this.allowNegativeBalance = allowNegativeBalance;
    }

    public boolean allowNegativeAvailable() {
        return allowNegativeAvailable;
    }

    public void setAllowNegativeAvailable(boolean allowNegativeAvailable) {
        this.allowNegativeAvailable = allowNegativeAvailable;
    }

    /**
     * Values below 1 count as unset. Example: maxResults 0 with default 50 gives 50, and
     * maxResults 200 gives 200.
     */
    public long getMaxResults(int defaultValue)
    {
        return maxResults<1?defaultValue:maxResults;
    }

    public int getImageUploadScale() {
        return imageUploadScale;
    }

    public int getImageRenderScale() {
        return imageRenderScale;
    }

    /**
     * Zero when the key is absent, because of the field initializer.
     */
    public long getTimeoutMinutes()
    {
        return this.timeoutMinutes;
    }

    public boolean allowIssue()
    {
        return allowIssue;
    }

    public boolean allowReturn()
    {
        return allowReturn;
    }

    public boolean allowTransfer()
    {
        return allowTransfer;
    }

    public boolean allowReceive()
    {
        return allowReceive;
    }

    public boolean allowCount()
    {
        return allowCount;
    }

    public boolean allowShipping()
    {
        return allowShipping;
    }

    public boolean allowPrinting()
    {
        return allowPrinting;
    }

    public boolean isShowCameraScan() {
        return showCameraScan;
    }
}
