/*
 * Stand-in for the Socket Mobile ScanAPI library: a property's value and the command's context.
 */
package com.socketmobile.scanapi;

public interface ISktScanProperty {

    ISktScanString getString();

    ISktScanArray getArray();

    Object getContext();
}
