package com.vallezo.informer.inventorymanagement.print;

import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;

/**
 * Holds MAC address and the friendly name of a paired bluetooth printer.
 */

class PairedPrinter extends DiscoveredPrinterBluetooth {

    /**
     * Constructor.
     * @param address the MAC address of the printer
     * @param friendlyName the friendly name of the printer
     */
    PairedPrinter(String address, String friendlyName) {
        // PrinterAdapter tells paired printers apart by this type and shows their address in bold.
        super(address, friendlyName);
    }


}
