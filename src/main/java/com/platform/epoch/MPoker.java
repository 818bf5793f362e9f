/*
 * Activity that opens in-app pages in M_Webview and reports device facts: OS level, locale, CPU
 * ABI, screen size, installed packages and a guess at whether it runs on an emulator. It also
 * keeps terms-of-service flags in shared preferences and passes permission and push-token results
 * to Unity objects through UnityPlayer.UnitySendMessage. The Show* methods differ only in the
 * intent extras they set. M_Webview reads the "type" extra to choose its Unity callback name and
 * behavior. onCreate stores the instance in currentActivity so static code can reach it.
 */
package com.platform.epoch;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class MPoker extends EpochCorePlayerActivity {

    /**
     * Null until the first onCreate, then the most recently created MPoker; it is typed Object, so
     * callers must cast it.
     */
    public static Object currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getResources();
        // Window features must be requested before content is added, so this stays ahead of the
        // superclass onCreate and whatever it sets up.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Log.d("val", "MPoker OnCreate Called");
        currentActivity = this;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    private GoogleApiClient mGoogleApiClient;

    public void resetOldAgree() {

    }

    public void setNewAgreeTos() {

    }

    /**
     * Type 0 is the only type that gets a close button and whose JavaScript alerts are confirmed
     * without a dialog. pid is passed as "userToken", but without "isPost" the page loads with a
     * plain GET. Every Show* method uses request code 1004, and onActivityResult only hands the
     * result to the superclass.
     */
    public void ShowMWebview(String url, String pid) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), M_Webview.class);
        intent.putExtra("url", url);
        intent.putExtra("userToken", pid);
        intent.putExtra("type", 0);

        Log.d("val", "ShowM_Webview");

        startActivityForResult(intent, 1004);
    }

    /**
     * Same as ShowMWebview, except that "isPost" makes M_Webview POST a Base64 body built from
     * "pid=" plus pid.
     */
    public void ShowMPostWebview(String url, String pid) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), M_Webview.class);
        intent.putExtra("url", url);
        intent.putExtra("userToken", pid);
        intent.putExtra("isPost", true);
        intent.putExtra("type", 0);

        Log.d("val", "ShowM_Webview");

        startActivityForResult(intent, 1004);
    }

    /**
     * Builds a javascript: URL that, once loaded in a WebView, adds a hidden form with a single
     * field pid, submits it by POST to the address in to, then removes the form. For to "/login"
     * and pid "42", the page posts pid=42 to /login.
     */
    public String MakePostUrl(String to, String pid) {
        return "javascript:" +
                "var to = '" + to + "';" +
                "var p = {pid:'" + pid + "'};" +
                "var sendForm = document.createElement('form');" +
                "sendForm.method='post' ;" +
                "sendForm.action = to;" +
                "for (var k in p) {" +
                "var inputElement = document.createElement('input') ;" +
                "inputElement.setAttribute('type', 'hidden');" +
                "inputElement.setAttribute('name', k) ;" +
                "inputElement.setAttribute('value', p[k]);" +
                "sendForm.appendChild(inputElement) ;" +
                "}" +
                "document.body.appendChild(sendForm) ;" +
                "sendForm.submit() ;" +
                "document.body.removeChild(sendForm) ;";
    }

    public void ShowreCaptcha() {

    }

    /**
     * Type 1 reports through jcCallback_ShowM_CouponWebView and, unlike type 0, shows JavaScript
     * alerts in a dialog.
     */
    public void ShowMWebview_Coupon(String url) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), M_Webview.class);
        intent.putExtra("url", url);
        intent.putExtra("type", 1);

        Log.d("val", "ShowMWebview_Coupon");

        startActivityForResult(intent, 1004);
    }

    /**
     * Type 2 turns off the back key in M_Webview, so the page must close itself.
     * reqCloseAgreementSuccess and reqCloseAgreementFail links reach Unity as "true" and "false".
     */
    public void ShowMWebview_Agreement(String url) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), M_Webview.class);
        intent.putExtra("url", url);
        intent.putExtra("type", 2);

        Log.d("val", "ShowMWebview_Agreement");

        startActivityForResult(intent, 1004);
    }

    public void ShowMWebview_OtherUniWebview(String url) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), M_Webview.class);
        intent.putExtra("url", url);
        intent.putExtra("type", 3);

        Log.d("val", "ShowMWebview_OtherUniWebview");

        startActivityForResult(intent, 1004);
    }

    /**
     * Type 4 also ignores the back key, like the agreement page.
     */
    public void ShowMWebview_SetLawLimit(String url) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), M_Webview.class);
        intent.putExtra("url", url);
        intent.putExtra("type", 4);

        Log.d("val", "ShowMWebview_SetLawLimit");

        startActivityForResult(intent, 1004);
    }

    ///////////////////////////////////////////////////////////////////////////
    //// Emulator
    ///////////////////////////////////////////////////////////////////////////
    public boolean isEmulator() {
        // Returns true at once if MODEL carries an SDK or emulator marker, or if any running
        // service or process name contains a known emulator marker. Otherwise hints collect in
        // emulator, and that flag is returned only when gsm.version.baseband is non-empty.
        // Example: a phone with a baseband, radio version and both board properties, and no listed
        // markers, gives false; with an empty ro.board.platform it gives true.
        String PRODUCT = Build.PRODUCT;
        String MANUFACTURER = Build.MANUFACTURER;
        String MODEL = Build.MODEL;
        String BOARD = " BOARD : " + Build.BOARD + " / ";
        String BOOTLOADER = BOARD + "BOOTLOADER : " + Build.BOOTLOADER + " / ";
        String BRAND = BOOTLOADER + "BRAND : " + Build.BRAND + " / ";
        String DEVICE = BRAND + "DEVICE : " + Build.DEVICE + " / ";
        String DISPLAY = DEVICE + "DISPLAY : " + Build.DISPLAY + " / ";
        String FINGERPRINT = DISPLAY + "FINGERPRINT : " + Build.FINGERPRINT + " / ";
        String HARDWARE = FINGERPRINT + "HARDWARE : " + Build.HARDWARE + " / ";
        String HOST = HARDWARE + "HOST : " + Build.HOST + " / ";
        String ID = HOST + "ID : " + Build.ID + " / ";
        String TYPE = ID + "TYPE : " + Build.TYPE + " / ";
        String USER = TYPE + "USER : " + Build.USER + " / ";
        String RADIO_VERSION = Build.getRadioVersion();
        // Starts true, so the answer stays true unless the baseband check replaces it with
        // emulator.
        boolean result = true;
        boolean emulator = false;

        // product
        if (PRODUCT != null) {
            // PRODUCT is matched case-sensitively, unlike the lowercased manufacturer and process
            // names.
            if (PRODUCT.equals("sdk") || PRODUCT.contains("_sdk") || PRODUCT.contains("sdk_")
                    || PRODUCT.contains("vbox") || PRODUCT.contains("nox")) {
                emulator = true;
            }
        }

        if (MANUFACTURER != null) {
            String manuf = MANUFACTURER.toLowerCase(Locale.ENGLISH);
            if (manuf.contains("windroy") ||
                    manuf.contains("genymotion") ||
                    manuf.contains("bignox")) {
                emulator = true;
            }
        }

        // A MODEL such as "Android SDK built for x86" skips the whole probe below and returns
        // true.
        if (!"google_sdk".equals(MODEL)
                && !MODEL.contains("Emulator")
                && !MODEL.contains("Android SDK")) {

            ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
            List<ActivityManager.RunningServiceInfo> listService = manager.getRunningServices(Integer.MAX_VALUE);

            // Both scans return on the first match and bypass the baseband rule; only the process
            // scan also accepts vphone and microvirt.
            for (int i = 0; i < listService.size(); i++) {
                String pName = listService.get(i).process;
                if (pName != null) {
                    String str = pName.toLowerCase(Locale.ENGLISH);
                    Log.d("val", "listservice : " + str);

                    if (str.contains("bluestacks") ||
                            str.contains("windroy") ||
                            str.contains("genymotion") ||
                            str.contains("bignox")) {
                        return true;
                    }
                }
            }

            for (int index = 0; list.size() > index; index++) {
                String pName = list.get(index).processName;
                Log.d("val", "list : " + pName);
                if (pName != null) {
                    String str = pName.toLowerCase(Locale.ENGLISH);
                    if (str.contains("bluestacks") ||
                            str.contains("windroy") ||
                            str.contains("genymotion") ||
                            str.contains("bignox") ||
                            str.contains("vphone") ||
                            str.contains("microvirt")) {
                        return true;
                    }
                }
            }

            RADIO_VERSION = Build.getRadioVersion();
            if (RADIO_VERSION == null || "".equals(RADIO_VERSION)) {
                emulator = true;
            }

            // getSystemProp returns "" when a read fails, so a failed lookup counts the same as an
            // unset property.
            String board = getSystemProp("ro.product.board");
            String platform = getSystemProp("ro.board.platform");
            if (board == null || "".equals(board) || platform == null || "".equals(platform)) {
                emulator = true;
            }

            // without a baseband the device is always treated as an emulator
            String baseband = getSystemProp("gsm.version.baseband");
            if (baseband != null && !"".equals(baseband)) {
                result = emulator;
            }
        }

        return result;
    }

    /**
     * Calls the hidden static android.os.SystemProperties.get(String) by reflection, with null as
     * receiver. Any exception, including a missing class or method, is logged and returned as "".
     */
    public static String getSystemProp(String propName) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            if (clazz == null) {
                return "";
            } else {
                Method getMethod = clazz.getDeclaredMethod("get", String.class);
                if (getMethod == null) {
                    return "";
                } else {
                    return (String) getMethod.invoke(null, propName);
                }
            }
        } catch (Exception e) {
            Log.d("WHOOPS", "Exception during reflection: " + e.getMessage());

            return "";
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //// Agree TermsOfService
    ///////////////////////////////////////////////////////////////////////////
    private static boolean isNewAgreeTos(Context context, String appKey) {
        // New-style flags live in a private preferences file of their own, one boolean per app
        // key; a key that was never set reads as false.
        SharedPreferences pref = context.getSharedPreferences("1111_Tos", Context.MODE_PRIVATE);
        String _preferenceKey = "TERMS_OF_SERVICE" + appKey;
        Log.d("JSKIM", "isNewAgreeTos : preferenceKey" + _preferenceKey);

        return pref.getBoolean(_preferenceKey, false);
    }

    private static void setNewAgreeTos(Context context, String appKey) {
        SharedPreferences pref = context.getSharedPreferences("1111_Tos", Context.MODE_PRIVATE);
        String _preferenceKey = "TERMS_OF_SERVICE" + appKey;
        Log.d("JSKIM", "setNewAgreeTos : preferenceKey" + _preferenceKey);

        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(_preferenceKey, true);
        // commit writes synchronously, so a read right afterward sees the flag; its boolean result
        // is not checked.
        edit.commit();
    }

    private static void removeNewAgreeTos(Context context, String appKey) {
        SharedPreferences pref = context.getSharedPreferences("1111_Tos", Context.MODE_PRIVATE);
        String _preferenceKey = "TERMS_OF_SERVICE" + appKey;
        Log.d("JSKIM", "removeNewAgreeTos : preferenceKey" + _preferenceKey);

        SharedPreferences.Editor edit = pref.edit();
        // After removal, isNewAgreeTos reports false, the same as never having agreed.
        edit.remove(_preferenceKey);
        edit.commit();
    }

    private static void resetOldAgreeTos(Context context, String appKey) {
        // The old-style flag uses the same key name but sits in the default shared preferences, so
        // clearing it leaves the new file untouched.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String _preferenceKey = 	"TERMS_OF_SERVICE" + appKey;
        Log.d("JSKIM", "resetOldAgreeTos : preferenceKey" + _preferenceKey);

        SharedPreferences.Editor edit = pref.edit();

        edit.remove(_preferenceKey);
        edit.commit();
    }

    /**
     * Uses the application context rather than this activity. It is the only public method here
     * that changes a stored flag, since resetOldAgree and setNewAgreeTos have empty bodies.
     */
    public void removeNewAgreeTos(String appKey) {
        removeNewAgreeTos(getApplicationContext(), appKey);
        Log.d("JSKIM", "removeNewAgreeTos : " + appKey);
    }

    public void logInAppMessageImpression(String inAppMessage) { }
    public void logInAppMessageClick(String inAppMessage) { }
    public void logInAppMessageButtonClick(String inAppMessage, int buttonIdx) { }

    // =========================================
    // 권한설정 안드로이드API 23이상 대응
    // =========================================
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 is what PermissionManager.RequestPermission uses. Unity gets "true" only
        // when the first result is granted; a denial sends "false" whether or not a rationale
        // applies. Other codes send nothing on API 23+, and below 23 every call sends "false".
        if(Build.VERSION.SDK_INT >= 23)
        {
            if (requestCode == 0) {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    UnityPlayer.UnitySendMessage("PermissionManager", "PermissionResult", "true");
                else {
                    if (permissions.length > 0 && shouldShowRequestPermissionRationale(permissions[0]))
                        UnityPlayer.UnitySendMessage("PermissionManager", "PermissionResult", "false");
                    else
                        UnityPlayer.UnitySendMessage("PermissionManager", "PermissionResult", "false");
                }
            }
        }
        else
            UnityPlayer.UnitySendMessage("PermissionManager", "PermissionResult", "false");
    }

    // =========================================
    // 설치된 OS버전 체크
    // =========================================
    public int GetOSVersion()
    {
        // API level, e.g. 23 for the first release with runtime permissions.
        return Build.VERSION.SDK_INT;
    }

    // =========================================
    // 단말국가설정 체크
    // =========================================
    public String GetSystemCountry()
    {
        // Region code of the configuration's primary locale, e.g. "KR" for ko_KR, or an empty
        // string when the locale has no region.
        return getResources().getConfiguration().locale.getCountry();
    }

    // =========================================
    // 단말언어설정 체크
    // =========================================
    public String GetSystemLanguage()
    {
        // Lowercase language code, e.g. "ko" for ko_KR.
        return getResources().getConfiguration().locale.getLanguage();
    }

    // =========================================
    // firebase getTokne 비동기 호출
    // =========================================
    public void InitializeFirebaseInstanceIdEvent()
    {
        // The token arrives later on the listener, so this returns before Unity has it. On failure
        // or a null token, Unity gets no call at all.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful() == false) {
                            Log.d("Firebase", "Fetching FCM registration token failed " + task.getException());
                            return;
                        }
                        if (task.getResult() != null) {
                            UnityPlayer.UnitySendMessage("AndroidController",
                                    "jcCallback_GetFirebaseInstanceId", task.getResult());
                        }
                    }
                });
    }

    // =========================================
    // 단말 CPU Arch
    // =========================================
    public String GetCPU(){
        Log.d("JSKIM", "Build.CPU_ABI : " + Build.CPU_ABI);
        // Primary native ABI the build reports, such as arm64-v8a.
        return Build.CPU_ABI;
    }

    // =========================================
    // 단말 CPU Arch
    // =========================================
    public String GetCPU2(){
        Log.d("JSKIM", "Build.CPU_ABI_2 : " + Build.CPU_ABI2);
        // Secondary ABI, which may be an empty string when the device lists none.
        return Build.CPU_ABI2;
    }

    // =========================================
    // 화면 픽셀 크기 구하기
    // =========================================
    public int GetWidth()
    {
        // Width in pixels from the application context's display metrics.
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;

        Log.d("JSKIM", "GetWidth : " + width);

        return width;
    }

    public int GetHeight()
    {
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int height = dm.heightPixels;

        Log.d("JSKIM", "GetWidth : " + height);

        return height;
    }

    public boolean getInstallPackage(String packageName) {
        Log.d("val", "getInstallPackage");

        try {
            Log.d("val", "getInstallPackage true");

            // Only whether the lookup succeeds matters: an unknown package throws
            // NameNotFoundException and yields false. The name is trimmed so stray spaces do not
            // cause a miss.
            ApplicationInfo appInfo = getPackageManager().getPackageInfo(packageName.trim(), PackageManager.GET_META_DATA).applicationInfo;

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("val", "getInstallPackage false");

            return false;
        }
    }

    public void RemoveApp(String packageName) {
        Log.d("val", "RemoveApp Start");

        // ACTION_DELETE with a package: URI opens the system uninstall screen. startActivity
        // returns at once, so the app is not yet removed when this method ends.
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent uninstallIntent =
                new Intent(Intent.ACTION_DELETE, packageUri);
        startActivity(uninstallIntent);

        Log.d("val", "RemoveApp End");
    }
}
