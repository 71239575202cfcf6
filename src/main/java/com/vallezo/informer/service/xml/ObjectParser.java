package com.vallezo.informer.service.xml;

/**
 * Parsing of model objects from XML elements.
 */
public class ObjectParser {

    /**
     * Told of each object as soon as it is parsed.
     *
     * @param <T> The type of the parsed objects
     */
    public interface ParseCallbacks<T> {
        void objectParsed(T object);
    }
}
