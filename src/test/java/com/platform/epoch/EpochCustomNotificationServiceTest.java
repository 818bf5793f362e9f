/*
 * Tests EpochCustomNotificationService. FCM data messages carry a JSON payload under the data key
 * that becomes a notification unless title or message is missing or the game is in front; image
 * modes download a picture first. Scheduled pushes become WorkManager unique work named by their
 * id and report registration to Unity, and the FCM token is created once and replaced by
 * onNewToken. start() puts the process in the background, installs a synchronous WorkManager and
 * creates the service.
 */
package com.platform.epoch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EpochCustomNotificationServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private EpochCustomNotificationService service;

    @Before
    public void start() {
        // Messages are ignored while the game is in front, so each test starts in the background.
        inFront(false);
        // The synchronous executor runs work inline once its delay is met, and the test driver
        // decides when that is.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        service = Robolectric.buildService(EpochCustomNotificationService.class).create().get();
    }

    /** The game's process, in front or in the background. */
    private void inFront(boolean front) {
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        // IMPORTANCE_SERVICE is below foreground, so the service treats the game as not in front.
        game.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        game.pkgList = new String[] {context.getPackageName()};
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(game));
    }

    private void receive(String json) {
        service.onMessageReceived(new RemoteMessage(Map.of("data", json)));
    }

    /** Waits for notification id (the picture is downloaded on another thread). */
    private Notification posted(int id) throws InterruptedException {
        // Up to 500 tries of 10 ms, about five seconds, idling the main looper each time so posted
        // work runs.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(notifications).getNotification(id);
            if (n != null) return n;
            Thread.sleep(10);
        }
        throw new AssertionError("no notification " + id);
    }

    @Test
    public void dataMessageBecomesANotification() throws Exception {
        receive("{\"id\":3,\"title\":\"Chips\",\"message\":\"Free chips\",\"deepLink\":\"epoch://open\",\"pushId\":9}");
        Notification n = posted(3);
        assertEquals("Chips", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Free chips", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The pushId is added to the deep link: with no query it starts one, with tab=2 it is
        // appended with an ampersand.
        assertEquals("epoch://open?pushId=9", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        receive("{\"id\":8,\"title\":\"T\",\"message\":\"M\",\"deepLink\":\"epoch://open?tab=2\",\"pushId\":10}");
        assertEquals("epoch://open?tab=2&pushId=10", shadowOf(posted(8).contentIntent).getSavedIntent().getDataString());

        // ignored: a message without title or message, without data, or while the game is in front
        receive("{\"id\":4,\"title\":\"no message\"}");
        service.onMessageReceived(new RemoteMessage(Map.of("other", "x")));
        inFront(true);
        receive("{\"id\":5,\"title\":\"T\",\"message\":\"M\"}");
        // Only ids 3 and 8 were posted; the three messages after them were all dropped.
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void imagePushesShowTheDownloadedPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64 by 32 PNG served by the local server is the picture to download.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", png);
        StandInServer server = new StandInServer();
        server.route("/pic.png", request -> new StandInServer.Response(200, "image/png", png.toByteArray()));
        try {
            receive("{\"id\":6,\"title\":\"T\",\"message\":\"Big\",\"mode\":\"bigimage\",\"imageUrl\":\"" + server.url() + "/pic.png\"}");
            Notification big = posted(6);
            // bigimage mode uses the big-picture style with the message as summary text.
            assertEquals("android.app.Notification$BigPictureStyle", big.extras.getString(Notification.EXTRA_TEMPLATE));
            assertEquals("Big", big.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

            receive("{\"id\":7,\"title\":\"T\",\"message\":\"Back\",\"mode\":\"backimage\",\"imageUrl\":\"" + server.url()
                    + "/pic.png\",\"style\":{\"titlefontcolor\":\"FF0000\",\"messagefontcolor\":\"00FF00\"}}");
            Notification back = posted(7);
            assertEquals(R.layout.epochpushbackground, back.contentView.getLayoutId());
            assertEquals(R.layout.epochpushbackgroundbig, back.bigContentView.getLayoutId());
        } finally {
            server.stop();
        }
    }

    @Test
    public void scheduledPushRunsThroughWorkManagerAndCanBeCancelled() throws Exception {
        // The callback object name prefixes the messages sent to Unity.
        EpochCorePlayer.SetCallBackObject("EpochCallBack");
        // With 60.9 seconds the push is scheduled: the id comes back to Unity as a string under
        // callback number 4 and nothing is posted until the delay is met.
        EpochCustomNotificationService.BuildNotiWithJSonData("{\"id\":21,\"title\":\"T\",\"message\":\"Later\",\"intervalSec\":60.9}", 4);
        assertEquals("EpochCallBack.OnRegisterLocalPush({\"CallBackNum\":4,\"MessageData\":{\"OptString\":\"21\"}})",
                MPokerTest.lastUnity());
        WorkManager work = WorkManager.getInstance(context);
        WorkInfo info = work.getWorkInfosForUniqueWork("21").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertNull(shadowOf(notifications).getNotification(21));
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(info.getId());
        assertEquals("Later", posted(21).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        EpochCustomNotificationService.BuildNotiWithJSonData("{\"id\":22,\"title\":\"T\",\"message\":\"M\",\"intervalSec\":60}", 4);
        // cancelled from a later process, where the FCM service has not run
        Field serviceContext = EpochCustomNotificationService.class.getDeclaredField("sContext");
        serviceContext.setAccessible(true);
        // sContext is cleared as a later process would have it, and an MPoker activity is created
        // before the cancel call.
        serviceContext.set(null, null);
        Robolectric.buildActivity(MPoker.class).setup();
        EpochCustomNotificationService.CancelScheduledPushByWorkId("22");
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("22").get().get(0).getState());

        // under a second is shown at once, with no callback
        EpochCustomNotificationService.BuildNotiWithJSonData("{\"id\":23,\"title\":\"T\",\"message\":\"Now\",\"intervalSec\":0.5}", 4);
        posted(23);
        // The last Unity message still names 22, so the immediate push sent no callback.
        assertTrue(MPokerTest.lastUnity().contains("\"22\""));
    }

    @Test
    public void fcmTokenIsOnePerInstall() throws Exception {
        String token = MPokerTest.await(EpochCustomNotificationService::GetFCMToken);
        // The token is OnSuccess followed by 32 hex characters.
        assertTrue(token, token.matches("OnSuccess [0-9a-f]{32}"));
        MPoker mpoker = Robolectric.buildActivity(MPoker.class).setup().get();
        mpoker.InitializeFirebaseInstanceIdEvent();
        // substring(10) drops the ten characters of OnSuccess and its space, so Unity gets the
        // same token.
        assertEquals("AndroidController.jcCallback_GetFirebaseInstanceId(" + token.substring(10) + ")", MPokerTest.lastUnity());

        // A refreshed token replaces the stored one.
        service.onNewToken("refreshed");
        assertEquals("OnSuccess refreshed", MPokerTest.await(EpochCustomNotificationService::GetFCMToken));
    }
}
