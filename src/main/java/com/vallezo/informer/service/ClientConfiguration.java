package com.vallezo.informer.service;

/**
 * The client's own configuration: the device's serial number and whether the first catalog load
 * has finished.
 */
public interface ClientConfiguration {

    String getSerialNumber();

    void setInitialCatalogLoadComplete(boolean complete);

    boolean isInitialCatalogLoadComplete();
}
