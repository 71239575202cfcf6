/*
 * Opens the Scan API off the calling thread and passes the open call's result code to a supplied
 * callback.
 */
package com.vallezo.informer.inventorymanagement.scan;

import com.socketmobile.scanapi.ISktScanApi;

public class ScanAPIInitialization extends Thread {
    private ICallback _callback = null;
    private ISktScanApi _scanAPI = null;

    public ScanAPIInitialization(ISktScanApi scanAPI, ICallback callback) {
        _scanAPI = scanAPI;
        _callback = callback;
    }

    /**
     * When the thread is started, the callback fires on this worker thread rather than on the
     * caller's thread.
     */
    @Override
    public void run() {
        // open the Scan API
        long result = _scanAPI.Open(null);
        // notifies the caller that opening is complete
        _callback.completed(result);
    }

    public interface ICallback {
        void completed(long result);
    }
}
