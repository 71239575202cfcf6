/*
 * Stand-in for the Zebra SDK (not served by the registries): Bluetooth discovery of printers. It
 * reports the printers a run set up in BluetoothPrinters, then the end of discovery, on the main
 * thread (where Android delivers Bluetooth discovery results).
 */
package com.zebra.sdk.printer.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zebra.sdk.comm.BluetoothPrinters;
import com.zebra.sdk.comm.ConnectionException;

public class BluetoothDiscoverer {

    public static void findPrinters(Context context, final DiscoveryHandler handler) throws ConnectionException {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (BluetoothPrinters.Printer printer : BluetoothPrinters.all()) {
                handler.foundPrinter(new DiscoveredPrinterBluetooth(printer.address, printer.friendlyName));
            }
            handler.discoveryFinished();
        });
    }
}
