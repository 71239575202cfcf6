/*
 * Routes log messages to Android's log under one fixed tag, choosing the priority from a numeric
 * level.
 */
package com.vallezo.informer.inventorymanagement.scan;

import android.util.Log;

public final class Debug {
    public static final int kLevelTrace = 1;
    public static final int kLevelWarning = 2;
    public static final int kLevelError = 3;
    private static String kTag = "SingleEntry";

    public static void MSG(int level, String message) {
        if (level == kLevelTrace) {
            Log.d(kTag, message);
        } else if (level == kLevelWarning) {
            Log.w(kTag, message);
        } else if (level == kLevelError) {
            Log.e(kTag, message);
        } else {
            // Any level other than 1, 2 or 3, such as 0, falls through to verbose logging.
            Log.v(kTag, message);
        }
    }

}
