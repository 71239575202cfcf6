package com.vallezo.informer.inventorymanagement.scan;

/**
 * Event fired upon error retrieving scan object from ScanAPI
 */
public class ErrorRetrievingScanObjectEvent {

    /**
     * Code passed to onErrorRetrievingScanObject; zero when built with the empty constructor.
     */
    private long result;

    public ErrorRetrievingScanObjectEvent() {}

    public ErrorRetrievingScanObjectEvent(long result) {
        this.result = result;
    }

    public long getResult() {
        return result;
    }
}
