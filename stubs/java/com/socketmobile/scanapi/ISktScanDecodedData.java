/*
 * Stand-in for the Socket Mobile ScanAPI library: a barcode a scanner decoded.
 */
package com.socketmobile.scanapi;

public interface ISktScanDecodedData {

    char[] getData();

    String getSymbologyName();
}
