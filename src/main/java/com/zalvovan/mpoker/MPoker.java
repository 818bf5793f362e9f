/*
 * Hosts the Unity game activity and connects it to native services. onCreate reads two boolean
 * resources to decide whether the NmssSa module starts, then sets up the Appboy wrapper, the voice
 * engine and a Google API client for SafetyNet reCAPTCHA. Each lifecycle override passes its stage
 * to the Appboy wrapper, and onResume and onPause also pass it to NmssSa when nmsssaActive is set.
 * Results go back to Unity through UnityPlayer.UnitySendMessage to named game objects.
 * Terms-of-service consent is stored per player ID in a private preferences file, and
 * resetOldAgree clears a matching key in the default preferences.
 */
package com.zalvovan.mpoker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Window;

import com.appboy.unity.AppboyUnityPlayerNativeActivityWrapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.zalvovan.Session;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.unity.NMGUnityPlayerActivity;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Locale;

import nmss.app.NmssSa;

/**
 * Implements both GoogleApiClient callback interfaces so the client built in onCreate reports its
 * connection events to this activity.
 */
public class MPoker extends  NMGUnityPlayerActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    /**
     * Null until onCreate builds and connects it; ShowreCaptcha passes it to the SafetyNet call.
     */
    private GoogleApiClient mGoogleApiClient;
    private AppboyUnityPlayerNativeActivityWrapper mAppboyUnityPlayerNativeActivityWrapper;
    /**
     * Static handle set to this instance in onCreate; nothing in this class clears it.
     */
    public static Object currentActivity = null;


    public boolean nmsssaDebug = false;
    /**
     * Static, so the value read by the latest onCreate is shared by all instances; onResume and
     * onPause check it before calling NmssSa.
     */
    static boolean nmsssaActive = true; // NMSS ON,OFF flag

    @Override
    protected void onCreate(Bundle savedInstanceState){

        Resources res = getResources();
        // getIdentifier resolves the resource by name at runtime and returns 0 when none exists,
        // and getBoolean(0) then throws Resources.NotFoundException, so both bool resources must
        // be defined in the package.
        int id = res.getIdentifier("nmsssaActive", "bool", getPackageName());
        nmsssaActive = res.getBoolean(id);

        id = res.getIdentifier("nmsssaDebug", "bool", getPackageName());
        nmsssaDebug = res.getBoolean(id);

        Log.d("val","nmsssaActive : " + nmsssaActive);

        if (nmsssaActive) {
            // NmssSa init runs before super.onCreate; an exception is only printed and logged, so
            // the activity still starts without the module.
            try {
                Log.d("val","NMSSS begin");
                NmssSa.getInstObj().init(this, null);
                Log.d("val","NMSSS end");

            } catch (Exception e) {
                e.printStackTrace();

                String err_code = e.getMessage();
                Log.d("val","NMSSS error : " + err_code);
            }

            Log.d("val","NmssSa.getInstObj().init");
        }

        // requestWindowFeature must run before any content is added to the window, so it comes
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Log.d("val","MPoker OnCreate Called");

        currentActivity = this;

        // Created after super.onCreate, then given every later lifecycle call; onStart, onResume,
        // onPause, onStop and onNewIntent all need it to be non-null.
        mAppboyUnityPlayerNativeActivityWrapper = new AppboyUnityPlayerNativeActivityWrapper();
        mAppboyUnityPlayerNativeActivityWrapper.onCreateCalled(this);
        GCloudVoiceEngine.getInstance().init(getApplicationContext(), this);

        // The client registers this activity for both callback types. connect() returns at once,
        // and the outcome arrives later in onConnected, onConnectionSuspended or
        // onConnectionFailed, which only log it.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(SafetyNet.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mGoogleApiClient.connect();
    }

    // Recaptcha
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        // The hint may be null, so it is appended only when present.
        if(connectionHint == null)
            Log.d("Recaptcha","onConnected");
        else
            Log.d("Recaptcha","onConnected" + connectionHint.toString());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("Recaptcha","onConnectionSuspended = " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("Recaptcha","onConnectionFailed = " + connectionResult);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The wrapper is notified after the parent on start and resume, but before it on pause and
        // stop.
        mAppboyUnityPlayerNativeActivityWrapper.onStartCalled(this);
    }

    @Override
    protected void  onResume() {
        super.onResume();

        if (nmsssaActive) {
            NmssSa.getInstObj().onResume();
        }
        mAppboyUnityPlayerNativeActivityWrapper.onResumeCalled(this);

    } // end function onResume()


    @Override
    protected void onPause () {
        // Here the wrapper runs before super.onPause, the reverse of the order in onResume.
        mAppboyUnityPlayerNativeActivityWrapper.onPauseCalled(this);
        super.onPause();

        if (nmsssaActive) {
            NmssSa.getInstObj().onPause();
        }

    } // end funciton onPause()

    @Override
    protected void onStop() {
        mAppboyUnityPlayerNativeActivityWrapper.onStopCalled(this);
        super.onStop();
    }

    /**
     * Static and not gated by nmsssaActive: run(pid) is called on NmssSa first, then
     * getCertValue(strToken), and that value is returned unchanged.
     */
    public static String getSecureAPPCertValue(String strToken, String pid) {

        Log.d("val","NmssSa.getSecureAPPCertValue()");
        NmssSa.getInstObj().run(pid);

        String strCertValue = NmssSa.getInstObj().getCertValue(strToken);
        return strCertValue;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mAppboyUnityPlayerNativeActivityWrapper.onNewIntentCalled(intent, this);
    }

    public void logInAppMessageClick(final String messageJSONString){
        mAppboyUnityPlayerNativeActivityWrapper.logInAppMessageClick(messageJSONString,this);
    }

    public void logInAppMessageButtonClick(final String messageJSONString, final int buttonId){
        mAppboyUnityPlayerNativeActivityWrapper.logInAppMessageButtonClick(messageJSONString, buttonId, this);
    }

    public void logInAppMessageImpression(final String messageJSONString){
        mAppboyUnityPlayerNativeActivityWrapper.logInAppMessageImpression(messageJSONString,this);
    }

    /**
     * Calls the NmssSa integrity check with both flags true, whatever nmsssaActive holds.
     */
    public void DetectAppFalsification () {

            NmssSa.getInstObj().detectApkIntgError(true, true); //-- AppCert & APPMon 연동

    }

    /**
     * Starts M_Webview with url and userToken extras under request code 1004; M_Webview reads only
     * the url extra.
     */
    public void ShowMWebview(String url, String userToken) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), M_Webview.class);
        intent.putExtra("url", url);
        intent.putExtra("userToken", userToken);
        Log.d("val", "ShowM_Webview");
        startActivityForResult(intent, 1004);
    }

    // 에뮬레이터 체크
    public boolean isEmulator(){
        // Combines build-property checks with a scan of running services and processes; a name
        // match in either scan returns true immediately.
        String product = android.os.Build.PRODUCT;
        String manufacturer = android.os.Build.MANUFACTURER;
        String modelInfo = android.os.Build.MODEL;
        boolean result=false;

        // etcData only feeds the log line below and plays no part in the result.
        String etcData = "";
        {
            etcData += " BOARD : " + android.os.Build.BOARD+" / ";
            etcData += "BOOTLOADER : " + android.os.Build.BOOTLOADER+" / ";
            etcData += "BRAND : " + android.os.Build.BRAND+" / ";
            etcData += "DEVICE : " + android.os.Build.DEVICE+" / ";
            etcData += "DISPLAY : " + android.os.Build.DISPLAY+" / ";
            etcData += "FINGERPRINT : " + android.os.Build.FINGERPRINT+" / ";
            etcData += "HARDWARE : " + android.os.Build.HARDWARE+" / ";
            etcData += "HOST : " + android.os.Build.HOST+" / ";
            etcData += "ID : " + android.os.Build.ID+" / ";
            etcData += "TYPE : " + android.os.Build.TYPE+" / ";
            etcData += "USER : " + android.os.Build.USER+" / ";
        }
        Log.d("val","etcData : " + etcData);

        // PRODUCT is matched case-sensitively while MANUFACTURER is lowercased first; result is
        // built with |=, so once true it stays true.
        if ( product != null ) {
            result |= product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_") || product.contains("vbox") || product.contains("nox");
        }

        if ( manufacturer != null ) {
            manufacturer = manufacturer.toLowerCase(Locale.ENGLISH);
            result |= manufacturer.contains("windroy") || manufacturer.contains("genymotion") || manufacturer.contains("bignox");
        }

        // If MODEL is one of the SDK model strings, the else branch sets true without scanning
        // processes. Otherwise both scans run even when the build checks already found a match.
        // Example: PRODUCT "sdk_gphone" makes result true at the first check, the scans still run,
        // and true is returned.
        if( !"google_sdk".equals( modelInfo ) && !modelInfo.contains( "Emulator" ) && !modelInfo.contains("Android SDK") ){


            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            // Integer.MAX_VALUE asks for every running service without a cap.
            List<ActivityManager.RunningServiceInfo> listservice = am.getRunningServices(Integer.MAX_VALUE);

            // Services are checked against four names; the process loop below checks those four
            // plus two more.
            for (int i = 0; i < listservice.size(); i++) {
                String service = listservice.get(i).process;
                if ( service != null ) {
                    service = service.toLowerCase(Locale.ENGLISH);
                    Log.d("val","listservice : " + service);
                    if (service.contains("bluestacks") || service.contains("windroy") || service.contains("genymotion") || service.contains("bignox")) {
                        return true;
                    }
                }
            }

            for (int i = 0; i < list.size(); i++) {
                String service = list.get(i).processName;
                Log.d("val","list : " + service);
                if ( service != null ) {
                    service = service.toLowerCase(Locale.ENGLISH);
                    if (service.contains("bluestacks") || service.contains("windroy") || service.contains("genymotion") || service.contains("bignox") || service.contains("vphone") || service.contains("microvirt") ) {
                        return true;
                    }
                }
            }

            return result;
        } else {
            result = true;
        }
        return result;
    }


    /**
     * Consent flags live in the private "1111_Tos" file (mode 0) under "TERMS_OF_SERVICE" plus the
     * player ID, so ID "42" uses key "TERMS_OF_SERVICE42"; a missing key reads as false.
     */
    private static boolean isNewAgreeTos(Context context,String playerId) {
        SharedPreferences sp = context.getSharedPreferences("1111_Tos", 0);

        String key = "TERMS_OF_SERVICE" + playerId;

        boolean isAgree = sp.getBoolean(key, false);
        return isAgree;
    }

    private static void setNewAgreeTos(Context context,String playerId) {
        SharedPreferences sp = context.getSharedPreferences("1111_Tos", 0);

        String key = "TERMS_OF_SERVICE" + playerId;

        // commit writes synchronously and returns a success flag that is not checked.
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }

    private static void removeNewAgreeTos(Context context,String playerId) {
        SharedPreferences sp = context.getSharedPreferences("1111_Tos", 0);

        String key = "TERMS_OF_SERVICE" + playerId;

        final SharedPreferences.Editor editor = sp.edit();
        // Removing the key makes isNewAgreeTos return false again for that player.
        editor.remove(key);
        editor.commit();
    }

    private static void resetOldAgreeTos(Context context,String playerId) {


        // Uses the default preferences file rather than "1111_Tos", with the same key format.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);


        String key = "TERMS_OF_SERVICE" + playerId;

        final SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }

    public void resetOldAgree() {


        // Falls back to an empty player ID when there is no Session.
        String pid = "";

        if (Session.getInstance() != null) {

            pid = Session.getInstance().getPlayerID();
        }


        // The default-preferences key is cleared only when the player has no consent flag in the
        // "1111_Tos" file.
        if (!isNewAgreeTos(getApplicationContext(),pid)) {
            resetOldAgreeTos(getApplicationContext(),pid);
        }


    }


    public void setNewAgreeTos()

    {

        // Takes the player ID from the current Session and stores consent as true in the
        // "1111_Tos" file.
        setNewAgreeTos(getApplicationContext(), Session.getInstance().getPlayerID());


    }

    public void removeNewAgreeTos(String playerId)

    {

        // Takes the player ID from the caller rather than from Session.
        removeNewAgreeTos(getApplicationContext(),playerId);

    }


    public String getRegistrationIdFromZalvovanSPushImpl()
    {


        // Returns whatever registration ID the push singleton currently holds.
        return PushImpl.getInstance().getRegistrationId();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults ){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0 is handled, the code PermissionManager.RequestPermission uses; a
        // grant of the first permission sends "true" to the PermissionManager game object.
        switch(requestCode){
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage( "PermissionManager", "PermissionResult", "true" );
                }
                else {
                    // Both rationale branches send "false"; below Android M a denial sends
                    // nothing.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                    {
                        if (permissions.length > 0 && shouldShowRequestPermissionRationale(permissions[0])) {
                            UnityPlayer.UnitySendMessage( "PermissionManager", "PermissionResult", "false" );
                        } else {
                            UnityPlayer.UnitySendMessage( "PermissionManager", "PermissionResult", "false" );
                        }
                    }
                }
                break;
        }
    }

    public void ShowreCaptcha()
    {
        // The call returns at once and onResult runs later. A successful status with a non-empty
        // token sends it to OnSuccessRecaptcha, a successful status with an empty token sends
        // nothing, and any other status sends its text to OnFailRecaptcha.
        SafetyNet.SafetyNetApi.verifyWithRecaptcha(mGoogleApiClient, "YOUR_RECAPTCHA_SITE_KEY")
                .setResultCallback(new ResultCallback<SafetyNetApi.RecaptchaTokenResult>() {
                    @Override
                    public void onResult(@NonNull SafetyNetApi.RecaptchaTokenResult result) {
                        Status status = result.getStatus();
                        if ((status != null) && status.isSuccess()) {
                            // Indicates communication with reCAPTCHA service was
                            // successful.
                            if (!result.getTokenResult().isEmpty()) {
                                Log.d("Recaptcha","success");
                                UnityPlayer.UnitySendMessage( "RecaptchaObject", "OnSuccessRecaptcha", result.getTokenResult() );
                            }
                        } else {
                            // Communication error.
                            Log.d("Recaptcha","failed = "+ status.toString());
                            UnityPlayer.UnitySendMessage( "RecaptchaObject", "OnFailRecaptcha", status.toString() );
                        }
                    }
                });
    }
}
