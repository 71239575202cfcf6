package com.vallezo.informer.tools.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Thread helpers.
 */
public class ThreadUtils {

    /**
     * Runs the runnable now when called on the main thread, else posts it to the main thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
