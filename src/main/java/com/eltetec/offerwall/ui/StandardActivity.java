/*
 * Base activity for the offerwall screens. It supplies a lazily created loading dialog, toast
 * helpers, a network check, an installed-package check and a runtime-permission flow.
 * requestAppPermissions stores the caller's listener in permissionListener, shows the terms dialog
 * when agreement is missing, and asks the system only for permissions not yet granted.
 * onRequestPermissionsResult then reports back through that same stored listener, so a second
 * request made before a result arrives replaces the first listener. finish and onDestroy are
 * overridden to suppress the exit animation and dismiss any loading dialog.
 */
package com.eltetec.offerwall.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import com.eltetec.offerwall.R;
import com.eltetec.offerwall.utils.log.Logger;
import com.eltetec.offerwall.utils.permission.PermissionResultListener;
import com.eltetec.offerwall.utils.preference.PreferenceManager2;
import com.eltetec.offerwall.utils.view.agree.AgreeDialog;
import com.eltetec.offerwall.utils.view.agree.AgreeListener;
import com.eltetec.offerwall.utils.view.loading.LoadingDialog;

import java.util.ArrayList;

public abstract class StandardActivity extends Activity {
    private static final String logTag = StandardActivity.class.getSimpleName();

    /**
     * Created on the first show call and reused afterwards. The constructor arguments from that
     * first call are kept, and later calls only pass their flag to show.
     */
    private LoadingDialog loadingDialog;
    private PermissionResultListener permissionListener;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(logTag,"onDestroy");
        try {
            // Dismisses a dialog that may still be showing as the activity goes away. Failures are
            // only logged.
            hideLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so that no closing animation plays.
        overridePendingTransition(0, 0);
    }

    protected void showLoading() {
        try {
            // Nothing is shown once the activity is finishing. Any exception from creating or
            // showing the dialog is only logged.
            if (!isFinishing()) {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(this);
                }
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showCancelableLoading(boolean isCancelable) {
        try {
            if (!isFinishing()) {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(this, isCancelable);
                }
                loadingDialog.show(isCancelable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void hideLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toast failures are printed and swallowed, so a helper call never interrupts the caller's
     * flow.
     */
    protected void showToastText(String text, int duration) {
        try {
            Toast.makeText(this, text, duration).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showToastResource(int stringResId, int duration) {
        try {
            Toast.makeText(this, stringResId, duration).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setPermissionListener(PermissionResultListener listener) {
        this.permissionListener = listener;
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void requestAppPermissions(final ArrayList<String> permissions, final boolean isAd, PermissionResultListener listener) {
        Logger.debug(logTag, "requestPermission : size=" + permissions.size());

        setPermissionListener(listener);

        /** add permissions with no acceptance*/
        ArrayList<String> requestPermissions = new ArrayList<>();
        // Example: with READ_PHONE_STATE granted and GET_ACCOUNTS not, only GET_ACCOUNTS goes into
        // the request.
        for (int i = 0; i < permissions.size(); i++) {
            int permissionResult = checkSelfPermission(permissions.get(i));
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(permissions.get(i));
            }
        }

        Logger.debug(logTag, "current permission size=" + requestPermissions.size());
        if (requestPermissions.size() > 0) {

            final String[] permissionStrings = requestPermissions.toArray(new String[requestPermissions.size()]);

            /** check terms accepted */
            boolean tacAgreed = PreferenceManager2.getInstance().getBoolean(this, "offerwall_terms_agree_key", false);
            // Request code 0 is the only code that onRequestPermissionsResult accepts for this
            // flow.
            if (tacAgreed) {
                /** if already terms accepted, request permissions */
                requestPermissions(permissionStrings, 0);
            } else {
                /** show terms dialog */
                AgreeDialog dialog = new AgreeDialog(this, new AgreeListener() {
                    @Override
                    public void onPositive() {
                        StandardActivity.this.requestPermissions(permissionStrings, 0);
                    }

                    @Override
                    public void onNegative() {
                        // Rejecting the terms reports a denial without asking the system.
                        permissionListener.onDenied();
                    }

                });
                if (isAd) {
                    dialog.show(0, R.string.eltetec_offerwall_agree_for_ad, R.string.eltetec_offerwall_accept, R.string.eltetec_offerwall_reject);
                } else {
                    dialog.show(0, R.string.eltetec_offerwall_agree, R.string.eltetec_offerwall_accept, R.string.eltetec_offerwall_reject);
                }
            }
        } else {
            // Nothing is missing, so acceptance is reported synchronously, before this method
            // returns.
            permissionListener.onAccepted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Logger.debug(logTag, "onRequestPermissionResult : requestCode=" + requestCode + ", permission length=" + permissions.length + ", grantResult length=" + grantResults.length);

        boolean isAccepted = false;
        // Only request code 0 can yield acceptance. Any other code, or an empty result array, is
        // reported as a denial. Example: results [GRANTED, DENIED] stop the loop at the second
        // entry and give a denial.
        if (requestCode == 0) {
            isAccepted = grantResults.length > 0;
            if (isAccepted) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isAccepted = false;
                        break;
                    }
                }
            }
        }

        if (isAccepted) {
            Logger.debug(logTag, "permission accepted");
            // The listener is the one stored by the most recent requestAppPermissions call.
            permissionListener.onAccepted();
        } else {
            Logger.error(logTag, "permission denied");
            permissionListener.onDenied();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected boolean isNetworkConnected() {
        boolean result = false;

        // Uses the older NetworkInfo API and counts only an active Wi-Fi or mobile network as
        // connected. Other types, such as ethernet, return false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null) {

            /**
             *Wi-Fi 연결여부 체크
             */
            boolean isWifiAvail = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
            if (isWifiAvail) {
                Logger.debug(logTag, "checkForNetwork : wifi activated");
            }

            /**
             * 3G 연결 여부 체크
             */
            boolean isMobileAvail = (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
            if (isMobileAvail) {
                Logger.debug(logTag, "checkForNetwork : mobile activated");
            }

            /**
             * Wi-Fi나 3G 둘다 연결이 안되어 있을때 결과값 리턴
             */
            if (!isWifiAvail && !isMobileAvail) {
                Logger.error(logTag, "checkForNetwork : wifi and mobile deactivated");
            } else {
                result = true;
            }
        } else {
            Logger.error(logTag, "checkForNetwork : wifi and mobile deactivated");
        }

        return result;
    }

    /**
     * Returns true when the name is null, is the literal text "null", or is unknown to the
     * PackageManager (NameNotFoundException). It returns false only when package info is found.
     */
    protected boolean isPackageNotInstalled(String packageName) {
        boolean result;
        if (packageName != null && !packageName.equals("null")) {
            result = false;
            PackageManager pm = getPackageManager();
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                result = true;
            }
            Logger.info(logTag, "isNotInstalled : " + packageName + ", result=" + result);
        } else {
            result = true;
        }
        return result;
    }
}
