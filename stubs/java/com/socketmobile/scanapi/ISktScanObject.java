/*
 * Stand-in for the Socket Mobile ScanAPI library: the answer to a property command.
 */
package com.socketmobile.scanapi;

public interface ISktScanObject {

    ISktScanMsg getMessage();

    ISktScanProperty getProperty();
}
