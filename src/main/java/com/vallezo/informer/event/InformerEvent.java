package com.vallezo.informer.event;

/**
 * An in-process event of the framework: a numeric type and whatever details its sender attached.
 */
public class InformerEvent {

    public final int type;
    public final Object details;

    public InformerEvent(int type, Object details) {
        this.type = type;
        this.details = details;
    }
}
