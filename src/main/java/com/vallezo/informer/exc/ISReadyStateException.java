package com.vallezo.informer.exc;

/**
 * Thrown when an object is used before it is ready for it.
 */
public class ISReadyStateException extends ISException {

    public ISReadyStateException(String message) {
        super(message);
    }
}
