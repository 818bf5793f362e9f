/*
 * Static helpers that check and request one runtime permission through Unity's current activity.
 * Below API 23 every permission counts as granted, so RequestPermission does nothing. Otherwise it
 * requests the permission with code 0, and MPoker.onRequestPermissionsResult sends the outcome
 * back to Unity.
 */
package com.zalvovan.mpoker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {
    public static boolean CheckPermission(String permission)
    {
        boolean bGranted = true;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            Log.d("Permission", "SDK level is lower than 23");
        }
        else
        {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            // Uses the application context of UnityPlayer.currentActivity, so that activity must
            // exist when this is called on API 23 and above.
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                bGranted = false;
        }

        return bGranted;
    }
    public static void RequestPermission(String permission)
    {
        // Already granted permissions are not requested again, so no result callback follows.
        if( !CheckPermission(permission) )
        {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                Log.d("Permission", "request permission :: " + permission);
                UnityPlayer.currentActivity.requestPermissions(new String[]{permission}, 0);
            }
        }
    }
}
