/*
 * Tests that nmg_zalvovanPC_authenticate reports to Unity, read back from the log under the tag
 * "Unity", and that the shared ZalvovanServer records each public token it issues. The server's
 * list per player lets a test check the reported token and count new ones, which shows the call
 * finished even when Unity is not told.
 */
package com.zalvovan.unity;

import static org.junit.Assert.*;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.ZalvovanServer;

@RunWith(RobolectricTestRunner.class)
public class NMGZalvovanPCUnityTest {
    private final ZalvovanServer server = ZalvovanServer.shared();

    @Before
    public void setUp() {
        // This runs before each test, so every authenticate call goes to the shared server.
        ConfigurationImpl.serverUrl = server.url();
    }

    /**
     * Checks the condition before each 20 ms sleep, so it returns at once if the condition already
     * holds. It runs pending main-looper tasks so posted callbacks can fire, and fails after 10
     * seconds.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void authenticateSendsUnityThePlayerAndItsPublicToken() throws Exception {
        NMGZalvovanPCUnity.nmg_zalvovanPC_authenticate(7);
        await(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());

        String sent = ShadowLog.getLogsForTag("Unity").get(0).msg;
        assertTrue(sent, sent.startsWith("NMGUnityPlayer.OnMessage("));
        // The prefix contains the first '(', so this keeps the JSON between it and the final ')'.
        JSONObject message = new JSONObject(sent.substring(sent.indexOf('(') + 1, sent.length() - 1));
        assertEquals(7, message.getInt("handlerNum"));
        assertEquals(0, message.getJSONObject("result").getInt("code"));
        String player = SessionImpl.getInstance().getPlayerID();
        assertEquals(player, message.getString("playerID"));
        assertTrue(server.publicTokens.get(player).contains(message.getString("publicToken")));
    }

    private long tokens() {
        // Sums the tokens of all players, so one new token raises the total by one.
        return server.publicTokens.values().stream().mapToLong(java.util.List::size).sum();
    }

    @Test
    public void handlerZeroAuthenticatesWithoutTellingUnity() throws Exception {
        long given = tokens();
        NMGZalvovanPCUnity.nmg_zalvovanPC_authenticate(0);
        await(() -> tokens() == given + 1);
        // Gives a late message time to reach the log before the test asserts that none did.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }
}
