/*
 * Stand-in for the SOAP library's envelope (the library is not served by the registries): writes a
 * SOAP 1.1 request and reads the server's answer, a result or a fault.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Map;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * Writes the envelope: the operation element in its namespace in the Body, one unqualified
     * child element per parameter, with the value's text; null parameters are left out.
     */
    public void write(XmlSerializer xml) throws IOException {
        SoapObject op = (SoapObject) bodyOut;
        xml.setPrefix("v", ENV);
        xml.startTag(ENV, "Envelope");
        xml.startTag(ENV, "Header").endTag(ENV, "Header");
        xml.startTag(ENV, "Body");
        xml.setPrefix("n0", op.namespace);
        xml.startTag(op.namespace, op.name);
        for (Map.Entry<String, Object> property : op.properties.entrySet()) {
            if (property.getValue() != null) {
                xml.startTag("", property.getKey()).text(property.getValue().toString()).endTag("", property.getKey());
            }
        }
        xml.endTag(op.namespace, op.name);
        xml.endTag(ENV, "Body");
        xml.endTag(ENV, "Envelope");
    }

    /**
     * Reads the answer from a namespace-aware parser: a Fault as the Body's first child becomes a
     * {@link SoapFault}; otherwise the text of the first child of the Body's first child is the
     * result (null if it has no child).
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (parser.nextTag() == XmlPullParser.START_TAG && !"Body".equals(parser.getName())) {
            skip(parser);
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        bodyIn = null;
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        if ("Fault".equals(parser.getName()) && ENV.equals(parser.getNamespace())) {
            String code = null, string = null, detail = null;
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("detail".equals(parser.getName())) {
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        detail = parser.nextText();
                    }
                }
                else if ("faultcode".equals(parser.getName())) {
                    code = parser.nextText();
                }
                else if ("faultstring".equals(parser.getName())) {
                    string = parser.nextText();
                }
                else {
                    skip(parser);
                }
            }
            bodyIn = new SoapFault(code, string, detail);
        }
        else if (parser.nextTag() == XmlPullParser.START_TAG) {
            bodyIn = parser.nextText();
        }
    }

    /**
     * @return The server's result, or null if the answer had none
     * @throws SoapFault if the server answered with a fault
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        return bodyIn;
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            depth += event == XmlPullParser.START_TAG ? 1 : event == XmlPullParser.END_TAG ? -1 : 0;
        }
    }
}
