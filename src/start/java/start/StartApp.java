/*
 * Runs the launcher activity under Robolectric against local HTTP servers, then calls several
 * Unity-facing entry points in turn and prints each answer. Answers arrive either as log lines
 * under the Unity tag, which printUnity prints from the index in seen onward, or through callback
 * objects that print directly. waitFor idles the main looper so that work posted there runs while
 * other threads finish. The server addresses are set before the activity is built, and both
 * servers are stopped in finally.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.eltetec.offerwall.unity.EltetecOfferwallUnityPoint;
import com.eltetec.offerwall.utils.loader.EltetecOfferwallPointListener;
import com.eltetec.offerwall.utils.loader.ServerApi;
import com.platform.epoch.EpochCorePlayer;
import com.platform.epoch.EpochNativeCallBack;
import com.platform.epoch.EpochWebViewUnity;
import com.platform.epoch.MPoker;
import com.google.firebase.provider.FirebaseInitProvider;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.unity.NMGZalvovanPCUnity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.EltetecOfferwallServer;
import standin.StandInServer;
import standin.ZalvovanServer;

/**
 * The start command (README): launches the launcher activity under Robolectric and plays Unity's
 * part in a few calls, printing what Unity receives. Not a test: surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Index of the first Unity-tagged log line not printed yet; each printUnity call moves it to
     * the end of the list.
     */
    private int seen;

    /** Runs the main looper until done holds, for 5 s at most (answers come from other threads). */
    private static void waitFor(BooleanSupplier done) {
        // Stops as soon as done holds; on timeout it just returns, so the caller carries on even
        // if no answer came.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Running the main looper's queued tasks delivers answers posted to the main thread,
            // and yield gives the worker threads a turn.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** Prints the Unity messages logged since the last call, waiting for the first. */
    private void printUnity() {
        // Prints nothing if no new line arrives within the 5 seconds.
        waitFor(() -> seen < ShadowLog.getLogsForTag("Unity").size());
        var logs = ShadowLog.getLogsForTag("Unity");
        for (; seen < logs.size(); seen++) System.out.println("Unity <- " + logs.get(seen).msg);
    }

    private final EpochNativeCallBack unityCallback = new EpochNativeCallBack() {
        public void OnSuccess(String msg) { System.out.println("Unity <- OnSuccess(" + msg + ")"); }
        public void OnError(String msg) { System.out.println("Unity <- OnError(" + msg + ")"); }
    };

    /**
     * Set by whichever point callback fires first; the run's last wait ends on it.
     */
    private boolean answered;

    private void unity(String message) {
        System.out.println("Unity <- " + message);
        answered = true;
    }

    private final EltetecOfferwallPointListener points = new EltetecOfferwallPointListener() {
        public void onReceivePoint(int point) { unity("onReceivePoint(" + point + ")"); }
        public void onErrorReceivePoint(String message) { unity("onErrorReceivePoint(" + message + ")"); }
        public void onResultPoint(int point) { unity("onResultPoint(" + point + ")"); }
        public void onErrorResultPoint(String message) { unity("onErrorResultPoint(" + message + ")"); }
    };

    @Test
    public void start() {
        StandInServer server = new StandInServer();
        EltetecOfferwallServer offerwall = new EltetecOfferwallServer();
        // Both clients are pointed at the local servers before the activity is built, so its setup
        // already talks to them.
        ServerApi.baseUrl = offerwall.url();
        ConfigurationImpl.serverUrl = ZalvovanServer.shared().url();
        // The web-view step below loads this route, then prints which address the web view loaded.
        server.route("/notice", request -> StandInServer.Response.html("<html><body>Notice</body></html>"));
        try {
            Robolectric.setupContentProvider(FirebaseInitProvider.class);   // Android starts the providers
            MPoker activity = Robolectric.buildActivity(MPoker.class).setup().get();
            System.out.println("started " + activity.getClass().getName() + ", OS " + activity.GetOSVersion()
                    + ", country " + activity.GetSystemCountry() + ", width " + activity.GetWidth());

            EpochCorePlayer.SetCallBackObject("EpochCallBack");
            EpochCorePlayer.GetLocalTimeZone(unityCallback);
            activity.InitializeFirebaseInstanceIdEvent();
            printUnity();

            // Opens the notice page in a dialog; the dialog's body view, found by its resource
            // name, holds the web view as its first child.
            EpochWebViewUnity.ShowWebView(server.url() + "/notice", "{\"SetShowDim\":true,\"SetClose\":true}", 7);
            printUnity();
            ViewGroup body = ShadowDialog.getLatestDialog().findViewById(
                    EpochCorePlayer.getResourceId(activity, "id", "epoch_webview_body"));
            System.out.println("web view shows " + shadowOf((WebView) body.getChildAt(0)).getLastLoadedUrl());
            EpochWebViewUnity.CloseWebView();
            printUnity();

            NMGZalvovanPCUnity.nmg_zalvovanPC_authenticate(1);   // the platform's PC sign-in
            printUnity();
            EltetecOfferwallUnityPoint pointBridge = new EltetecOfferwallUnityPoint(activity, points);
            pointBridge.init("app1", "user1");                  // the offerwall's points
            pointBridge.getPoint();
            // Ends once any of the four point callbacks has fired, or after 5 seconds.
            waitFor(() -> answered);
        } finally {
            server.stop();
            offerwall.stop();
        }
    }
}
