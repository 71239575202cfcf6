package com.vallezo.informer.event;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * A receiver that declares the broadcasts it wants. {@link EventUtils#registerListener} registers
 * it on the application's LocalBroadcastManager with this filter.
 */
public abstract class BroadcastReceiver2 extends BroadcastReceiver {

    /**
     * Returns the actions and data types (see {@link MimeTypes}) this receiver is given.
     */
    public abstract IntentFilter getIntentFilter() throws IntentFilter.MalformedMimeTypeException;
}
