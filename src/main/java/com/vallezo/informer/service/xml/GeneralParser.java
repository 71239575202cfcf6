package com.vallezo.informer.service.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds a model object from the XML attributes of each element with the given local name. The
 * result is the object of the last such element.
 *
 * @param <T> The type of the model object
 */
public abstract class GeneralParser<T> extends DataAcccumulatingHandler<T> {
    private final String elementName;
    private final ObjectParser.ParseCallbacks<T> callbacks;
    private T result;


    public GeneralParser(String elementName) {
        this(elementName, null);
    }


    public GeneralParser(String elementName, ObjectParser.ParseCallbacks<T> callbacks) {
        this.elementName = elementName;
        this.callbacks = callbacks;
    }


    /**
     * @return A new, empty model object for an element
     */
    public abstract T instantiateTargetObject();


    /**
     * Sets one XML attribute of an element on its model object.
     */
    protected abstract void handleAttribute(T result, AttrValue attr);


    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if (elementName.equals(localName)) {
            result = instantiateTargetObject();
            for (int i = 0; i < atts.getLength(); i++) {
                handleAttribute(result, new AttrValue(atts.getLocalName(i), atts.getValue(i)));
            }
            if (callbacks != null) {
                callbacks.objectParsed(result);
            }
        }
    }


    @Override
    public T getResult() {
        return result;
    }
}
