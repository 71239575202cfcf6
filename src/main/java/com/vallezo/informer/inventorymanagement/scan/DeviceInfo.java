package com.vallezo.informer.inventorymanagement.scan;

/**
 * A scanner connected through the ScanAPI.
 */
public class DeviceInfo {
    private final String name;
    private final String type;

    DeviceInfo(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /**
     * The scanner's type as the ScanAPI names it, e.g. "Soft Scanner" for the camera-based one.
     */
    public String getTypeString() {
        return type;
    }
}
