package com.vallezo.informer.exc;

/**
 * Thrown when the source of data (the server) rejects or loses what was sent to it.
 */
public class SourceException extends ISException {

    public SourceException(String message) {
        super(message);
    }
}
