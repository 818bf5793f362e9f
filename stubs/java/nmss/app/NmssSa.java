package nmss.app;

import android.app.Activity;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the NMSS app-protection SDK (a vendor SDK file, not served). It protects nothing and
 * lets nothing through that it was not started for: it keeps the app it was started for (init) and
 * the player it runs for (run), and logs these and the app's pauses under the tag "NMSS". A
 * certificate value for a token is the SHA-256 of app, player and token, made only once protection
 * was started and runs for a player; before that there is none (null). An integrity check is
 * logged: there is no APK to check here.
 */
public class NmssSa {
    private static final String TAG = "NMSS";
    private static final NmssSa instance = new NmssSa();
    private Activity activity;
    private String playerId;

    public static NmssSa getInstObj() {
        return instance;
    }

    public void init(Activity activity, Object detectListener) {
        this.activity = activity;
        Log.i(TAG, "init " + activity.getPackageName());
    }

    public void onResume() { Log.i(TAG, "resumed"); }
    public void onPause() { Log.i(TAG, "paused"); }

    public void run(String playerId) {
        this.playerId = playerId;
        Log.i(TAG, "run " + playerId);
    }

    public String getCertValue(String token) {
        if (activity == null || playerId == null || token == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (activity.getPackageName() + "|" + playerId + "|" + token).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void detectApkIntgError(boolean appCert, boolean appMon) {
        Log.i(TAG, "integrity check (app cert " + appCert + ", app monitor " + appMon + ")");
    }
}
