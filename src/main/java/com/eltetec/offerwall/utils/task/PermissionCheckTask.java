/*
 * Registers the device with the offerwall server once the ad permissions are granted.
 * doInBackground posts the current user's parameters to the device path on a background thread and
 * returns true only for a reply "result" of 0. onPostExecute runs on the main thread and calls
 * onSuccess or onFail accordingly.
 */
package com.eltetec.offerwall.utils.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.eltetec.offerwall.EltetecOfferwall;
import com.eltetec.offerwall.data.UserInfo;
import com.eltetec.offerwall.utils.loader.ServerApi;
import com.eltetec.offerwall.utils.log.Logger;

/** After the permissions are given: registers the device data with the server; answers onSuccess or onFail. */
public class PermissionCheckTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = PermissionCheckTask.class.getSimpleName();
    private final PermissionTaskListener listener;

    /**
     * The activity is not stored; only the listener is kept.
     */
    public PermissionCheckTask(Activity activity, PermissionTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        UserInfo userInfo = EltetecOfferwall.getInstance().getUserInfo();
        try {
            // Missing user info, a thrown exception and a non-zero result all end as false, so the
            // listener cannot tell them apart. Only exceptions are logged.
            return userInfo != null && ServerApi.post("/offerwall/device", userInfo.toParams()).optInt("result", -1) == 0;
        } catch (Exception e) {
            Logger.error(TAG, "device check : " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok) {
            listener.onSuccess();
        } else {
            listener.onFail();
        }
    }
}
