package com.vallezo.informer.exc.persist;

import com.vallezo.informer.exc.ISPersistenceException;

/**
 * Thrown when a local file can't be read or written.
 */
public class FilePersistenceException extends ISPersistenceException {

    public FilePersistenceException(String message) {
        super(message);
    }
}
