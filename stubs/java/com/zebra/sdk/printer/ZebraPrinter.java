/*
 * Stand-in for the Zebra SDK (not served by the registries): a printer reached over a connection.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public interface ZebraPrinter {

    Connection getConnection();

    /** Sends printer language (e.g. a ZPL label) as it is. */
    void sendCommand(String command) throws ConnectionException;

    PrinterStatus getCurrentStatus() throws ConnectionException;
}
