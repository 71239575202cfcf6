package com.vallezo.informer.inventorymanagement.print;

import android.util.Log;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

/**
 * Holds one Bluetooth connection and the Zebra printer created for it.
 */
public class PrinterManager {
    private static final String LOG_TAG = "PrinterManager";

    // Timeouts
    private static final int MAX_TIMEOUT_FOR_READ = 5000;
    /**
     * Both timeouts are in milliseconds: up to 5000 ms waiting for read data, then 2000 ms waiting
     * for more data.
     */
    private static final int MAX_TIMEOUT_FOR_MORE_DATA = 2000;

    // Members
    private String printerMAC; //MACAddress
    private Connection printerConnection;
    private ZebraPrinter printer;


     // Establishes connection to printer with the given MAC address.
    void connectToPrinter(String macAddress) {
        Log.d(LOG_TAG, "connectToPrinter(" + macAddress + ")");

        try {
            Connection connection = new BluetoothConnection(macAddress, MAX_TIMEOUT_FOR_READ, MAX_TIMEOUT_FOR_MORE_DATA);
            connection.open();

            // These are stored only after open succeeds, so a failed open keeps the previous MAC
            // and connection.
            this.printerMAC = macAddress;
            this.printerConnection = connection;

            // If the printer language is unknown, the connection stays open and printer is null.
            this.printer = null;
            this.printer = ZebraPrinterFactory.getInstance(connection); //throw error if unknown printer

        } catch (ConnectionException | ZebraPrinterLanguageUnknownException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    // Returns a valid ZebraPrinter proxy given that one has already been created by connectToPrinter()
    // If no valid connection or proxy exists, return null
    ZebraPrinter getConnectedPrinter() {
        Log.d(LOG_TAG, "getConnectedPrinter()");

        try {
            // Also queries status over the connection. A printer that is connected but not ready
            // to print yields null.
            if (printerConnection != null && printerConnection.isConnected() && printer != null && printer.getCurrentStatus().isReadyToPrint)
                return printer;
            else
                Log.d(LOG_TAG, "Printer connection null or not connected.");
             return null;

        } catch (ConnectionException e) {
            Log.e(LOG_TAG, "getConnectedPrinter(): " + e.toString());
            return null;
        }
    }

    //Disconnect from printer
    public void disconnectFromPrinter() {
        Log.d(LOG_TAG, "disconnectFromPrinter()");

        try {
            // Requires that connectToPrinter has stored a connection first.
            printerConnection.close();
        } catch(ConnectionException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    String getPrinterMAC() {
        return printerMAC;
    }
}
