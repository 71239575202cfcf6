/*
 * Stand-in for the SOAP library's envelope base (the library is not served by the registries):
 * the SOAP 1.1 version constant and the request and answer bodies.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The answer: the first Body child's result text (null if none), or a {@link SoapFault} */
    public Object bodyIn;

    /** The request object */
    public Object bodyOut;

    public SoapEnvelope(int version) {
    }
}
