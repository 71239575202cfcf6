package com.vallezo.informer.service.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ServerRequestHandler extends BodyHandler {
    ServerRequest currentRequest;
    List<ServerRequest> requests;


    /** {@inheritDoc} */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }


    /** {@inheritDoc} */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(uri, localName, qName, atts);

        switch (localName) {
            case "serverrequests":
                // Create the container that will hold the server requests
                requests = new ArrayList<>();
                break;

            case "serverrequest":
                // A new server request is found -- create an object to represent it and add it to the list
                currentRequest = new ServerRequest();
                currentRequest.setType(atts.getValue("type"));
                // The request is listed as soon as it starts, so it is kept even without a
                // requestdate. This requires an enclosing serverrequests element to have created
                // the list.
                requests.add(currentRequest);
                break;
        }
    }


    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        switch (localName) {
            case "requestdate":
                // The date goes to the most recently started serverrequest.
                currentRequest.setRequestDate(getCurrentDate());
                break;

            default:
                break;
        }
    }


    /**
     * Retrieve a collection of server requests.
     *
     * @return A collection of the server requests, may be empty
     */
    public Collection<ServerRequest> getRequests() {
        // A copy is returned, so changes by the caller do not affect the handler. Without a parsed
        // serverrequests element the list is null, and an empty collection is returned.
        if (requests == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(requests);
    }

}
