package com.vallezo.informer.tools.task;

/**
 * A callback that is run on the main thread with a value.
 */
public interface MainThreadCallback<T> {

    void callback(T value);
}
