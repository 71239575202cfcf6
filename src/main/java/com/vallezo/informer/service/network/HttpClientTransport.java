package com.vallezo.informer.service.network;

import android.util.Xml;

import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.service.UnauthorizedException;
import com.vallezo.informer.service.xml.FaultHandler;
import com.vallezo.informer.service.xml.XmlUtils;
import com.vallezo.informer.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Sends SOAP 1.1 envelopes to the Informer server by HTTP POST and puts the answer into the
 * envelope.
 */
public class HttpClientTransport {
    private final String url;


    /**
     * @param url    The server's SOAP endpoint
     */
    public HttpClientTransport(String url) {
        this.url = url;
    }


    /**
     * Posts the envelope's request and reads the answer into it: a result or a SOAP fault, which
     * the envelope's <code>getResponse()</code> gives back or throws.
     *
     * @throws UnauthorizedException    if the server rejected the session (HTTP 401)
     * @throws ISException              if the server could not be reached or answered otherwise
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws ISException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
                try (OutputStream out = connection.getOutputStream()) {
                    XmlSerializer serializer = Xml.newSerializer();
                    serializer.setOutput(out, "UTF-8");
                    envelope.write(serializer);
                    serializer.flush();
                }

                int status = connection.getResponseCode();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) {
                    try {
                        IOUtils.streamCopy(in, body, 8192);
                    }
                    finally {
                        in.close();
                    }
                }

                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    FaultHandler fault = new FaultHandler();
                    if (body.size() > 0) {
                        XmlUtils.parse(body.toString("UTF-8"), fault);
                    }
                    throw new UnauthorizedException(fault.getFaultString(), fault.getException());
                }
                if (status / 100 != 2 && status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    throw new ISException("HTTP " + status + " from " + url + " for " + soapAction);
                }

                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(new StringReader(body.toString("UTF-8")));
                envelope.parse(parser);
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException | XmlPullParserException e) {
            throw new ISException("The SOAP call " + soapAction + " to " + url + " failed", e);
        }
    }
}
