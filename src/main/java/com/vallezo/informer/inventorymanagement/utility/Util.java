package com.vallezo.informer.inventorymanagement.utility;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers of the screens.
 */
public class Util {

    /**
     * Hides the soft keyboard of the activity the context is; does nothing for other contexts.
     */
    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            View view = ((Activity) context).getWindow().getDecorView();
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Whether a reservation type holds stock firmly: HARD or APHARD, in any case.
     */
    public static boolean isHardReservation(String resType) {
        return "HARD".equalsIgnoreCase(resType) || "APHARD".equalsIgnoreCase(resType);
    }
}
