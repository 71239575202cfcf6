package com.vallezo.informer.exc;

/**
 * Thrown when local data can't be stored or read.
 */
public class ISPersistenceException extends ISException {

    public ISPersistenceException(String message) {
        super(message);
    }

    public ISPersistenceException(Throwable cause) {
        super(cause);
    }

    public ISPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
