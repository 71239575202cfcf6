/*
 * Stand-in for the Zebra SDK (not served by the registries): what a discovery reports.
 */
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {

    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
