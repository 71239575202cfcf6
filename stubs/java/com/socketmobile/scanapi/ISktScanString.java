/*
 * Stand-in for the Socket Mobile ScanAPI library: a property value as text.
 */
package com.socketmobile.scanapi;

public interface ISktScanString {

    String getValue();
}
