package com.vallezo.informer.tools.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The preference files: the user's settings (the app's default preferences, which the settings
 * screens edit) and the framework's own file "informer".
 */
public class SharedPreferenceGetter {

    public static SharedPreferences getUserPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getInformerPreferences(Context context) {
        return context.getSharedPreferences("informer", Context.MODE_PRIVATE);
    }
}
