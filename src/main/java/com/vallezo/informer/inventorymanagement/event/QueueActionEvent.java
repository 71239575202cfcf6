/*
 * Immutable event holding one integer queue action code, set once at construction.
 */
package com.vallezo.informer.inventorymanagement.event;

public final class QueueActionEvent {
    public final int action;

    public QueueActionEvent(final int action) {
        this.action = action;
    }
}
