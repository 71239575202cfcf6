package com.vallezo.informer.inventorymanagement.scan;

/**
 * POJO indicating a scan has completed, containing the particular value scanned.
 */
public class ScanEvent {
    /**
     * Decoded barcode text; the field is public, so subscribers can also change it.
     */
    public String value;

    public ScanEvent() {}

    public ScanEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
