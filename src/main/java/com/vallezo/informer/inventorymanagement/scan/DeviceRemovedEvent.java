package com.vallezo.informer.inventorymanagement.scan;

/**
 * Event fired from ScanUtil when a device has been unplugged / otherwise
 * removed from the application
 */
public class DeviceRemovedEvent {
    private DeviceInfo deviceRemoved;

    /**
     * Leaves deviceRemoved null; ScanUtil passes the removed device through the other constructor.
     */
    public DeviceRemovedEvent() {}

    public DeviceRemovedEvent(DeviceInfo deviceRemoved) {
        this.deviceRemoved = deviceRemoved;
    }

    public DeviceInfo getDeviceRemoved() {
        return deviceRemoved;
    }
}
