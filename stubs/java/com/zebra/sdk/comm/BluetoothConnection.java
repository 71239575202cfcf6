/*
 * Stand-in for the Zebra SDK (not served by the registries): a Bluetooth connection to one of the
 * printers a run set up in BluetoothPrinters; what it is sent is kept by that printer.
 */
package com.zebra.sdk.comm;

public class BluetoothConnection implements Connection {

    private final String macAddress;
    private BluetoothPrinters.Printer printer;

    public BluetoothConnection(String macAddress, int maxTimeoutForRead, int timeToWaitForMoreData) {
        this.macAddress = macAddress;
    }

    @Override
    public void open() throws ConnectionException {
        printer = BluetoothPrinters.get(macAddress);
        if (printer == null) {
            throw new ConnectionException("No printer at " + macAddress);
        }
    }

    @Override
    public void close() {
        printer = null;
    }

    @Override
    public boolean isConnected() {
        return printer != null;
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        BluetoothPrinters.Printer target = printer;
        if (target == null) {
            throw new ConnectionException("Not connected to " + macAddress);
        }
        synchronized (target) {
            target.received.write(data, 0, data.length);
        }
    }

    /** The connected printer; null while closed. */
    public BluetoothPrinters.Printer getPrinter() {
        return printer;
    }
}
