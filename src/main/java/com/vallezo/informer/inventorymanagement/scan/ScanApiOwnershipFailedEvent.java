package com.vallezo.informer.inventorymanagement.scan;

/**
 * Event class to be bound to. Indicates that ownership
 * of the Scan API could not be obtained.
 */
public class ScanApiOwnershipFailedEvent {

    /**
     * Reason text from onScanApiOwnershipFailed; null if built with the empty constructor.
     */
    private String message;

    public ScanApiOwnershipFailedEvent() {}

    public ScanApiOwnershipFailedEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
