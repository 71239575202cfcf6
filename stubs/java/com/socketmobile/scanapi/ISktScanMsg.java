/*
 * Stand-in for the Socket Mobile ScanAPI library: the outcome of a command.
 */
package com.socketmobile.scanapi;

public interface ISktScanMsg {

    /** Zero or more on success, negative on error (see SktScanErrors). */
    long getResult();
}
