/*
 * Static permission helpers on Unity's current activity. Below API 23 every permission counts as
 * granted and nothing is requested; otherwise a missing permission is requested with code 0, the
 * code MPoker's onRequestPermissionsResult forwards to Unity.
 */
package com.platform.epoch;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {

    public static boolean CheckPermission(String permission)
    {
        if(Build.VERSION.SDK_INT < 23) {
            Log.d("Permission", "SDK level is lower than 23");
            return true;
        }

        /* Check permission */
        return UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED ? false : true;
    }

    public static void RequestPermission(String permission)
    {
        // When the permission is already held, no request is made and no result is sent.
        if(!CheckPermission(permission))
        {
            if(Build.VERSION.SDK_INT >= 23) {
                Log.d("Permission", "request permission :: " + permission);
                UnityPlayer.currentActivity.requestPermissions(new String[] { permission }, 0);
            }
        }
    }
}
