package com.vallezo.informer.tools.util;

/**
 * Is told the new value of an {@link Observable}.
 */
public interface Observer<T> {

    void onValueUpdated(T newValue);
}
