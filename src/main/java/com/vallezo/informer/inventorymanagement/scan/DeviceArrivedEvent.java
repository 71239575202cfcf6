/*
 * Holds an arrived device's info and the numeric result reported with it, exposed through
 * read-only getters.
 */
package com.vallezo.informer.inventorymanagement.scan;

/**
 * Event to be sent from ScanUtil when device arrives.
 */
public class DeviceArrivedEvent {
    DeviceInfo deviceInfo;
    long result;

    /**
     * The no-argument constructor leaves deviceInfo null and result 0.
     */
    public DeviceArrivedEvent() {}

    public DeviceArrivedEvent(DeviceInfo deviceInfo, long result) {
        this.deviceInfo = deviceInfo;
        this.result = result;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public long getResult() {
        return result;
    }
}
