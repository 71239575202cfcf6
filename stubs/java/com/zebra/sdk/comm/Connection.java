/*
 * Stand-in for the Zebra SDK (not served by the registries): a connection to a printer.
 */
package com.zebra.sdk.comm;

public interface Connection {

    void open() throws ConnectionException;

    void close() throws ConnectionException;

    boolean isConnected();

    void write(byte[] data) throws ConnectionException;
}
