/*
 * Receives Firebase data messages and local requests that carry a JSON push description, and turns
 * each one into a notification that is posted at once or scheduled through WorkManager.
 * BuildNotiWithJSonData parses the JSON into a map. BuildNoti reads that map and builds the
 * intent, the builder and the channel. NotifyPush posts directly, or downloads the image on a
 * worker thread and passes the bitmap to LoadImageHandler, which posts from the main thread.
 * Static fields hold the last context, used to schedule and cancel work, and a cached FCM token.
 */
package com.platform.epoch;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EpochCustomNotificationService extends FirebaseMessagingService {

    /**
     * Keys of the JSON payload. BuildNotiWithJSonData copies their values under the same keys into
     * the map that BuildNoti reads and that scheduled work receives as input data.
     * PUSH_SCHEDULE_DELAY is a delay in seconds.
     */
    public static final String PUSH_ID = "pushId";
    public static final String PUSH_DEEP_LINK = "deepLink";
    public static final String PUSH_SCHEDULE_DELAY = "intervalSec";
    public static final String ID = "id";
    public static final String PUSH_TITLE = "title";
    public static final String PUSH_MESSAGE = "message";
    public static final String PUSH_IMAGE_URL = "imageUrl";
    public static final String PUSH_MODE = "mode";
    public static final String PUSH_TITLE_FONT_COLOR = "titlefontcolor";
    public static final String PUSH_MESSAGE_FONT_COLOR = "messagefontcolor";

    /**
     * Every notification is posted on this channel. onCreate deletes channels under two other ids,
     * and BuildNoti creates this one on Android O and later before each post.
     */
    private static final String ADMIN_CHANNEL_ID = "admin_channel_1.1.1";
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Mode values from the payload, compared ignoring case in BuildNoti and LoadImageHandler; a
     * missing or other mode gives a plain text notification.
     */
    public static final String PUSH_MODE_TEXT = "text";
    public static final String PUSH_MODE_BIG_IMAGE = "bigimage";
    public static final String PUSH_MODE_BACK_IMAGE = "backimage";

    /**
     * Set on every entry point (onCreate, onMessageReceived, onNewToken, BuildNoti). Scheduling
     * and cancelling rely on it; a cancel in a process where none of these has run yet takes it
     * from Unity's activity.
     */
    private static Context sContext;
    /**
     * Cached FCM token. It is null until onNewToken runs or GetFCMToken fetches one; after that
     * GetFCMToken answers from it without asking Firebase.
     */
    private static String FCMToken = null;

    /**
     * Instance manager looked up in onCreate; the static methods fetch their own from the context
     * they are given.
     */
    private NotificationManager notificationManager;


    public EpochCustomNotificationService() {


    }

    @Override
    public void onCreate() {
        sContext = getApplicationContext();
        // Initializes Firebase with the application context before this service's message and
        // token callbacks run.
        FirebaseApp.initializeApp(sContext);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Removes channels under two other ids so only ADMIN_CHANNEL_ID remains in the app's
        // notification settings; deleting an id that was never created has no effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.deleteNotificationChannel("admin_channel");
            notificationManager.deleteNotificationChannel("admin_channel_1.1.0");
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        sContext = getApplicationContext();

        // Messages with an empty data payload are only logged, so notification-only messages
        // produce nothing here.
        if (remoteMessage.getData().size() <= 0) {
            Log.d(TAG, "Log Received.. no data");
            return;
        }

        // The whole push description arrives as one JSON string under the "data" key. A missing
        // key gives null, which BuildNotiWithJSonData treats as empty and ignores.
        String payload = remoteMessage.getData().get("data");

        Log.d(TAG, "push Data :: " + payload);


        // A negative callback id means no registration message is sent back, even if the push is
        // scheduled.
        BuildNotiWithJSonData(payload, -100);
    }


    /**
     * Parses a JSON push description into a map, then schedules or posts it. Title and message are
     * required: if either is missing, getString throws JSONException, which is only logged, so
     * nothing is shown or scheduled. A callbackId below zero suppresses the scheduling callback.
     */
    public static void BuildNotiWithJSonData(String pushData,int callbackId)
    {

        if (TextUtils.isEmpty(pushData)) {
            Log.d(TAG, "Log Received Done :: Data is null");
            return;
        }

        Map<String, Object> pushDataMap = new HashMap<String, Object>();

        try {

            JSONObject json = new JSONObject(pushData);
            // Default id when the payload has none. All such pushes share one notification slot
            // and one work name, so a later one replaces the earlier.
            int id = 12121;
            if (json.has(ID)) {
                id = json.getInt(ID);
            }

            String title = json.getString(PUSH_TITLE);
            Log.d(TAG, "push data [title]:: " + title);
            String message = json.getString(PUSH_MESSAGE);
            Log.d(TAG, "push data [message]:: " + message);

            String mode = null;
            pushDataMap.put(ID, id);
            pushDataMap.put(PUSH_TITLE, title);
            pushDataMap.put(PUSH_MESSAGE, message);

            // Style colors are read only when a mode is present; without a mode the colors are
            // ignored and null is stored as the mode.
            if (json.has(PUSH_MODE)) {
                mode = json.getString(PUSH_MODE);

                if (json.has("style")) {

                    Log.d(TAG, "=== has style!");
                    Object style = json.get("style");
                    if (style != null) {
                        JSONObject styleSet = (JSONObject) style;

                        if (styleSet.has(PUSH_TITLE_FONT_COLOR)) {
                            pushDataMap.put(PUSH_TITLE_FONT_COLOR, styleSet.getString(PUSH_TITLE_FONT_COLOR));
                        }
                        if (styleSet.has(PUSH_MESSAGE_FONT_COLOR)) {
                            pushDataMap.put(PUSH_MESSAGE_FONT_COLOR, styleSet.getString(PUSH_MESSAGE_FONT_COLOR));
                        }
                    }
                }
            }
            pushDataMap.put(PUSH_MODE, mode);


            // pushId is appended as a query parameter. With pushId 42, a deep link with no "?"
            // ends in "?pushId=42", and one with a query ends in "&pushId=42". Without pushId the
            // link is kept as given.
            if (json.has(PUSH_DEEP_LINK)) {
                String deeplinkURL = json.getString(PUSH_DEEP_LINK);
                Log.d(TAG, "deepLink exist :: " + deeplinkURL);

                if (json.has(PUSH_ID)) {

                    Long pushId = json.getLong(PUSH_ID);

                    Log.d(TAG, "pushID exist :: " + pushId);

                    if (deeplinkURL.contains("?")) {
                        deeplinkURL += "&pushId=" + pushId;
                    } else {
                        deeplinkURL += "?pushId=" + pushId;
                    }
                }
                pushDataMap.put(PUSH_DEEP_LINK, deeplinkURL);
            }


            // The delay is read as a double and truncated toward zero: 2.9 schedules after 2
            // seconds, and 0.5 becomes 0, which posts at once.
            long interval = 0;
            if (json.has(PUSH_SCHEDULE_DELAY)) {
                interval = (long) json.getDouble(PUSH_SCHEDULE_DELAY);
            }


            if (json.has(PUSH_IMAGE_URL)) {
                String imageUrl = json.getString(PUSH_IMAGE_URL);
                pushDataMap.put(PUSH_IMAGE_URL,imageUrl);
            }


            // A scheduled push becomes one-time work carrying the map as input data. The work name
            // is the id as a string, and REPLACE drops any pending work of that name, so
            // scheduling id 7 twice keeps only the newer request.
            if (interval > 0) {

                Data taskData = new Data.Builder()
                        .putAll(pushDataMap)
                        .build();
                Log.d(TAG,
                        "==== will noti after sec  : " + interval);

                OneTimeWorkRequest pushWork = new OneTimeWorkRequest.Builder(ScheduleNotiWorker.class)
                        .setInitialDelay(interval, TimeUnit.SECONDS)
                        .setInputData(taskData)
                        .build();
                WorkManager workManager = WorkManager.getInstance(sContext);

                workManager.enqueueUniqueWork(Integer.toString(id), ExistingWorkPolicy.REPLACE, pushWork);

                // The id string sent back is the work name that CancelScheduledPushByWorkId takes
                // to cancel this push.
                if(callbackId >= 0) {
                    EpochCallBackMessage callBackMessage = new EpochCallBackMessage(callbackId);

                    callBackMessage.AddMessageData("OptString", Integer.toString(id));
                    EpochCorePlayer.sendMessage("OnRegisterLocalPush", callBackMessage.toString());
                }

            } else {
                // A zero or negative delay posts right away, using the static context last set by
                // an entry point.
                BuildNoti(sContext,pushDataMap);
            }


        } catch (JSONException e) {
            Log.d(TAG, "parsing Error  : " + e.getMessage());
        }
    }


    /**
     * Builds and posts a notification from a map filled by BuildNotiWithJSonData. Nothing is
     * posted when context is null or when isBackgroundRunning reports the app in the foreground.
     * Missing keys fall back to id 0, null texts and black colors.
     */
    public static void BuildNoti(Context context,Map<String, Object> dataMap) {

        if(context == null)
            return;

        sContext = context;

        if(isBackgroundRunning(context) ==false) {
            return;
        }

        String packageName = context.getPackageName();

        int id = 0;
        if (dataMap.containsKey(ID)) {
            id = (int) dataMap.get(ID);
        }
        String title = null;
        if (dataMap.containsKey(PUSH_TITLE)) {
            title = (String) dataMap.get(PUSH_TITLE);
        }
        String message = null;
        if (dataMap.containsKey(PUSH_MESSAGE)) {
            message = (String) dataMap.get(PUSH_MESSAGE);
        }

        String imageUrl = null;
        if (dataMap.containsKey(PUSH_IMAGE_URL)) {
            imageUrl = (String) dataMap.get(PUSH_IMAGE_URL);
        }

        String mode = null;
        if (dataMap.containsKey(PUSH_MODE)) {
            mode = (String) dataMap.get(PUSH_MODE);
        }

        // Colors are hex digits without "#", which is prepended before Color.parseColor; the
        // default gives "#000000", black.
        String messageColor = "000000";
        if (dataMap.containsKey(PUSH_MESSAGE_FONT_COLOR)) {
            messageColor = (String) dataMap.get(PUSH_MESSAGE_FONT_COLOR);
        }

        String titleColor = "000000";
        if (dataMap.containsKey(PUSH_TITLE_FONT_COLOR)) {
            titleColor = (String) dataMap.get(PUSH_TITLE_FONT_COLOR);
        }


        String deeplinkURL = null;
        if (dataMap.containsKey(PUSH_DEEP_LINK)) {
            deeplinkURL = (String) dataMap.get(PUSH_DEEP_LINK);
        }


        // Looks up a drawable named push_icon in the app package. getIdentifier returns 0 when
        // there is none, and the app's launcher icon is used instead.
        int iconId = context.getResources().getIdentifier(packageName + ":drawable/push_icon", null, null);
        if(iconId == 0) {
            Log.d(TAG, "=== push -- icon is 0");
            iconId = context.getApplicationContext().getApplicationInfo().icon;
            Log.d(TAG, "=== push -- getApplication icon -> " + iconId);
        }



        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent pushIntent = null;
        // A non-empty deep link opens as an ACTION_VIEW intent for that URI; otherwise a tap
        // starts the app's launch activity.
        if (!TextUtils.isEmpty(deeplinkURL)) {
            pushIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkURL));
        } else {
            pushIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }

        pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent intent = null;
        // Android 12 and later require an explicit mutability flag on a PendingIntent, so
        // FLAG_IMMUTABLE is added there. The notification id is the request code: different ids
        // keep separate intents, and the same id updates the existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent =
                    PendingIntent.getActivity(context.getApplicationContext(), id, pushIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent =
                    PendingIntent.getActivity(context.getApplicationContext(), id, pushIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, ADMIN_CHANNEL_ID)
                        .setSmallIcon(iconId)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setContentIntent(intent);




        // Title and text are set only when a title exists and the mode is not a back image;
        // otherwise the message is shown through BigTextStyle instead.
        Boolean applyTitleAndMessage = true;

        if(TextUtils.isEmpty(title) == true) {
            applyTitleAndMessage = false;
        }

        NotificationCompat.Style notificationStyle =null;

        Boolean hasUrl = (TextUtils.isEmpty(imageUrl) == false );
        RemoteViews smallContentView = null;


        // Back image mode needs both a URL and the mode. It builds a custom layout with the icon
        // and the colored title and message; LoadImageHandler fills in the background after the
        // download.
        if (hasUrl && TextUtils.isEmpty(mode) == false && mode.equalsIgnoreCase(PUSH_MODE_BACK_IMAGE)) {
            Log.d(TAG, "=== hasUrl 1 BackImage!");
            applyTitleAndMessage = false;
            Bitmap iconBitmap = null;
            iconBitmap = BitmapFactory.decodeResource(context.getResources(), iconId);
            smallContentView = new RemoteViews(packageName, R.layout.epochpushbackground);
            smallContentView.setImageViewBitmap(R.id.epochpush_smallicon,iconBitmap)  ;
            smallContentView.setTextViewText(R.id.epochpush_title,title);
            smallContentView.setTextColor(R.id.epochpush_title, Color.parseColor("#"+titleColor));
            smallContentView.setTextViewText(R.id.epochpush_body,message);
            smallContentView.setTextColor(R.id.epochpush_body, Color.parseColor("#"+messageColor));
            notificationBuilder.setCustomContentView(smallContentView);
        }


        if (applyTitleAndMessage) {
            Log.d(TAG, "=== title message apply ");
            notificationBuilder.setContentTitle(title).setContentText(message);
        }
        else {
            Log.d(TAG, "=== normal ");
            notificationStyle = new NotificationCompat.BigTextStyle().bigText(message);
        }

        if(notificationStyle != null) {
            Log.d(TAG, "=== style apply ");
            notificationBuilder.setStyle(notificationStyle);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists does not change its importance, lights or
        // vibration, so these take effect only when the channel is first created. The pattern
        // waits 0 ms, vibrates 250 ms, pauses 250 ms and vibrates 250 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Game Push Notification";
            String channelDescription = "Game Push Notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(ADMIN_CHANNEL_ID, channelName, importance);

            channel.setDescription(channelDescription);

            channel.enableLights(true);
            channel.setLightColor(Color.RED);

            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 250, 250, 250});

            // 채널을 NotificationManager 에 등록

            notificationManager.createNotificationChannel(channel);
        }

        // Posting goes through NotifyPush, which waits for the image when there is one.
        NotifyPush(context,id,mode,message,imageUrl,notificationManager,notificationBuilder,smallContentView);
    }


    /**
     * Main-thread handler that receives the downloaded bitmap and posts the notification. It posts
     * in every case: with no bitmap, or a mode that is neither image mode, the builder is posted
     * as BuildNoti left it.
     */
    static class LoadImageHandler extends Handler {
        Context context;
        int notificationId ;
        String mode;
        String message;
        NotificationManager manager;


        NotificationCompat.Builder builder;
        RemoteViews backImage;
        public LoadImageHandler(Context context,int notificationId,String mode,String message,NotificationManager manager,NotificationCompat.Builder builder,RemoteViews backImage){
            super(Looper.getMainLooper());
            this.context = context;
            this.notificationId = notificationId;
            this.mode = mode;
            this.message = message;
            this.manager = manager;
            this.builder = builder;
            this.backImage = backImage;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null && msg.obj instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) msg.obj;

                if (bitmap != null && TextUtils.isEmpty(mode) == false) {

                    // In big image mode the picture style replaces any BigTextStyle set earlier;
                    // the message becomes summary text only when it is non-empty.
                    if(mode.equalsIgnoreCase(PUSH_MODE_BIG_IMAGE)) {

                        if (TextUtils.isEmpty(message))
                        {
                            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                        }
                        else {
                            builder.setStyle(new NotificationCompat.BigPictureStyle().setSummaryText(message).bigPicture(bitmap));
                        }
                    }
                    else if(mode.equalsIgnoreCase(PUSH_MODE_BACK_IMAGE)) {

                        // In back image mode the bitmap fills the background of the small custom
                        // view and of a separate expanded layout, so both the collapsed and the
                        // expanded notification show it.
                        backImage.setImageViewBitmap(R.id.epochpush_background,bitmap);
                        builder.setCustomContentView(backImage);

                        RemoteViews bigContentView = new RemoteViews(context.getPackageName(), R.layout.epochpushbackgroundbig);

                        bigContentView.setImageViewBitmap(R.id.epochpush_backgroundbig,bitmap);
                        builder.setCustomBigContentView(bigContentView);
                    }
                }
            }

            // Runs after either branch, so a failed or skipped image still yields a notification.
            manager.notify(notificationId, builder.build());
        }
    }



    /**
     * Posts at once when there is no image URL. With a URL, a new single-thread executor downloads
     * and decodes the image, stores the bitmap in a message obtained from LoadImageHandler, and
     * sends it to the main thread, where the handler posts.
     */
    public static void NotifyPush(Context context,int id,String mode,String message,String imageUrl,NotificationManager notificationManager,NotificationCompat.Builder notificationBuilder,RemoteViews backImage) {


        if (TextUtils.isEmpty(imageUrl) == false) {

            ExecutorService executorService = Executors.newSingleThreadExecutor();
            LoadImageHandler handler = new LoadImageHandler(
                    context, id, mode, message, notificationManager, notificationBuilder,backImage);
            Message msg = handler.obtainMessage();
            executorService.execute(() -> {
                try {
                         URL url = new URL(imageUrl);
                         HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                         urlConnection.setDoInput(true);
                         urlConnection.connect();
                         // decodeStream returns null for data it cannot decode, and an exception
                         // leaves obj null; the message is sent either way, so the handler still
                         // posts.
                         msg.obj = BitmapFactory.decodeStream(urlConnection.getInputStream());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                handler.sendMessage(msg);
            });
            // shutdown lets the submitted download finish and then ends the executor's thread.
            executorService.shutdown();
        } else {
            notificationManager.notify(id, notificationBuilder.build());
        }
    }



    /**
     * Returns false when any process of foreground importance lists this package, and true
     * otherwise. BuildNoti posts only on true, so nothing is shown while the app is in the
     * foreground.
     */
    public static boolean isBackgroundRunning(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : process.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        //If your app is the process in foreground, then it's not in running in background
                        return false;
                    }
                }
            }
        }
        return true;
    }
    private void setupChannels() {
    }






    /**
     * Caches each refreshed token so GetFCMToken can return it without a Firebase call.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        sContext = getApplicationContext();
        Log.d(TAG, "Refreshed token: " + token);
        FCMToken = token;
    }


    /**
     * Delivers the token to the callback, either at once from the cache or, when the cache is
     * empty, after Firebase's token task completes, caching a successful result. A failed task
     * reports the exception text through OnError.
     */
    public static void GetFCMToken(EpochNativeCallBack callBack) {
        if (FCMToken == null) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        callBack.OnError(task.getException().toString());
                        return;
                    }
                    FCMToken = task.getResult().toString();
                    callBack.OnSuccess(FCMToken);
                }
            });
        }
        else {
            callBack.OnSuccess(FCMToken);
        }
    }


    /**
     * Cancels scheduled work whose unique name equals the given string, which is the id sent back
     * when the push was scheduled. With no stored context it falls back to the current activity's
     * application context; an empty name does nothing.
     */
    public static void CancelScheduledPushByWorkId(String OptString) {
        if (sContext == null) sContext = EpochCorePlayer.GetCurrentActivity().getApplicationContext();
        if(sContext != null) {
            if (TextUtils.isEmpty(OptString) == false) {
                WorkManager workManager = WorkManager.getInstance(sContext);
                workManager.cancelUniqueWork(OptString);
            }
        }
    }
}
