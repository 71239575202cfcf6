package com.vallezo.informer.tools.util;

/**
 * A value promised now and provided later; {@code get} waits for it.
 */
public class Iou<T> extends EventualityImpl<T> {

    public void provide(T value) {
        setValue(value);
    }
}
