package com.vallezo.informer.inventorymanagement.utility;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles the permissions for a given activity
 *
 * Anything that needs permission should be able to be wrapped in a PermissionAction interface
 *
 * All requested permissions are requested under the same request code*/

public class PermissionGetter {

    protected ArrayList<String> permissions = new ArrayList<>();
    protected PermissionActions actions;
    protected Activity activity;
    /**
     * Every permission in this getter is requested under this single code, 11 by default.
     */
    private int requestCode = 11; // The permission request code

    /**
     * Construct a permission getter to do stuff
     *
     * @param activity activity the permission is coming from
     * @param permission Permission or permissions being altered
     * @param actions actions to perform on granted and refused permissions
     */
    public PermissionGetter(Activity activity, String permission, PermissionActions actions) {
        this.activity = activity;
        this.permissions.add(permission);
        this.actions = actions;
    }

    /**
     * Construct a permission getter to do stuff, with a list of permissions
     * @param activity activity the permission is coming from
     * @param permission Permissions being altered
     * @param actions actions to perform on granted and refused permissions
     */
    public PermissionGetter(Activity activity, List<String> permission, PermissionActions actions) {
        this.activity = activity;
        this.permissions.addAll(permission);
        this.actions = actions;
    }

    /**
     * Request permission from an activity
     *
     * @param permissions list of permissions to request
     */
    private void requestPermissions(List<String> permissions) {
        String[] permArray = permissions.toArray(new String[permissions.size()]);
        // Activity.requestPermissions exists only from API 23. It is reached only when
        // preMarshmallowPermissions is false.
        this.activity.requestPermissions(permArray, requestCode);
    }

    /**
     * If the permissions are granted, desiredAction runs right away. On API 23 and up, a missing
     * permission triggers a request, and neither action is called here; the result comes back to
     * the activity under requestCode. Below API 23, rejectedAction runs instead.
     */
    public void tryPermissionAction() {
        if (actions == null)
            throw new IllegalArgumentException("Actions must be set before attempting a permission-only action");
        List<String> pending = new ArrayList<>(permissions);
        if (this.hasPermissions(pending))
            // We were granted permissions, perform the desired action
            actions.desiredAction();
        else {
            // Do stuff for refused permissions
            if(preMarshmallowPermissions()) {
                Log.w("PermissionGetter", "Required permissions are not granted, and cannot be requested at runtime");
                actions.rejectedAction();
            }
            else this.requestPermissions(pending);
        }
    }

    /**
     * Finds if the application already has the requested permissions
     *
     * @param test the permissions to check
     * @return are all permissions checked for granted?
     */
    private boolean hasPermissions(List<String> test){
        // Removes each granted entry from the front of the given list while checking it. After a
        // false return, the list holds only the first ungranted permission and those after it, and
        // those are what get requested. After a true return, the list is empty.
        while (test.size() > 0)
            if (ContextCompat.checkSelfPermission(activity, test.get(0)) == PackageManager.PERMISSION_GRANTED)
                // Shift the first item off the array
                test.remove(0);
            else
                return false;
        return true;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode(int requestCode) {
        return this.requestCode;
    }

    /**
     * Runtime permission requests only work for devices running Marshmallow or newer
     *
     * @return is the OS older than Marshmallow?
     */
    private boolean preMarshmallowPermissions(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }
}
