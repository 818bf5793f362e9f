package com.eltetec.offerwall.utils.permission;

/** The answer of StandardActivity's runtime permission request. */
public interface PermissionResultListener {
    void onAccepted();

    void onDenied();
}
