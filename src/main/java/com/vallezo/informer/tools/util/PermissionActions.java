package com.vallezo.informer.tools.util;

/**
 * What {@link PermissionGetter} does when the permissions are granted, or cannot be.
 */
public interface PermissionActions {

    void desiredAction();

    void rejectedAction();
}
