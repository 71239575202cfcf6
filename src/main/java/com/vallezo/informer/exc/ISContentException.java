package com.vallezo.informer.exc;

/**
 * Thrown when content can't be read, built or understood.
 */
public class ISContentException extends ISException {

    public ISContentException(String message) {
        super(message);
    }

    public ISContentException(String message, Throwable cause) {
        super(message, cause);
    }

    public ISContentException(Throwable cause) {
        super(cause);
    }
}
