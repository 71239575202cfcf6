/*
 * Stand-in for the Socket Mobile ScanAPI library (not served by the registries): the ScanAPI that
 * talks to the scanners. SktScanApi is its one implementation.
 */
package com.socketmobile.scanapi;

public interface ISktScanApi {

    /** Opens the ScanAPI; the scanners already connected are reported at once. */
    long Open(String deviceName);

    long Close();

    /**
     * Gets (value null) or sets a property of the ScanAPI (device null) or of a connected scanner;
     * the answer carries the given context back.
     */
    ISktScanObject property(String device, String name, Object value, Object context);
}
