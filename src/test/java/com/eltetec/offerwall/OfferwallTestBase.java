/*
 * Shared setup for the offerwall tests. Before each test it starts a new test server, points
 * ServerApi.baseUrl at it, clears the singleton's user info and initialises it as app "app1", user
 * "user1"; after each test it stops the server. The helpers pump the main looper, grant the two ad
 * permissions, look broadcasts up by action suffix and wait for the next started activity.
 */
package com.eltetec.offerwall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.eltetec.offerwall.utils.loader.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.EltetecOfferwallServer;

/** The offerwall tests' set-up: the stand-in server, an initialised EltetecOfferwall, waiting. */
public abstract class OfferwallTestBase {
    protected EltetecOfferwallServer server;
    protected Application app;
    /**
     * Collects listener answers in arrival order; JUnit makes a new instance, and so an empty
     * list, for each test.
     */
    protected final List<String> heard = new ArrayList<>();

    @Before
    public void startServer() {
        server = new EltetecOfferwallServer();
        ServerApi.baseUrl = server.url();
        app = RuntimeEnvironment.getApplication();
        // Resets user info on the shared singleton before init, so that nothing from an earlier
        // test carries over.
        EltetecOfferwall.getInstance().setuserInfo(null);
        EltetecOfferwall.getInstance().init(app, "app1", "user1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void grantAdPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
    }

    /** Runs the main looper until the condition holds (the loaders answer from other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // Five-second deadline. Each pass runs pending main-looper tasks, checks the condition,
        // then sleeps 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that becomes true on the
            // last pass still succeeds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected boolean broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Any broadcast sent since the test began or since the last clear counts.
            if (("com.eltetec.offerwall.action." + action).equals(intent.getAction())) return true;
        }
        return false;
    }

    /** Waits for the next activity started from the application and returns its intent. */
    protected Intent nextStarted() {
        // getNextStartedActivity consumes the intent it returns, so the polled value is kept in
        // the array rather than fetched again.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }
}
