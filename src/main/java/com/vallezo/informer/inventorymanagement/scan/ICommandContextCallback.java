/*
 * A single callback that receives a scan object to act on.
 */
package com.vallezo.informer.inventorymanagement.scan;

import com.socketmobile.scanapi.ISktScanObject;

public interface ICommandContextCallback {
    void run(ISktScanObject scanObject);
}
