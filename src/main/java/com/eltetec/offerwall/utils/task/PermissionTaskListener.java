package com.eltetec.offerwall.utils.task;

/** The answer of the device check that follows the permissions. */
public interface PermissionTaskListener {
    void onSuccess();

    void onFail();
}
