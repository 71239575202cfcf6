package com.vallezo.informer.exc.persist;

import com.vallezo.informer.exc.ISPersistenceException;

import java.sql.SQLException;

/**
 * Thrown when a local database statement fails.
 */
public class SqlPersistenceException extends ISPersistenceException {

    public SqlPersistenceException(SQLException cause) {
        super(cause);
    }

    public SqlPersistenceException(String message, SQLException cause) {
        super(message, cause);
    }
}
