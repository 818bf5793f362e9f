/*
 * Robolectric tests of the MPoker activity and the static helpers EpochCorePlayer and
 * PermissionManager, reading results from activity shadows and from log entries under the "Unity"
 * tag. lastUnity returns the latest such entry and is also used by the other test classes to read
 * what was sent to Unity. await turns the EpochNativeCallBack style into a blocking call that
 * returns the first answer, prefixed with OnSuccess or OnError.
 */
package com.platform.epoch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MPokerTest {
    private MPoker activity;

    @Before
    public void launch() {
        // setup resumes the activity; the first test shows that this registers it as both
        // BaseEpochActivity's context and UnityPlayer.currentActivity.
        activity = Robolectric.buildActivity(MPoker.class).setup().get();
    }

    static String lastUnity() {
        // Messages to Unity are read back from the log under the "Unity" tag; the result is null
        // when there are none.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /** Calls Unity's part of an EpochNativeCallBack and waits for its one answer. */
    static String await(java.util.function.Consumer<EpochNativeCallBack> call) throws InterruptedException {
        // One count is enough: whichever of OnSuccess or OnError runs first releases the wait, and
        // answer.get(0) is that first answer; if neither runs within 10 seconds the assertion
        // fails.
        CountDownLatch done = new CountDownLatch(1);
        List<String> answer = new ArrayList<>();
        call.accept(new EpochNativeCallBack() {
            public void OnSuccess(String msg) { answer.add("OnSuccess " + msg); done.countDown(); }
            public void OnError(String msg) { answer.add("OnError " + msg); done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return answer.get(0);
    }

    @Test
    public void launchesAndAnswersDeviceHelpers() {
        assertSame(activity, BaseEpochActivity.GetContext());
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(35, activity.GetOSVersion());
        // Country and language come from the default locale, which these asserts expect to be
        // en-US.
        assertEquals("US", activity.GetSystemCountry());
        assertEquals("en", activity.GetSystemLanguage());
        assertTrue(activity.GetWidth() > 0 && activity.GetHeight() > 0);
        // A name padded with spaces still matches the installed package, while an unknown name
        // does not.
        assertTrue(activity.getInstallPackage(" com.zalvovan.mpoker "));
        assertFalse(activity.getInstallPackage("com.example.absent"));
        // no baseband on the host: treated as an emulator
        assertTrue(activity.isEmulator());
        // RemoveApp starts an ACTION_DELETE intent whose data is "package:" followed by the name.
        activity.RemoveApp("com.example.old");
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.old", delete.getDataString());
    }

    @Test
    public void localTimeZoneAndCallbackObject() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // The default time zone is process-wide, so it is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        try {
            String answer = await(EpochCorePlayer::GetLocalTimeZone);
            JSONObject json = new JSONObject(answer.substring("OnSuccess ".length()));
            assertEquals("Asia/Seoul", json.getString("id"));
            // baseUtcOffset is in minutes: nine hours ahead of UTC gives 9 × 60 = 540.
            assertEquals(540, json.getInt("baseUtcOffset"));
            assertTrue(json.getString("displayName").startsWith("+09"));   // "+09:00" on a device
            assertEquals("Korean Standard Time", json.getString("standardDisplayName"));
        } finally {
            TimeZone.setDefault(saved);
        }
        // A null name is refused, while a real name is accepted and becomes the target of later
        // messages.
        assertFalse(EpochCorePlayer.SetCallBackObject(null));
        assertTrue(EpochCorePlayer.SetCallBackObject("EpochCallBack"));
        EpochCallBackMessage message = new EpochCallBackMessage(4);
        message.AddMessageData("OptString", "x");
        EpochCorePlayer.sendMessage(message);
        // The message number becomes CallBackNum and each added pair goes under MessageData.
        assertEquals("EpochCallBack.Callback({\"CallBackNum\":4,\"MessageData\":{\"OptString\":\"x\"}})", lastUnity());
        EpochCorePlayer.sendMessage(null);
        // The count is still one, the entry sent just above, so a null message sends nothing.
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
    }

    @Test
    public void advertisingIdIsOnePerInstallAndErrorsAreReported() throws Exception {
        // The second argument is the retry count; the ID has the 36-character UUID form.
        String first = await(cb -> EpochCorePlayer.GetAndroidADIDInternal(cb, 0));
        assertTrue(first, first.matches("OnSuccess [0-9a-f-]{36}"));
        // A second request returns the same ID, so the ID is stored and reused.
        assertEquals(first, await(cb -> EpochCorePlayer.GetAndroidADIDInternal(cb, 0)));

        // Play services times out once: the retry answers; without retries the error is reported
        int[] timeouts = {1};
        // The replaced activity's application context throws from getSharedPreferences while
        // timeouts[0] is above zero, decreasing it on each call.
        UnityPlayer.currentActivity = new Activity() {
            @Override public Context getApplicationContext() {
                return new ContextWrapper(activity.getApplicationContext()) {
                    @Override public SharedPreferences getSharedPreferences(String name, int mode) {
                        if (timeouts[0]-- > 0) throw new NullPointerException("java.util.concurrent.TimeoutException");
                        return super.getSharedPreferences(name, mode);
                    }
                };
            }
        };
        // With one retry, the first call throws, the retry reads the same preferences and returns
        // the stored ID.
        assertEquals(first, await(cb -> EpochCorePlayer.GetAndroidADIDInternal(cb, 1)));
        timeouts[0] = 1;
        // With no retries the error is reported as "error", the exception's class name, "::" and
        // its message.
        assertEquals("OnError error NullPointerException:: java.util.concurrent.TimeoutException",
                await(cb -> EpochCorePlayer.GetAndroidADIDInternal(cb, 0)));
    }

    @Test
    public void permissionResultReachesUnity() {
        // The permission starts ungranted.
        assertFalse(PermissionManager.CheckPermission(Manifest.permission.CAMERA));
        PermissionManager.RequestPermission(Manifest.permission.CAMERA);
        // The request is made with request code 0.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked);

        // The result for request code 0 is sent to Unity as true or false.
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("PermissionManager.PermissionResult(true)", lastUnity());
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("PermissionManager.PermissionResult(false)", lastUnity());

        // CheckPermission reads the current grant, not the last result sent to Unity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionManager.CheckPermission(Manifest.permission.CAMERA));
    }

    @Test
    public void removeNewAgreeTosClearsTheStoredFlag() {
        // Accepted terms are stored in the "1111_Tos" preferences as "TERMS_OF_SERVICE" followed
        // by the terms id.
        SharedPreferences tos = activity.getSharedPreferences("1111_Tos", Context.MODE_PRIVATE);
        tos.edit().putBoolean("TERMS_OF_SERVICE12", true).putBoolean("TERMS_OF_SERVICE13", true).commit();
        // Only the key for id "12" is removed; the entry for "13" stays.
        activity.removeNewAgreeTos("12");
        assertFalse(tos.contains("TERMS_OF_SERVICE12"));
        assertTrue(tos.contains("TERMS_OF_SERVICE13"));
    }
}
