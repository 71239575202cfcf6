package com.vallezo.informer.inventorymanagement.scan;

/**
 * Signals to calling classes that the Scan API has terminated.
 */
public class ScanApiTerminatedEvent {
}
