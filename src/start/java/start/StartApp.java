package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.platform.epoch.EpochCorePlayer;
import com.platform.epoch.EpochNativeCallBack;
import com.platform.epoch.EpochWebViewUnity;
import com.platform.epoch.MPoker;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * The start command (README): launches the launcher activity under Robolectric and plays Unity's
 * part in a few calls, printing what Unity receives. Not a test: surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private int seen;

    /** Prints the Unity messages logged since the last call. */
    private void printUnity() {
        shadowOf(Looper.getMainLooper()).idle();
        var logs = ShadowLog.getLogsForTag("Unity");
        for (; seen < logs.size(); seen++) System.out.println("Unity <- " + logs.get(seen).msg);
    }

    private final EpochNativeCallBack unityCallback = new EpochNativeCallBack() {
        public void OnSuccess(String msg) { System.out.println("Unity <- OnSuccess(" + msg + ")"); }
        public void OnError(String msg) { System.out.println("Unity <- OnError(" + msg + ")"); }
    };

    @Test
    public void start() {
        StandInServer server = new StandInServer();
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

            EpochWebViewUnity.ShowWebView(server.url() + "/notice", "{\"SetShowDim\":true,\"SetClose\":true}", 7);
            printUnity();
            ViewGroup body = ShadowDialog.getLatestDialog().findViewById(
                    EpochCorePlayer.getResourceId(activity, "id", "epoch_webview_body"));
            System.out.println("web view shows " + shadowOf((WebView) body.getChildAt(0)).getLastLoadedUrl());
            EpochWebViewUnity.CloseWebView();
            printUnity();
        } finally {
            server.stop();
        }
    }
}
