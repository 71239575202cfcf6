package com.vallezo.informer.exc;

import org.ksoap2.SoapFault;

/**
 * Thrown when the server answers a SOAP call with a fault or with an answer that can't be used.
 */
public class ISSoapResponseException extends ISException {

    public ISSoapResponseException(SoapFault fault) {
        super(fault.getMessage(), fault);
    }

    public ISSoapResponseException(String soapAction, String message) {
        super(soapAction + ": " + message);
    }
}
