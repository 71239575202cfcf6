package com.vallezo.informer.inventorymanagement.scan;

/**
 * A property command waiting in ScanApiHelper's queue; it comes back as the context of the
 * ScanAPI's answer.
 */
public class CommandContext {
    final DeviceInfo device;
    final String property;
    /** Null to get the property. */
    final Object value;
    final ICommandContextCallback callback;

    CommandContext(DeviceInfo device, String property, Object value, ICommandContextCallback callback) {
        this.device = device;
        this.property = property;
        this.value = value;
        this.callback = callback;
    }

    /**
     * Null for a command to the ScanAPI itself.
     */
    public DeviceInfo getDeviceInfo() {
        return device;
    }
}
