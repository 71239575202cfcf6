package com.vallezo.informer.exc;

/**
 * Base of the framework's checked exceptions.
 */
public class ISException extends Exception {

    public ISException(String message) {
        super(message);
    }

    public ISException(String message, Throwable cause) {
        super(message, cause);
    }

    public ISException(Throwable cause) {
        super(cause);
    }
}
