package com.vallezo.informer.inventorymanagement.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class PermissionUtility {

    private PermissionUtility() {

    }

    /**
     * Generates a request for a run-time permission if it is not granted yet and the context is an
     * Activity for which no rationale should be shown.<p/>
     * Must be declared in AndroidManifest.xml.
     *
     * @param rationale The rationale meant for the user; not used here
     * @param uri      The permission to request
     * @param code     The request code to use for the result activity
     */
    public static final void requestRuntimePermission(Context context, String uri, String rationale, int code) {
        // Does nothing if the permission is already granted.
        if (ContextCompat.checkSelfPermission(context, uri) != PackageManager.PERMISSION_GRANTED) {
            // Requests only when the context is an Activity and no rationale should be shown.
            // Otherwise nothing happens, and rationale is never displayed.
            if (context instanceof Activity && !ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, uri)) {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{uri},
                        code);
            }
        }
    }

}
