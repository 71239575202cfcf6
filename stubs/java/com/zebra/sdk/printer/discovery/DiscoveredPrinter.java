/*
 * Stand-in for the Zebra SDK (not served by the registries): a printer found by discovery.
 */
package com.zebra.sdk.printer.discovery;

public abstract class DiscoveredPrinter {

    public final String address;

    protected DiscoveredPrinter(String address) {
        this.address = address;
    }
}
