package com.vallezo.informer.inventorymanagement.scan;

/**
 * Event fired upon completion of initialization in ScanUtil.
 */
public class ScanApiInitilizedEvent {

    /**
     * Result code that ScanUtil receives in onScanApiInitializeComplete and forwards unchanged.
     */
    private long result;

    public ScanApiInitilizedEvent() {}

    public ScanApiInitilizedEvent(long result) {
        this.result = result;
    }

    public long getResult() {
        return result;
    }
}
