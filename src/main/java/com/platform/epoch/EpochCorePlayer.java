/*
 * Static bridge between the Unity player and native Android features: it holds shared state
 * (browse list, client id, Unity callback object name), sends messages to Unity GameObjects, and
 * reads device identifiers and time zone data. SetCallBackObject must run before the sendMessage
 * overloads that use CallBackObject, since they target that stored name. Callback-based results go
 * through EpochNativeCallBack: the advertising id is fetched on a single-use background thread,
 * the profile picker hands its callback to ProfileActivity before launching it, and time zone data
 * comes back as a JSON string.
 */
package com.platform.epoch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpochCorePlayer {

    private static final String TAG = "EpochCorePlayer";
    /**
     * Request codes 1000 to 1002 are distinct, so one result handler can tell the three flows
     * apart.
     */
    public static final int REQUEST_CODE_SELECT_PROFILE = 1000;
    public static final int REQUEST_CODE_CROP_PROFILE = 1001;
    public static final int REQUEST_CODE_FILE_CHOOSER = 1002;

    /**
     * Only SetBrowseList adds to this list, and GetBrowseList returns the list itself, so callers
     * see and can change the live contents.
     */
    private static ArrayList<String> BrowseWebList = new ArrayList<>();
    private static String ClientID;
    private static String CallBackObject;

    public static void SetURL(int multiWebView, String url) {
        // FromInteger picks the web view mode from the integer, and the URL is stored on that
        // mode.
        EpochWebViewUnity.WebViewMode mode = EpochWebViewUnity.WebViewMode.FromInteger(multiWebView);
        mode.setURL(url);
    }

    public static void SetBrowseList(String list) {
        // Null or empty input leaves the list unchanged; entries are appended rather than
        // replacing earlier ones, so passing ["a","b"] twice yields four entries.
        if (!TextUtils.isEmpty(list)) {

            try {
                JSONArray browseList = new JSONArray(list);
                for (int i = 0; i < browseList.length(); i++) {
                    BrowseWebList.add(browseList.getString(i));
                }

                Log.d(TAG, "browseList :: " + list);
            } catch (Exception e) {
                // malformed list is ignored
            }
        }
    }

    public static ArrayList<String> GetBrowseList() {
        return BrowseWebList;
    }

    public static void SetClientID(String clientId) {
        ClientID = clientId;
    }

    public static String GetClientID() {
        return ClientID;
    }

    public static boolean SetCallBackObject(String objectName) {
        // The name is stored even when null; the false return only reports that case.
        CallBackObject = objectName;
        if (objectName != null) {
            Log.i(TAG, "EpochCorePlayer Set CallBack Object :: " + objectName);
            return true;
        }
        Log.e(TAG,"EpochCorePlayerSet CallBack Object Fail");
        return false;
    }

    public static void sendMessage(EpochCallBackMessage _message) {
        // A null message is dropped; otherwise its toString text goes to the Callback method of
        // the stored object.
        if(_message == null) {
            return;
        }

        UnityPlayer.UnitySendMessage(CallBackObject, "Callback", _message.toString());
    }

    public static void sendMessage(String _msg, String _data){
        // Targets the object named by SetCallBackObject, with the method chosen by _msg.
        UnityPlayer.UnitySendMessage(CallBackObject, _msg,  _data);
    }

    public static void sendMessage(String _objName, String _msg, String _data){
        UnityPlayer.UnitySendMessage(_objName, _msg,  _data);
    }

    public static Activity GetCurrentActivity() { return UnityPlayer.currentActivity; }

    public static String GetAndroidID() {
        String android_id = null;
        Context context = null;

        context = GetCurrentActivity().getApplicationContext();
        // Returns null rather than an id when no application context is available.
        if(context == null) {
            Log.e(TAG, "getAndroidID. context is null");
            return android_id;
        }
        android_id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    public static int getResourceId(Context context, final String defType, final String name) {
        // getIdentifier returns 0 when no resource of that type and name exists in this package.
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static void GetAndroidADIDInternal(EpochNativeCallBack _resultCallBack, int _retryCount){
        // Each call makes a new single-thread executor; shutdown below still lets the queued task
        // finish, and the callback runs on that worker thread, not the caller's.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(()->{
            // Starting empty means a null adInfo ends in OnSuccess with an empty string.
            String advertisingID = "";
            AdvertisingIdClient.Info adInfo = null;

            try
            {
                Context context = GetCurrentActivity().getApplicationContext();
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

                if(adInfo != null)
                {
                    advertisingID = adInfo.getId();
                }
            }
            catch(GooglePlayServicesNotAvailableException e)
            {
                advertisingID = "error GooglePlayServicesNotAvailableException" + ":: " + e.getMessage();
            }
            catch(GooglePlayServicesRepairableException e)
            {
                advertisingID = "error GooglePlayServicesRepairableException" + ":: " + e.getMessage();
            }
            catch(IOException e)
            {
                advertisingID = "error IOException" + ":: " + e.getMessage();
            }
            catch(NullPointerException e)
            {
                advertisingID = "error NullPointerException" + ":: " + e.getMessage();
            }

            // Each failure is stored as text starting with "error", so one prefix check separates
            // success from failure; a retry happens only when that text mentions TimeoutException,
            // e.g. _retryCount 2 allows two extra attempts before OnError.
            if(advertisingID.startsWith("error")){
                // TimeoutException 발생 후처리
                if(advertisingID.contains("TimeoutException") && _retryCount > 0){
                    // Each retry starts a fresh executor with one fewer attempt left, and only the
                    // last attempt reaches _resultCallBack.
                    GetAndroidADIDInternal(_resultCallBack, _retryCount - 1);
                }
                else{
                    _resultCallBack.OnError(advertisingID);
                }
            }
            else {
                _resultCallBack.OnSuccess(advertisingID);
            }
        });
        executor.shutdown();
    }

    public static void OpenProfileGallery(EpochNativeCallBack _callback)
    {
        Activity activity = GetCurrentActivity();
        // The callback is handed to ProfileActivity statically before the intent starts, so it is
        // in place when that activity runs.
        ProfileActivity.SetEpochNativeCallBack(_callback);

        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("isPermissionCheck", true);
        activity.startActivity(intent);
    }

    public static void GetLocalTimeZone(EpochNativeCallBack _callback) {
        TimeZone localTimeZone = TimeZone.getDefault();
        Date date = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault()).getTime();
        // Raw offset in milliseconds converted to minutes, ignoring daylight saving: 32400000 ms
        // gives 540, -18000000 gives -300.
        int baseUtcOffset = localTimeZone.getRawOffset() / 60 / 1000;
        // The formatter uses the default zone for the current instant, so this offset text, unlike
        // baseUtcOffset, reflects any daylight saving now in effect.
        SimpleDateFormat displayFormat = new SimpleDateFormat("ZZZZZ",   Locale.getDefault());
        String displayName = displayFormat.format(date);
        JSONObject json = new JSONObject();

        try
        {
            json.put("id", localTimeZone.getID());
            json.put("baseUtcOffset", baseUtcOffset);
            json.put("displayName", displayName);
            // false with LONG asks for the long standard-time name, never the daylight variant.
            json.put("standardDisplayName", localTimeZone.getDisplayName(false, TimeZone.LONG));

            _callback.OnSuccess(json.toString());
        }
        catch(Exception ex) {
            // Any JSON failure is reported with a fixed message, not the exception text.
            _callback.OnError("TimeZone Exception");
        }
    }
}
