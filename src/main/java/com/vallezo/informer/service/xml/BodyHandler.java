package com.vallezo.informer.service.xml;

import com.vallezo.informer.Util;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that keeps the text of the element being read, so that a subclass can take it in
 * its <code>endElement</code>.
 */
public class BodyHandler extends DefaultHandler {
    private final StringBuilder currentText = new StringBuilder();


    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        currentText.setLength(0);
    }


    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        currentText.append(ch, start, length);
    }


    /**
     * @return The trimmed text of the element that just ended
     */
    protected String getCurrentText() {
        return currentText.toString().trim();
    }


    /**
     * @return The text of the element that just ended as an ISO-8601 date, or null if it is none
     */
    protected Date getCurrentDate() {
        return Util.parseISO8601DateString(getCurrentText());
    }


    protected long getCurrentLong() {
        return Long.parseLong(getCurrentText());
    }


    protected int getCurrentInteger() {
        return Integer.parseInt(getCurrentText());
    }
}
