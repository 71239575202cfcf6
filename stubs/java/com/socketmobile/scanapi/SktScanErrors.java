/*
 * Stand-in for the Socket Mobile ScanAPI library: its result codes.
 */
package com.socketmobile.scanapi;

public class SktScanErrors {

    /** Results of zero and above are successes, negative ones errors. */
    public static boolean SKTSUCCESS(long result) {
        return result >= 0;
    }
}
