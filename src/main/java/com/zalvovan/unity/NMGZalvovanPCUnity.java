/*
 * Bridges player authentication to a caller identified by a handler number. The result, player ID
 * and public token are sent back as one NMGMessage through NMGUnityPlayer.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.ZalvovanPC;
import com.zalvovan.Result;

public class NMGZalvovanPCUnity {
    public static final String VERSION = "1.0.2.4000";

    private static final String TAG = NMGZalvovanPCUnity.class.getSimpleName();

    public static void nmg_zalvovanPC_authenticate(final int handlerNum) {
        Log.i(TAG, "nmg_zalvovanPC_authenticate");

        // A handler number of 0 authenticates with a null listener, so no message is sent.
        if (handlerNum == 0) {
            ZalvovanPC.authenticate(null);
        } else {
            ZalvovanPC.authenticate(new ZalvovanPC.AuthenticateListener() {
                @Override
                public void onAuthenticated(Result result, String playerID, String publicToken) {
                    // The result goes into the message constructor, while the ID and token are
                    // added as separate keys.
                    NMGMessage message = new NMGMessage(handlerNum, result);

                    message.put("playerID", playerID);
                    message.put("publicToken", publicToken);

                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }
}
