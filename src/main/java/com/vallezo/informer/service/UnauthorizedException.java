package com.vallezo.informer.service;

import com.vallezo.informer.exc.ISException;

/**
 * Thrown when the server rejects the session of a call.
 */
public class UnauthorizedException extends ISException {
    private final String errorDetails;


    /**
     * @param message         The server's reason
     * @param errorDetails    The server's error code
     */
    public UnauthorizedException(String message, String errorDetails) {
        super(message);
        this.errorDetails = errorDetails;
    }


    public String getErrorDetails() {
        return errorDetails;
    }
}
