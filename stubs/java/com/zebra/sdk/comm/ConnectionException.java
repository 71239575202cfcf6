/*
 * Stand-in for the Zebra SDK (not served by the registries): a connection that failed.
 */
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
