package com.vallezo.informer.inventorymanagement.scan;

/**
 * Event for when scanner encounters an error.
 */
public class DeviceErrorEvent {
    /**
     * Error code that ScanUtil forwards unchanged from the onError notification.
     */
    private long result;

    public DeviceErrorEvent() {}
    public DeviceErrorEvent(long result) {
        this.result = result;
    }

    public long getResult() {
        return result;
    }
}
