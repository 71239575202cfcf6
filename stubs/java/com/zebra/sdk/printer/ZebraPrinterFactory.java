/*
 * Stand-in for the Zebra SDK (not served by the registries): makes the printer for an open
 * Bluetooth connection to one of the printers a run set up in BluetoothPrinters.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.BluetoothPrinters;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.nio.charset.StandardCharsets;

public class ZebraPrinterFactory {

    public static ZebraPrinter getInstance(final Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        if (!connection.isConnected()) {
            throw new ConnectionException("Connection is not open");
        }
        return new ZebraPrinter() {
            @Override
            public Connection getConnection() {
                return connection;
            }

            @Override
            public void sendCommand(String command) throws ConnectionException {
                connection.write(command.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public PrinterStatus getCurrentStatus() throws ConnectionException {
                BluetoothPrinters.Printer printer = ((BluetoothConnection) connection).getPrinter();
                if (printer == null) {
                    throw new ConnectionException("Connection is not open");
                }
                return new PrinterStatus(printer.ready);
            }
        };
    }
}
