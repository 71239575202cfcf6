package com.vallezo.informer.tools.util;

import com.vallezo.informer.tools.task.MainThreadCallback;

import java.util.concurrent.Future;

/**
 * A value that arrives later; callbacks can be requested for it on the main thread.
 */
public interface Eventuality<T> extends Future<T> {

    /**
     * Calls back on the main thread with the value, once there is one.
     */
    void request(MainThreadCallback<T> callback);

    /**
     * The value so far, null before it arrives.
     */
    T getValue();
}
