/*
 * Checks that the user has agreed to the terms and holds the phone-state and accounts permissions,
 * then runs PermissionCheckTask and reports the outcome to its caller. The "from" extra identifies
 * the caller. "ad" receives a PERMISSION_ACCEPTED or PERMISSION_DENIED broadcast, and "popup"
 * receives RESULT_OK or RESULT_CANCELED through setResult. Both sources also select the
 * ad-specific layout, toasts and dialog text. On API 23 and above, the flow goes through
 * StandardActivity.requestAppPermissions. Below that, only a terms dialog backed by the
 * offerwall_terms_agree_key preference can sit between onCreate and the check task.
 */
package com.eltetec.offerwall.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.eltetec.offerwall.R;
import com.eltetec.offerwall.ad.model.AdInfo;
import com.eltetec.offerwall.data.UserInfo;
import com.eltetec.offerwall.utils.log.Logger;
import com.eltetec.offerwall.utils.permission.PermissionResultListener;
import com.eltetec.offerwall.utils.preference.PreferenceManager2;
import com.eltetec.offerwall.utils.task.PermissionCheckTask;
import com.eltetec.offerwall.utils.task.PermissionTaskListener;
import com.eltetec.offerwall.utils.view.agree.AgreeDialog;
import com.eltetec.offerwall.utils.view.agree.AgreeListener;

import java.util.ArrayList;

public class EltetecPermissionActivity extends StandardActivity {
    private static final String logTag = EltetecPermissionActivity.class.getSimpleName();

    private UserInfo userInfo;
    private String fromSource;
    /**
     * Receives the PermissionCheckTask outcome. Both success and failure close the activity
     * through the finish helpers. On failure, a toast chosen by isFromAd is shown first.
     */
    private PermissionTaskListener resultListener = new PermissionTaskListener() {
        @Override
        public void onSuccess() {
            Logger.debug(logTag, "resultListener : success");
            finishAccepted();
        }

        @Override
        public void onFail() {
            Logger.error(logTag, "resultListener : fail");
            if (isFromAd()) {
                showToastResource(R.string.eltetec_user_info_null, Toast.LENGTH_SHORT);
            } else {
                showToastResource(R.string.eltetec_offerwall_info_not_found, Toast.LENGTH_SHORT);
            }
            finishDenied();
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (userInfo != null) {
                outState.putSerializable("userInfo", userInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Saved alongside the user so the caller source survives recreation. Without it, the
        // finish helpers would send no broadcast or result.
        if (fromSource != null) {
            outState.putString("from", fromSource);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(logTag, "onCreate");
        overridePendingTransition(0, 0);

        // Saved state takes precedence over the Intent, so a recreated activity keeps the user and
        // caller source it was first started with.
        if (savedInstanceState != null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
            try {
                fromSource = savedInstanceState.getString("from");
            } catch (Exception e) {
                e.printStackTrace();
                fromSource = null;
            }
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                try {
                    userInfo = (UserInfo) intent.getSerializableExtra("userInfo");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    fromSource = intent.getStringExtra("from");
                } catch (Exception e) {
                    e.printStackTrace();
                    fromSource = null;
                }
            }
        }

        // Without a UserInfo, nothing is requested or shown. The caller is told of a denial
        // straight away.
        if (userInfo == null) {
            if (isFromAd()) {
                showToastResource(R.string.not_found_user_info_for_ad, Toast.LENGTH_SHORT);
            } else {
                showToastResource(R.string.not_found_user_info, Toast.LENGTH_SHORT);
            }
            finishDenied();
        } else {
            // Fullscreen has to be requested before setContentView, which follows just below.
            if (userInfo.getOfferwallConfig() != null && userInfo.getOfferwallConfig().isFullScreen()) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
            }
            if (isFromAd()) {
                setContentView(R.layout.activity_eltetec_permission_ad);
            } else {
                setContentView(R.layout.activity_eltetec_permission);
            }
            // Read before the API branch, but only the pre-23 path uses it. requestAppPermissions
            // reads the same preference again itself.
            boolean tacAgreed = PreferenceManager2.getInstance().getBoolean(this, "offerwall_terms_agree_key", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // When the config needs no terms agreement, the flag is stored as true first.
                // requestAppPermissions then skips its terms dialog and goes straight to the
                // system permission request.
                if (!userInfo.getOfferwallConfig().needsTermsAgree()) {
                    PreferenceManager2.getInstance().putBoolean(this, "offerwall_terms_agree_key", true);
                }
                /**
                 * Build.VERSION.SDK_INT >= Build.VERSION_CODES.M 시 권한 처리
                 */
                /** request required permissions*/
                requestRequiredPermissions();
            } else {
                /**
                 * 권한이슈는 없지만 약관렛 관련 처리
                 */
                if (tacAgreed) {
                    // The terms are already agreed and there are no runtime permissions on these
                    // versions, so the check task runs immediately.
                    runPermissionCheck();
                } else {
                    if (userInfo.getOfferwallConfig().needsTermsAgree()) {
                        try {
                            // Accepting stores the agreement and runs the check task. Rejecting
                            // stores false and reports a denial to the caller.
                            AgreeDialog dialog = new AgreeDialog(this, new AgreeListener() {
                                @Override
                                public void onPositive() {
                                    Logger.debug(logTag, "onPositive");
                                    saveTermsAgreed(true);
                                    runPermissionCheck();
                                }

                                @Override
                                public void onNegative() {
                                    Logger.debug(logTag, "onNagative");
                                    saveTermsAgreed(false);
                                    finishDenied();
                                }

                            });
                            if (isFromAd()) {
                                dialog.show(0, R.string.eltetec_offerwall_agree_for_ad, R.string.eltetec_offerwall_accept, R.string.eltetec_offerwall_reject);
                            } else {
                                dialog.show(0, R.string.eltetec_offerwall_agree, R.string.eltetec_offerwall_accept, R.string.eltetec_offerwall_reject);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        /** 권한 이슈와 약관렛 관심 없는 상태  */
                        saveTermsAgreed(true);
                        // The config needs no terms agreement, so the agreement is recorded as
                        // given and the check task runs.
                        runPermissionCheck();
                    }
                }
            }
        }
    }

    /**
     * Persists the terms answer under the key shared with StandardActivity. A stored false means
     * the terms dialog appears again the next time permissions are missing.
     */
    private void saveTermsAgreed(boolean agreed) {
        PreferenceManager2.getInstance().putBoolean(this, "offerwall_terms_agree_key", agreed);
    }

    @TargetApi(23)
    private void requestRequiredPermissions() {
        // Both permissions are always passed in. requestAppPermissions drops those already granted
        // and calls onAccepted directly when none remain.
        ArrayList<String> requestPermissionList = new ArrayList<>();

        // phone state
        requestPermissionList.add(Manifest.permission.READ_PHONE_STATE);
        // account
        requestPermissionList.add(Manifest.permission.GET_ACCOUNTS);

        // onAccepted also records the terms as agreed, and onDenied records them as not agreed.
        // This covers both a rejected terms dialog and a refused system permission, since both
        // arrive through onDenied.
        requestAppPermissions(requestPermissionList, isFromAd(), new PermissionResultListener() {
            @Override
            public void onAccepted() {
                Logger.debug(logTag, "onAccepted");
                saveTermsAgreed(true);
                runPermissionCheck();
            }

            @Override
            public void onDenied() {
                Logger.debug(logTag, "onDenied");
                saveTermsAgreed(false);
                finishDenied();
            }

        });
    }

    private void runPermissionCheck() {
        // Starts the task with no arguments. Its result comes back through resultListener.
        new PermissionCheckTask(this, resultListener).execute(new Void[0]);
    }

    /**
     * True for the sources "ad" and "popup". Null, empty or any other value counts as the plain
     * offerwall flow. Example: from=popup gives true here, yet the finish helpers answer it with
     * setResult rather than a broadcast.
     */
    private boolean isFromAd() {
        Logger.debug(logTag, "isFromAd : " + fromSource);
        return !TextUtils.isEmpty(fromSource) && (fromSource.equals("ad") || fromSource.equals("popup"));
    }

    private void finishAccepted() {
        Logger.debug(logTag, "acceptedFinish : from=" + fromSource);

        // A null, empty or unrecognised source just finishes with no broadcast and no explicit
        // result. A caller using startActivityForResult then gets the default RESULT_CANCELED.
        if (!TextUtils.isEmpty(fromSource)) {
            switch (fromSource) {
                case "ad":
                    Logger.error(logTag, "acceptedFinish ad");
                    sendBroadcast(new Intent(AdInfo.PERMISSION_ACCEPTED));
                    break;
                case "popup":
                    setResult(Activity.RESULT_OK);
                    break;
            }
        }
        finish();
    }

    /**
     * Used for refused terms or permissions, missing user info and failed checks. It mirrors
     * finishAccepted with the denial broadcast and RESULT_CANCELED.
     */
    private void finishDenied() {
        Logger.debug(logTag, "deniedFinish : from=" + fromSource);

        if (!TextUtils.isEmpty(fromSource)) {
            switch (fromSource) {
                case "ad":
                    Logger.error(logTag, "deniedFinish ad");
                    sendBroadcast(new Intent(AdInfo.PERMISSION_DENIED));
                    break;
                case "popup":
                    setResult(Activity.RESULT_CANCELED);
                    break;
            }
        }
        finish();
    }

}
