/*
 * Shared ad constants: type names for close, banner, open and native placements, banner position
 * codes 1 and 2, a default banner height, and action strings for permission results and button
 * presses. It also has a static check that the phone-state and accounts permissions are both
 * granted.
 */
package com.eltetec.offerwall.ad.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.Serializable;

/**
 * Action strings broadcast by EltetecPermissionActivity when started with from="ad":
 * PERMISSION_ACCEPTED on success, PERMISSION_DENIED on any refusal.
 */
public class AdInfo implements Serializable {
    public static final String AD_TYPE_CLOSE = "close";

    public static final String AD_TYPE_BANNER = "banner";

    public static final String AD_TYPE_OPEN = "open";

    public static final String AD_TYPE_NATIVE = "native";

    public static final int BANNER_POSITION_TOP = 1;

    public static final int BANNER_POSITION_BOTTOM = 2;

    public static final int BANNER_DEFAULT_HEIGHT = 120;

    public static final String PERMISSION_ACCEPTED = "com.eltetec.offerwall.action.PERMISSION_ACCEPTED";

    public static final String PERMISSION_DENIED = "com.eltetec.offerwall.action.PERMISSION_DENIED";

    public static final String PRESSED_POSITIVE = "com.eltetec.offerwall.action.PRESSED_POSITIVE";

    public static final String PRESSED_NEGATIVE = "com.eltetec.offerwall.action.PRESSED_NEGATIVE";

    public static final String PRESSED_CLOSE = "com.eltetec.offerwall.action.PRESSED_CLOSE";

    public static final String IDTASK_FAIL = "com.eltetec.offerwall.action.IDTASK_FAIL";

    /**
     * Returns true only when both READ_PHONE_STATE and GET_ACCOUNTS are granted.
     * EltetecPermissionActivity asks for this same pair, so a true result means that activity has
     * nothing left to request.
     */
    public static boolean checkForAdPermission(Context context) {
        // Below API 23, permissions are granted at install time, so there is nothing to check at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }
}
