/*
 * Stand-in for the Socket Mobile ScanAPI library: a property value as an array of bytes, one a char.
 */
package com.socketmobile.scanapi;

public interface ISktScanArray {

    char[] getValue();

    int getLength();
}
