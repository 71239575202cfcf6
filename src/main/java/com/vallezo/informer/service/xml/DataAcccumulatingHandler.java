package com.vallezo.informer.service.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that builds one model object from the document it reads.
 *
 * @param <T> The type of the model object
 */
public abstract class DataAcccumulatingHandler<T> extends DefaultHandler {

    /**
     * @return The object built from the parsed document, or null if the document held none
     */
    public abstract T getResult();
}
