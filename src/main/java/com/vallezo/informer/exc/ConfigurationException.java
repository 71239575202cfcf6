package com.vallezo.informer.exc;

/**
 * Thrown when a handler or factory is configured wrongly.
 */
public class ConfigurationException extends ISException {

    public ConfigurationException(String message) {
        super(message);
    }
}
