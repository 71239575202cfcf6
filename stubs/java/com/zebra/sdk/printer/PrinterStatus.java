/*
 * Stand-in for the Zebra SDK (not served by the registries): a printer's status.
 */
package com.zebra.sdk.printer;

public class PrinterStatus {

    public final boolean isReadyToPrint;

    public PrinterStatus(boolean isReadyToPrint) {
        this.isReadyToPrint = isReadyToPrint;
    }
}
