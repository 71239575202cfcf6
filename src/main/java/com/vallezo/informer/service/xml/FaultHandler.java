package com.vallezo.informer.service.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A class used to parse out a detected SOAP fault.
 */
public class FaultHandler extends BodyHandler {
    private boolean isSoapFault = false;
    private String faultString = null;
    private String exception = null;

    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
        super.startElement(uri, name, qName, atts);

        // Only the SOAP 1.1 envelope namespace is matched, and once the flag is set it stays true
        // for the rest of the parse.
        if (!isSoapFault && "Fault".equals(name) && "http://schemas.xmlsoap.org/soap/envelope/".equals(uri)) {
            isSoapFault = true;
        }
    }


    @Override
    public void endElement(String uri, String name, String qName) throws SAXException {
        if (isSoapFault) {
            if ("faultstring".equals(name)) {
                faultString = getCurrentText();

                // Some faultstrings are like "sometextorpackageinfo;  nested exception is: ..." and
                // we want to strip off the prefix and use the rest as an indicator of the error
                int startPrefix = faultString.indexOf("nested exception is:");
                if (startPrefix >= 0) {
                    // 20 is the length of "nested exception is:". For example, "pkg.Foo; nested
                    // exception is: java.io.IOException: x" becomes "java.io.IOException: x".
                    faultString = faultString.substring(startPrefix + 20).trim();
                }
            }
            else if ("Exception".equals(name)) {
                // This matches on the local name only, in any namespace, but only after a Fault
                // element has been seen.
                exception = getCurrentText();
            }
        }
    }

    /**
     * Retrieves whether or not the parsed content was a soap fault.
     *
     * @return A boolean indicating if the element was a soap fault
     */
    public boolean isSoapFault() {
        return isSoapFault;
    }


    /**
     * Retrieves the parsed fault string.
     *
     * @return The fault string that was parsed from the content, if any
     */
    public String getFaultString() {
        return faultString;
    }


    /**
     * Retrieves the parsed exception message.
     *
     * @return The exception message that was parsed from the content, if any
     */
    public String getException() {
        return exception;
    }

}
