/*
 * Drives the log kit end to end: each test sends JSON log messages through Transfer.send on the
 * "Log" channel, then polls the batches the shared ZalvovanServer received and checks envelope and
 * per-log fields. Before each test the reprocessing interval is shortened, the configuration is
 * pointed at the server, the session is awaited until INITIALIZED, and both game and platform
 * states are reset to origin. The state then decides how a log goes out: with full common fields,
 * slimmed under a context key, or held until the state changes.
 */
package com.zalvovan.log.impl;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.plugin.Transfer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Supplier;

import standin.ZalvovanServer;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {
    private final ZalvovanServer server = ZalvovanServer.shared();
    private final LogManager logManager = LogManager.getInstance();

    @Before
    public void session() {
        // A 100 ms interval lets held and refused logs be resent well inside the 10 s await
        // window.
        LogReprocessingThread.intervalMs = 100;
        ConfigurationImpl.serverUrl = server.url();
        SessionImpl.getInstance().initialize();
        // The lambda maps false to null so that await keeps polling until the status becomes
        // INITIALIZED.
        await(() -> SessionImpl.getInstance().getStatus() == SessionStatus.INITIALIZED ? true : null);
        // LogManager is a singleton shared by every test, so each one starts from origin whatever
        // the previous test left.
        setStates(LogManager.STATE_ORIGIN);
    }

    private void setStates(int state) {
        logManager.changeGameLogState(state);
        logManager.changePlatformLogState(state);
    }

    /**
     * Polls every 20 ms, idling the main looper before each try so posted callbacks run, and
     * returns the first non-null result; null means not yet, and it fails after 10 s.
     */
    private static <T> T await(Supplier<T> found) {
        long end = System.currentTimeMillis() + 10000;
        for (T t; ; ) {
            ShadowLooper.idleMainLooper();
            if ((t = found.get()) != null) return t;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void send(String action, int logId, String tag) {
        Bundle params = new Bundle();
        // The JSON is built by concatenation, so tag must not contain quotes; the tag is what
        // collected searches for later.
        params.putString("logDataJSON", "{\"I_LogId\":" + logId + ",\"I_LogDetailId\":1,\"tag\":\"" + tag + "\"}");
        assertTrue(Transfer.send("Log", new Transfer.TransferMessage(action, params)));
    }

    /** The batch envelope that carried the log tagged tag, with that log as "log", or null. */
    private JSONObject collected(String tag) {
        try {
            // Each entry is one received batch as raw JSON text, and the first batch containing
            // the tag wins.
            for (String batch : server.logs) {
                JSONObject envelope = new JSONObject(batch);
                JSONArray logs = envelope.getJSONArray("I_LogDes");
                for (int i = 0; i < logs.length(); i++) {
                    if (tag.equals(logs.getJSONObject(i).optString("tag"))) {
                        // put adds the matched log to the envelope object itself, so callers read
                        // envelope fields such as I_PID and the log under "log" from one object.
                        return envelope.put("log", logs.getJSONObject(i));
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void originLogsReachTheCollectorWithTheCommonFields() throws Exception {
        send("log/send/game", 401, "game-origin");
        send("log/send/platform", 401, "platform-origin");

        JSONObject game = await(() -> collected("game-origin"));
        String player = SessionImpl.getInstance().getPlayerID();
        assertEquals(player, game.getString("I_PID"));
        // Origin logs carry no context key in the envelope.
        assertFalse(game.has("I_NMLogContextKey"));
        assertEquals("mpoker", game.getJSONObject("log").getString("I_GameCode"));
        assertEquals(player, game.getJSONObject("log").getString("I_PID"));
        assertEquals("Android", game.getJSONObject("log").getString("I_OS"));
        JSONObject platform = await(() -> collected("platform-origin")).getJSONObject("log");
        assertEquals("netmarbles", platform.getString("I_GameCode"));
        assertEquals(SessionImpl.getInstance().getCountryCode(), platform.getString("I_CountryCode"));
    }

    @Test
    public void dietLogsGoUnderTheirContextKeyAndOthersStayOrigin() throws Exception {
        setStates(LogManager.STATE_DIET);
        send("log/send/game", 9001, "game-diet");
        send("log/send/platform", 9001, "platform-diet");
        // In the diet state, log id 9001 goes out slimmed under a context key, while id 401 is
        // still sent as origin with its common fields.
        send("log/send/game", 401, "game-not-diet");

        JSONObject game = await(() -> collected("game-diet"));
        assertEquals("gameDiet", game.getString("I_NMLogContextKey"));
        JSONObject log = game.getJSONObject("log");
        assertFalse(log.has("I_OS"));
        assertFalse(log.has("I_GameCode"));
        // The log key must be exactly 32 lowercase hex characters.
        assertTrue(log.getString("I_LogKey").matches("[0-9a-f]{32}"));
        assertTrue(log.has("I_Now") && log.has("I_NMTimestamp"));
        assertEquals("platformDiet", await(() -> collected("platform-diet")).getString("I_NMLogContextKey"));
        JSONObject other = await(() -> collected("game-not-diet"));
        assertFalse(other.has("I_NMLogContextKey"));
        assertEquals("Android", other.getJSONObject("log").getString("I_OS"));
    }

    @Test
    public void logsGivenWhileInitWaitUntilTheStateChanges() throws Exception {
        logManager.startReprocessLog();
        // The reprocess thread is started first so held logs can go out once the state leaves
        // init.
        setStates(LogManager.STATE_INIT);
        send("log/send/game", 401, "held");
        send("log/send/platform", 9001, "held-diet");
        // Sleeping past several 100 ms intervals gives a log that init failed to hold time to
        // reach the server before the null checks.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(collected("held"));
        assertNull(collected("held-diet"));

        setStates(LogManager.STATE_ORIGIN);
        assertEquals("mpoker", await(() -> collected("held")).getJSONObject("log").getString("I_GameCode"));
        assertFalse(await(() -> collected("held-diet")).has("I_NMLogContextKey"));
    }

    @Test
    public void refusedLogsComeBackTaggedWithTheirRetry() throws Exception {
        logManager.startReprocessLog();
        // Queues one RETRY refusal; the log is expected to arrive on its next sending, tagged with
        // count 1 and reason responseRetry.
        server.logRefusals.add("RETRY");
        send("log/send/game", 401, "retried");
        JSONObject log = await(() -> collected("retried")).getJSONObject("log");
        assertEquals(1, log.getInt("I_RetryCount"));
        assertEquals("responseRetry", log.getString("I_RetryReason"));

        // HttpAsyncTask tries three times in all before the log kit takes the failure.
        for (int i = 0; i < 3; i++) server.logRefusals.add("500");
        // With every try refused, the log comes back once more with the HTTP status 500 as its
        // retry reason.
        send("log/send/game", 401, "failed");
        log = await(() -> collected("failed")).getJSONObject("log");
        assertEquals(1, log.getInt("I_RetryCount"));
        assertEquals("500", log.getString("I_RetryReason"));
    }
}
