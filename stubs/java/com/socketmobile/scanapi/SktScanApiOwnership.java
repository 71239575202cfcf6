/*
 * Stand-in for the Socket Mobile ScanAPI library: ownership of the scanners, which one application
 * at a time holds. The owner is kept in this process by application name; in a run no other
 * application competes, so asking while nobody owns the ScanAPI is answered "available".
 */
package com.socketmobile.scanapi;

import android.content.Context;

public class SktScanApiOwnership {

    public interface Notification {
        void onScanApiOwnershipChange(Context context, boolean lost);

        void onScanApiOwnershipFailed(Context context, String reason);
    }

    private static String owner;

    private final Notification notification;
    private final String applicationName;
    private Context context;

    public SktScanApiOwnership(Notification notification, String applicationName) {
        this.notification = notification;
        this.applicationName = applicationName;
    }

    public void register(Context context) {
        this.context = context;
    }

    public void unregister() {
        context = null;
    }

    public void claimOwnership() {
        synchronized (SktScanApiOwnership.class) {
            owner = applicationName;
        }
    }

    public void releaseOwnership() {
        synchronized (SktScanApiOwnership.class) {
            if (hasOwnership()) {
                owner = null;
            }
        }
    }

    public void askForOwnership() {
        boolean free;
        synchronized (SktScanApiOwnership.class) {
            free = owner == null;
        }
        if (free && context != null) {
            notification.onScanApiOwnershipChange(context, false);
        }
    }

    public boolean hasOwnership() {
        synchronized (SktScanApiOwnership.class) {
            return applicationName.equals(owner);
        }
    }
}
