/*
 * Runs an action that needs runtime permissions. tryPermissionAction calls desiredAction when
 * every permission is granted. Below API 23, where permissions cannot be requested at runtime, it
 * calls rejectedAction. Otherwise it asks the activity to request them with requestCode, and
 * Android delivers the user's answer to that activity's onRequestPermissionsResult, not to this
 * class.
 */
package com.vallezo.informer.tools.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionGetter
{
  protected Activity activity;
  protected ArrayList<String> permissions = new ArrayList<String>();
  private PermissionActions actions;
  /**
   * Default request code 11; change it with setRequestCode before tryPermissionAction so the
   * activity can recognize the result.
   */
  private int requestCode = 11;

  public PermissionGetter( Activity activity, String permission, PermissionActions actions)
  {
    this.activity = activity;
    permissions.add( permission);
    this.actions = actions;
  }
  
  public PermissionGetter( Activity activity, List<String> permissions, PermissionActions actions)
  {
    this.activity = activity;
    this.permissions.addAll(permissions);
    this.actions = actions;
  }

  private void requestPermissions( List<String> permissions)
  {
    // Activity.requestPermissions takes an array, so the list is copied into one of exactly its
    // size.
    String[] permissionArray = permissions.toArray( new String[permissions.size()]);
    activity.requestPermissions( permissionArray, requestCode);
  }

  public void tryPermissionAction()
  {
    // Null actions are rejected with an exception before any permission check runs.
    if( actions == null)
      throw new IllegalArgumentException("Actions must be set before attempting a permission-only action");

    if( hasPermissions( permissions))
      actions.desiredAction();
    else if( preMarshmallowPermissions())
    {
      Log.w( "PermissionGetter", "Required permissions are not granted, and cannot be requested at runtime");
      actions.rejectedAction();
    }
    else
      requestPermissions( permissions);
  }

  public boolean hasPermissions( String[] permissions)
  {
    for( String p : permissions) 
    {
      // A single permission that is not granted makes the whole check false; an empty array yields
      // true.
      if( PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission( activity, p)) 
        return false;
    }
    return true;
  }

  private boolean hasPermissions( List<String> permissions)
  {
    for( String p : permissions) 
    {
      if( PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission( activity, p)) 
        return false;
    }
    return true;
  }

  public void setRequestCode( int requestCode)
  {
    this.requestCode = requestCode;
  }
  
  /**
   * The parameter is not used; the stored request code is returned.
   */
  public int getRequestCode( int requestCode)
  {
    return this.requestCode;
  }

  private boolean preMarshmallowPermissions()
  {
    // M is API level 23, the first level with runtime permission requests.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
  }
}
