package com.eltetec.offerwall.utils.permission;

import android.app.Activity;

import com.eltetec.offerwall.ad.model.AdInfo;
import com.eltetec.offerwall.utils.task.PermissionCheckTask;
import com.eltetec.offerwall.utils.task.PermissionTaskListener;

/** For the popup: whether the ad permissions are there, and the device check that follows them. */
public class PermissionChecker {
    private final Activity activity;
    private final PermissionTaskListener listener;

    public PermissionChecker(Activity activity, PermissionTaskListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public boolean isPermissionGranted() {
        return AdInfo.checkForAdPermission(activity);
    }

    public void execute() {
        new PermissionCheckTask(activity, listener).execute();
    }
}
