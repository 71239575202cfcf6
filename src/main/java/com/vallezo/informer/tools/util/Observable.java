package com.vallezo.informer.tools.util;

/**
 * A value whose observers are told when it changes.
 */
public interface Observable<T> {

    boolean registerObserver(Observer<T> observer);

    /**
     * Registers without keeping the observer from being garbage collected.
     */
    boolean registerObserverWeakly(Observer<T> observer);

    boolean unregisterObserver(Observer<T> observer);
}
