package com.vallezo.informer.inventorymanagement.utility;

/*
* This interface defines a desired action for PermissionGetter to do once it either has permissions
* or the permissions are denied beyond the point of re-request.
* */

public interface PermissionActions {
    /**
     * Runs once every requested permission is granted.
     */
    void desiredAction();
    /**
     * Runs when permissions are missing and cannot be requested at runtime.
     */
    void rejectedAction();
}
