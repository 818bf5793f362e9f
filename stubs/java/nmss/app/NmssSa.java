package nmss.app;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the NMSS app-protection SDK (a vendor SDK file, not served). It protects nothing and
 * lets nothing pass: it logs, under the tag "NMSS", its start for the app, the app's resumes and
 * pauses, the player it runs for and the checks asked of it. Only the vendor's protection can vouch
 * for the app, so it has no certificate value to give (null): a check that needs one is not passed.
 */
public class NmssSa {
    private static final String TAG = "NMSS";
    private static final NmssSa instance = new NmssSa();

    public static NmssSa getInstObj() {
        return instance;
    }

    public void init(Activity activity, Object detectListener) {
        Log.i(TAG, "init " + activity.getPackageName());
    }

    public void onResume() { Log.i(TAG, "resumed"); }
    public void onPause() { Log.i(TAG, "paused"); }

    public void run(String playerId) {
        Log.i(TAG, "run " + playerId);
    }

    public String getCertValue(String token) {
        Log.i(TAG, "no certificate value for a token");
        return null;
    }

    public void detectApkIntgError(boolean appCert, boolean appMon) {
        Log.i(TAG, "integrity check (app cert " + appCert + ", app monitor " + appMon + ")");
    }
}
