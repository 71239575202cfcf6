package com.vallezo.informer.service.xml;

import com.vallezo.informer.exc.ISContentException;
import com.vallezo.informer.exc.ISException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XML helpers.
 */
public class XmlUtils {

    /**
     * Parses the document into the handler with a namespace-aware SAX parser, so the handler sees
     * local names.
     */
    public static void parse(String xml, ContentHandler handler) throws ISException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            reader.parse(new InputSource(new StringReader(xml)));
        }
        catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ISContentException("Could not parse the server's XML", e);
        }
    }
}
