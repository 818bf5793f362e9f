/*
 * Decides whether to show the terms-of-service, location-agreement, COPPA age and
 * parental-consent, and purchase-limit screens, runs them as a singleton UI plug-in, and answers
 * deep links and execute() requests about the same data. Requests come in through show(location,
 * listener), onDeepLink or execute. Each path combines configuration values read from SessionImpl,
 * per-player state kept through TosDataManager and, where needed, a server call through
 * TosNetwork, then either opens a dialog or reports straight to the listener. Dialogs are built on
 * the main thread, through a main-looper Handler or runOnUiThread, and the tracked ones are held
 * in fields so the lifecycle callbacks can reach whichever are still open. setLocation must run
 * before show or onDeepLink so that the four location numbers match what callers pass in.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.tos.BuyLimitDialog;
import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionAge;
import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionEmail;
import com.zalvovan.uiview.tos.TermsOfServiceDialog;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.uiview.tos.TosDeepLinkManager;
import com.zalvovan.uiview.tos.TosLog;
import com.zalvovan.uiview.tos.TosNetwork;
import com.zalvovan.util.Utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 약관 지원 클래스.
 */

public class TermsOfService implements IUIView, IDeepLink {
    /**
     * Location numbers compared against the location argument of show and the deep-link location
     * parameter. Only setLocation assigns them, so they keep Java's default of 0 until it runs.
     */
    public static int TERMS_OF_SERVICE;
    public static int LOCATION_INFO;
    public static int COPPA;
    public static int BUY_LIMIT;

    /**
     * Logged when the instance is built, and compared by isNewVersion with the stored value to
     * decide whether the new-version event is sent at sign-in.
     */
    public static final String VERSION = "2.1.0.4200.1";

    private static final String TAG = TermsOfService.class.getName();
    public static String ERROR_TITLE = "Zalvovan";

    /**
     * Cleared by the first failed reflective call to the crash reporter. Every caller of
     * reportPlatformLogAtCrashReport tests it first, so later platform-log reports are skipped. It
     * is volatile so that a write on one thread is seen by code running on another.
     */
    private static volatile boolean containsCrashReportSDK = true;

    /**
     * Values stored per player and switched on by doCoppa. The server's state field is saved and
     * later switched on with no mapping, so it is read in this same numbering.
     */
    interface COPPA_STATUS {
        // 사용자가 약관 동의 전
        int NONE = 1;
        // 사용자가 약관에 동의한 상태
        int ADULT_AND_AGREED = 2;
        // 사용자가 coppa age 미만이고 부모의 동의가 필요한 상태
        int CHILD_AND_NOT_CONFIRM = 3;
        // 사용자가 coppa age 미만이고 부모의 동의를 완료한 상태
        int CHILD_AND_AGREED = 4;
        // 사용자가 coppa age 미만이고 부모의 동의가 취소된 상태
        int CHILD_AND_PARENT_CANCELED = 5;
        // COPPA 강제 로드 후, 상태를 가져오지 못한 상태
        int CHANNEL_LOAD_COMPLETED = 6;
    }

    /**
     * Levels passed to RequestBuyLimitLevelListener. SHOW_BUY_LIMIT is -1, the same value
     * requestBuyLimitLevelFromServer caches and returns on resultCode 1000 or an expired cache, so
     * those cases open the purchase-limit page in showBuyLimit.
     */
    interface BUY_LIMIT_STATUS {
        int TWENTY_YEARS_OLD_OR_OLDER = 0;
        int UNDER_SIXTEEN_YEARS = 1;
        int SIXTEEN_YEARS_TO_TWENTY_YEARS = 2;
        // 구매 한도 화면 노출 필요
        int SHOW_BUY_LIMIT = -1;
    }

    /**
     * Receives the answers to execute(). responseExecute posts onReceived to the main thread, and
     * executeInternal switches on these action constants.
     */
    public interface TermsOfServiceListener {
        int BUY_LIMIT_LEVEL = 1;
        int GET_COPPA_STATUS = 2;
        /**
         * 동작의 결과를 callback으로 반환해준다.
         *
         * @param action {@link Action }.
         * @param map    action별 데이터를 반환해준다.
         */
        void onReceived(int action, Map<String, Object> map);
    }

    /**
     * Same numbers as the TermsOfServiceListener constants, offered to callers of execute: 1 asks
     * for the purchase-limit level and 2 for the stored COPPA status.
     */
    public interface Action {
        int BUY_LIMIT_LEVEL = 1;
        int GET_COPPA_STATUS = 2;
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this nested class, and
     * JVM class initialization makes that creation happen once even across threads.
     */
    private static class TermsOfServiceHolder {
        static final TermsOfService instance = new TermsOfService();
    }

    public static TermsOfService getInstance() {
        return TermsOfService.TermsOfServiceHolder.instance;
    }

    /**
     * Dialog for both the terms and the location-agreement screens. The private show replaces it
     * each time it opens one, and close and onDestroy dismiss it.
     */
    private TermsOfServiceDialog termsOfServiceDialog = null;
    /**
     * The single receiver for execute results. It is set and cleared by the static register and
     * remove methods and read inside runnables posted to the main thread.
     */
    private TermsOfServiceListener termsOfServiceListener;
    /**
     * Bound to the main looper, so dialogs and execute work posted through it run on the UI thread
     * whichever thread called in.
     */
    private final Handler handler;

    /**
     * Each of these three fields is set when its dialog is created on the main thread and nulled
     * by that dialog's dismiss listener. A non-null value therefore means the dialog has not yet
     * been dismissed.
     */
    private BuyLimitDialog buyLimitDialog;
    private ChildrenPrivacyProtectionAge childrenPrivacyProtectionAge;
    private ChildrenPrivacyProtectionEmail childrenPrivacyProtectionEmail;

    /**
     * Each flag is true while a showCoppa or show request sits in the session queue waiting for
     * initialization. A new non-recursive call that finds it true fails at once. The flag is
     * cleared when the wait ends or the dialog is dismissed.
     */
    private boolean isAddedCOPPAView = false;
    private boolean isAddedTermsOfServiceView = false;

    private TermsOfService() {
        // Only reached through the holder, so the handler is bound to the main looper no matter
        // which thread first calls getInstance.
        this.handler = new Handler(Looper.getMainLooper());

        // Set TermsOfService Version Log cmd.
        Log.i(TAG, "[Plug-in Version] Terms of Service : " + VERSION);
    }

    /**
     * report Platform Log CrashReportSDK
     *
     * @param errorMessage
     * @param errorCode
     */
    private static void reportPlatformLogAtCrashReport(String errorMessage, int errorCode) {
        // Empty messages and a zero code are never forwarded.
        if (!TextUtils.isEmpty(errorMessage) && errorCode != 0) {
            try {
                // The crash reporter is looked up by name at run time, so this class keeps working
                // when that library is not packaged. The static method is invoked with a null
                // receiver.
                Class<?> confClass = Class.forName("net.zalvovan.crash.CrashReporter");

                Method reportPlatformLog = confClass.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
                reportPlatformLog.invoke(null, "show", "NETMARBLES_DOMAIN", errorCode, errorMessage);
            } catch (Exception e) {
                // Any failure, including ClassNotFoundException or NoSuchMethodException, turns
                // off later platform-log reports through the flag.
                containsCrashReportSDK = false;
            }
        }
    }

    /**
     * report Handled Exception at crash report SDK.
     *
     * @param exception
     */
    private static void reportHandledException(Exception exception) {
        // Same reflective lookup. Failures are swallowed and, unlike the platform-log path, never
        // touch containsCrashReportSDK, so the lookup is tried again on every call.
        try {
            Class<?> confClass = Class.forName("net.zalvovan.crash.CrashReporter");

            Method reportHandledException = confClass.getDeclaredMethod("logHandledException", Throwable.class);
            reportHandledException.invoke(null, exception);
        } catch (Exception e) {

        }
    }

    boolean coppaEnable() {
        boolean enable = false;
        // Only a case-insensitive "true" enables COPPA. A null, empty, "false" or any other value
        // leaves the result false.
        String useCoppaString = SessionImpl.getInstance().getUrl("useCoppa");
        com.zalvovan.Log.v(TAG, "useCoppa : " + useCoppaString);
        if (!TextUtils.isEmpty(useCoppaString)) {
            if (useCoppaString.equalsIgnoreCase("true")) {
                enable = true;
            } else if (useCoppaString.equalsIgnoreCase("false")) {
                enable = false;
            }
        }

        return enable;
    }

    private int getAgeFromCountry() {
        // Returns the age set for the session country in the coppaCountries JSON object, or 16.
        // With {"US":13} and country US the result is 13. With country FR, getInt throws, the
        // exception is reported and 16 is returned. An empty or missing setting returns 16 without
        // parsing.
        int defaultCoppaAge = 16;
        // 국가별 설정 정보
        String coppaCountries = SessionImpl.getInstance().getUrl("coppaCountries");
        if (TextUtils.isEmpty(coppaCountries)) {
        } else {
            try {
                JSONObject jsonObject = new JSONObject(coppaCountries);
                String countryCode = SessionImpl.getInstance().getCountryCode();
                int coppaCountryAge = jsonObject.getInt(countryCode);
                return coppaCountryAge;
            } catch (JSONException e) {
                e.printStackTrace();
                reportHandledException(e);
            }
        }
        return defaultCoppaAge;
    }

    boolean isCoppaTargetCountry() {
        // True only when coppaCountries parses as a JSON object that has the session country as a
        // key. The value under that key is not read here. A parse error is reported and returns
        // false.
        boolean isTarget = false;
        // 국가별 설정 정보
        String coppaCountries = SessionImpl.getInstance().getUrl("coppaCountries");
        com.zalvovan.Log.v(TAG, "coppaCountries : " + coppaCountries);
        if (TextUtils.isEmpty(coppaCountries)) {
        } else {
            // 국가 코드 정보
            try {
                JSONObject jsonObject = new JSONObject(coppaCountries);
                String countryCode = SessionImpl.getInstance().getCountryCode();
                isTarget = jsonObject.has(countryCode);
            } catch (JSONException e) {
                e.printStackTrace();
                reportHandledException(e);
            }
        }

        return isTarget;
    }

    private int getCoppaStatus() {
        // This helper and the three below read or write per-player COPPA values through
        // TosDataManager with the application context and the current player ID. They therefore
        // follow whichever player is signed in at call time.
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        return TosDataManager.getCoppaStatus(context, playerId);
    }

    private boolean saveCoppaStatus(int coppaStatus) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();

        return TosDataManager.setCoppaStatus(context, playerId, coppaStatus);
    }

    private int getCoppaAge() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        return TosDataManager.getCoppaAge(context, playerId);
    }

    private boolean saveCoppaAge(int coppaAge) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();

        return TosDataManager.setCoppaAge(context, playerId, coppaAge);
    }

    private void showCppAge(@Nullable final UIView.UIViewListener listener) {
        // Posts a dialog asking whether the user has reached the country's COPPA age. An adult
        // answer stores ADULT_AND_AGREED and closes. A child answer stores CHILD_AND_NOT_CONFIRM
        // and the age, then chains into the parental e-mail page, which takes over the listener's
        // remaining callbacks.
        final Activity activity = ActivityManager.getInstance().getActivity();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The age is read once inside the runnable and captured, so the dialog, the saved
                // age and the e-mail URL all use the same number.
                final int age = getAgeFromCountry();
                childrenPrivacyProtectionAge = new ChildrenPrivacyProtectionAge(activity, age,
                        new ChildrenPrivacyProtectionAge.Listener() {
                            @Override
                            public void onClosed(boolean isAdult) {
                                if (isAdult) {
                                    // Stored before the listener is told, so a repeated doCoppa
                                    // closes immediately through the ADULT_AND_AGREED case.
                                    saveCoppaStatus(COPPA_STATUS.ADULT_AND_AGREED);

                                    Map<String, Object> extData = new HashMap<>();
                                    extData.put("serviceGroupCode", "COPPA");
                                    extData.put("serviceCode", "TermsOfServiceKit");
                                    extData.put("eventType", "SELECT_ABOVE_AGE");
                                    TosLog.send(401, 1, extData);

                                    if (listener != null) {
                                        listener.onClosed();
                                    }
                                } else {
                                    // Status and age are saved before the e-mail page opens. If
                                    // the app stops here, the next doCoppa resumes at the e-mail
                                    // step through CHILD_AND_NOT_CONFIRM with this saved age.
                                    saveCoppaStatus(COPPA_STATUS.CHILD_AND_NOT_CONFIRM);
                                    saveCoppaAge(age);

                                    Map<String, Object> extData = new HashMap<>();
                                    extData.put("serviceGroupCode", "COPPA");
                                    extData.put("serviceCode", "TermsOfServiceKit");
                                    extData.put("eventType", "SELECT_BELOW_AGE");
                                    TosLog.send(401, 1, extData);

                                    // Passing true tells showCppEmail not to fire onOpened again,
                                    // because it was already fired once this age dialog was shown.
                                    showCppEmail(listener, age, true);
                                }
                            }
                        });
                // A cancel, such as the back key, reports failure. The dismiss listener below
                // still runs and clears the field whatever ended the dialog.
                childrenPrivacyProtectionAge.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }
                });
                childrenPrivacyProtectionAge.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        childrenPrivacyProtectionAge = null;
                    }
                });
                childrenPrivacyProtectionAge.show();

                // Impression event sent once the age dialog is visible. The two answer events
                // above use the same TosLog call and differ only in eventType.
                Map<String, Object> extData = new HashMap<>();
                extData.put("serviceGroupCode", "COPPA");
                extData.put("serviceCode", "TermsOfServiceKit");
                extData.put("eventType", "IMPRESS_AGE_CONFIRM_DIALOG");
                TosLog.send(401, 1, extData);

                if (listener != null) {
                    listener.onOpened();
                }
            }
        });
    }

    private void showCppEmail(@Nullable final UIView.UIViewListener listener, final int age, final boolean isShowCppEmail) {
        // Builds the parental-consent page URL and shows it on the main thread. Each value is
        // percent-encoded with Uri.encode, and Locale.US keeps the %d age in ASCII digits; a base
        // B and age 13 give B/coppa?gameCode=...&coppaAge=13. When the page closes the status
        // becomes CHILD_AND_AGREED, which doCoppa later checks against the server.
        String baseUrl = getCoppaUrl();
        String gameCode = Configuration.getGameCode();
        String playerId = SessionImpl.getInstance().getPlayerID();
        // Locale.toString gives forms such as en_US, which are sent as the language parameter.
        String lang = Locale.getDefault().toString();
        String countryCode = SessionImpl.getInstance().getCountryCode();

        final String url = String.format(Locale.US, "%s/coppa?gameCode=%s&playerId=%s&language=%s&countryCode=%s&coppaAge=%d",
                baseUrl, Uri.encode(gameCode), Uri.encode(playerId), Uri.encode(lang), Uri.encode(countryCode), age);
        com.zalvovan.Log.v(TAG, " url : " + url);

        final Activity activity = ActivityManager.getInstance().getActivity();
        handler.post(new Runnable() {
            @Override
            public void run() {
                childrenPrivacyProtectionEmail = new ChildrenPrivacyProtectionEmail(activity, url,
                        new ChildrenPrivacyProtectionEmail.Listener() {
                            @Override
                            public void onClosed() {
                                // Saved before the listener is told, so the next doCoppa takes the
                                // server re-check branch for CHILD_AND_AGREED.
                                saveCoppaStatus(COPPA_STATUS.CHILD_AND_AGREED);
                                if (listener != null) {
                                    listener.onClosed();
                                }
                            }

                            @Override
                            public void onRewarded() {
                                if (listener != null) {
                                    listener.onRewarded();
                                }
                            }

                            @Override
                            public void onReportPlatformLog(String errorMessage, int errorCode) {
                                // The flag check keeps a failed reflective lookup from being
                                // retried. Handled exceptions below are reported without that
                                // check.
                                if (containsCrashReportSDK)
                                    reportPlatformLogAtCrashReport(errorMessage, errorCode);
                            }

                            @Override
                            public void onReportHandledException(Exception exception) {
                                reportHandledException(exception);
                            }
                        });
                childrenPrivacyProtectionEmail.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }
                });
                childrenPrivacyProtectionEmail.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        childrenPrivacyProtectionEmail = null;
                    }
                });
                childrenPrivacyProtectionEmail.show();

                // Only the direct entry from doCoppa, where the flag is false, reports onOpened.
                // The chained entry from the age dialog has already reported it.
                if (!isShowCppEmail && listener != null) {
                    listener.onOpened();
                }
            }
        });
    }

    private void showCppParentCanceled(@Nullable final UIView.UIViewListener listener) {
        // Shows a plain alert that the parent declined, using string resources looked up by name.
        // The positive button closes the listener and then launches the parent-canceled deep link,
        // and a cancel reports failure. The alert is not kept in a field, so the lifecycle
        // callbacks never reach it.
        final Activity activity = ActivityManager.getInstance().getActivity();
        // runOnUiThread runs the body at once when already on the UI thread and posts it
        // otherwise, so this works from both doCoppa and a server callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                Context context = activity.getBaseContext();
                String title = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_6"));
                String message = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_7"));
                String button = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_8"));

                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClosed();
                        }

                        // 딥 링크 : parentCanceled callback
                        Uri uri = TosDeepLinkManager.getParentCanceledUri();
                        TosDeepLinkManager.startDeepLink(uri);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }
                });

                AlertDialog dialog = builder.create();
                // The positive button text keeps its resource casing instead of an all-caps style.
                // The button is fetched once the dialog is shown, with a null guard.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button positive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        if (positive != null) {
                            positive.setAllCaps(false);
                        }
                    }
                });
                dialog.show();

                if (listener != null) {
                    listener.onOpened();
                }
            }
        });
    }

    private String getCoppaUrl() {
        // Uses the coppaUrl configuration value when it is non-empty and the built-in base
        // otherwise. No trailing slash is added, and callers append paths such as /coppa.
        String baseUrl = "https://regulations.example";

        String url = SessionImpl.getInstance().getUrl("coppaUrl");
        if (!TextUtils.isEmpty(url))
            baseUrl = url;

        return baseUrl;
    }

    private void requestCoppaStatus(@NonNull final RequestStatusListener requestStatusListener) {
        // Asks the server for the player's COPPA state and answers requestStatusListener once on
        // each path. resultCode 200 passes resultData.state, and 1000 is mapped to
        // ADULT_AND_AGREED. Any other code, a JSON error or an HTTP failure delivers a non-success
        // Result with status -1.
        String baseUrl = getCoppaUrl();

        SessionImpl sessionImpl = SessionImpl.getInstance();
        String playerId = sessionImpl.getPlayerID();
        String gameCode = Configuration.getGameCode();

        TosNetwork.requestCoppaStatus(baseUrl, playerId, gameCode, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int resultCode = jsonObject.getInt("resultCode");
                        if (resultCode == 200) {
                            // A missing resultData object or state field throws JSONException and
                            // reaches the catch below, which reports JSON_ERROR.
                            int status = jsonObject.getJSONObject("resultData").getInt("state");
                            requestStatusListener.onReceived(result, status);
                        } else if (resultCode == 1000) {
                            requestStatusListener.onReceived(result, COPPA_STATUS.ADULT_AND_AGREED);
                        } else { // 실패한 경우
                            String errorMessage = "[COPPA] Request status fail : " + resultCode;
                            com.zalvovan.Log.w(TAG, errorMessage);
                            if (containsCrashReportSDK) {
                                reportPlatformLogAtCrashReport(errorMessage, -5103003);
                            }

                            // The server code is carried in the Result so the caller can see it.
                            // The -1 status is never stored, because every caller of this method
                            // saves only when result.isSuccess() is true.
                            Result errorResult = new Result(65538, resultCode, errorMessage);
                            requestStatusListener.onReceived(errorResult, -1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        reportHandledException(e);

                        Result errorResult = new Result(Result.JSON_ERROR, "");
                        requestStatusListener.onReceived(errorResult, -1);
                    }
                } else { // HTTP error가 발생한 경우
                    String errorMessage = "[COPPA] Request status fail : " + result;
                    com.zalvovan.Log.w(TAG, errorMessage);
                    if (containsCrashReportSDK) {
                        reportPlatformLogAtCrashReport(errorMessage, -5103003);
                    }
                    requestStatusListener.onReceived(result, -1);
                }
            }
        });
    }

    private void doCoppa(@Nullable final UIView.UIViewListener listener) {
        // Drives COPPA from the stored status. A first run decides by configuration and country,
        // and stored adults close at once. Unconfirmed children resume the e-mail page, confirmed
        // children and forced reloads ask the server again, and players whose parent canceled see
        // the cancel notice.
        final int status = getCoppaStatus();

        com.zalvovan.Log.v(TAG, "coppaStatus : " + status);
        switch (status) {
            case COPPA_STATUS.NONE: // 약관에 동의 하지 않은 경우.
                // A disabled COPPA setting and a non-target country are both stored as
                // ADULT_AND_AGREED. Later calls then close through that case without reading
                // configuration again, even if it changes.
                if (coppaEnable()) {
                    if (isCoppaTargetCountry()) {
                        showCppAge(listener);
                    } else {
                        saveCoppaStatus(COPPA_STATUS.ADULT_AND_AGREED);

                        if (containsCrashReportSDK) {
                            String countryCode = SessionImpl.getInstance().getCountryCode();
                            reportPlatformLogAtCrashReport("[COPPA] Not target country : " + countryCode, -5103002);
                        }

                        if (listener != null) {
                            listener.onClosed();
                        }
                    }
                } else {
                    saveCoppaStatus(COPPA_STATUS.ADULT_AND_AGREED);

                    if (containsCrashReportSDK) {
                        reportPlatformLogAtCrashReport("[COPPA] Disabled.", -5103001);
                    }

                    if (listener != null) {
                        listener.onClosed();
                    }
                }
                break;

            case COPPA_STATUS.ADULT_AND_AGREED: // coppa age 설정 이상
                if (listener != null) {
                    listener.onClosed();
                }
                break;

            case COPPA_STATUS.CHILD_AND_NOT_CONFIRM: { // coppa age 설정 미만 메일 인증 시작
                // Reuses the age saved when the child answer was chosen, so the e-mail URL keeps
                // the first prompt's age even if the country table changes later.
                int age = getCoppaAge();
                showCppEmail(listener, age, false);
            }
            break;

            case COPPA_STATUS.CHILD_AND_AGREED: // 메일 인증 하였으나, 아닐 수 도 있으니 서버 체크.
                // On a server failure the stored CHILD_AND_AGREED is kept and the flow closes, so
                // the check runs again on the next call.
                requestCoppaStatus(new RequestStatusListener() {
                    @Override
                    public void onReceived(Result result, int status) {
                        if (result.isSuccess()) { // Parent Canceled 인 경우 Dialog popup 노출
                            if (status == COPPA_STATUS.CHILD_AND_PARENT_CANCELED) {
                                saveCoppaStatus(COPPA_STATUS.CHILD_AND_PARENT_CANCELED);
                                showCppParentCanceled(listener);
                            } else {
                                // Any other server state, such as ADULT_AND_AGREED from resultCode
                                // 1000, replaces the stored one.
                                saveCoppaStatus(status);
                                if (listener != null) {
                                    listener.onClosed();
                                }
                            }
                        } else { // 실패의 경우 진행 하던 상태로 진행
                            if (listener != null) {
                                listener.onClosed();
                            }
                        }

                    }
                });
                break;

            case COPPA_STATUS.CHILD_AND_PARENT_CANCELED: // 부모가 가입 거절한 상태.
                showCppParentCanceled(listener);
                break;

            case COPPA_STATUS.CHANNEL_LOAD_COMPLETED: // coppa 강제 로드 후, 상태를 가져오지 못한 상태
                requestCoppaStatus(new RequestStatusListener() {
                    @Override
                    public void onReceived(Result result, int status) {
                        if (result.isSuccess()) {
                            // Saving before the recursive doCoppa makes it switch on the server's
                            // state. For example, a server state of 5 leads to the parent-canceled
                            // notice.
                            saveCoppaStatus(status);

                            // 이미 server pull 해서 체크 다시 돌림.
                            doCoppa(listener);
                        } else { // 서버 통신 error 의 경우 닫힘 처리
                            if (listener != null) {
                                listener.onClosed();
                            }
                        }
                    }
                });
                break;
            default: {
                // An unknown stored value is reset to NONE so the next call starts the flow over,
                // and this call fails.
                saveCoppaStatus(COPPA_STATUS.NONE);
                if (containsCrashReportSDK) {
                    reportPlatformLogAtCrashReport("[COPPA] Status is invalid : " + status, -5103004);
                }
                if (listener != null) {
                    listener.onFailed();
                }
            }
        }
    }

    // buy limit
    boolean buyLimitEnable() {
        // Same rule as coppaEnable, applied to useBuyLimit: only a case-insensitive "true" turns
        // the purchase limit on.
        boolean enable = false;
        String useBuyLimitString = SessionImpl.getInstance().getUrl("useBuyLimit");
        com.zalvovan.Log.d(TAG, "useBuyLimit : " + useBuyLimitString);
        if (!TextUtils.isEmpty(useBuyLimitString)) {
            if (useBuyLimitString.equalsIgnoreCase("true")) {
                enable = true;
            } else if (useBuyLimitString.equalsIgnoreCase("false")) {
                enable = false;
            }
        }
        return enable;
    }

    private String getBuyLimitUrl() {
        // Uses the buyLimitUrl configuration value when it is non-empty and the built-in base
        // otherwise. showBuyLimit appends /buylimit to it.
        String baseUrl = "https://regulations.example";
        String buyLimitUrl = SessionImpl.getInstance().getUrl("buyLimitUrl");
        if (!TextUtils.isEmpty(buyLimitUrl)) {
            baseUrl = buyLimitUrl;
        }
        return baseUrl;
    }

    boolean isBuyLimitTargetCountry() {
        // Compares the joined country code with a comma-separated list and does no trimming.
        // "KR,JP" matches JP, but "KR, JP" yields " JP", which does not. An empty or missing list
        // gives false.
        boolean isTarget = false;
        String buyLimitCountries = SessionImpl.getInstance().getUrl("buyLimitCountries");
        if (!TextUtils.isEmpty(buyLimitCountries)) {
            String country = SessionImpl.getInstance().getJoinedCountryCode();
            String[] buyLimits = buyLimitCountries.split(",");
            isTarget = Arrays.asList(buyLimits).contains(country);
        }
        return isTarget;
    }

    interface RequestBuyLimitLevelListener {
        /**
         * Receives a BUY_LIMIT_STATUS value, a level reported by the server, or a level read from
         * the per-player cache.
         */
        void onReceived(int buyLimitLevel);
    }

    private void requestBuyLimitLevelFromServer(@NonNull final RequestBuyLimitLevelListener listener) {
        // Fetches the player's purchase-limit level and expiry and caches both per player. A 200
        // reply caches userLevel and expiration, and 1000 caches -1 for both. Any other code, a
        // JSON error or an HTTP failure falls through to the cache check below the if/else.
        final Context context = ActivityManager.getInstance().getApplicationContext();
        final String playerId = SessionImpl.getInstance().getPlayerID();

        String baseUrl = getBuyLimitUrl();
        String gameCode = Configuration.getGameCode();

        TosNetwork.requestBuyLimitLevel(baseUrl, playerId, gameCode,
                new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String response) {
                        if (result.isSuccess()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int resultCode = jsonObject.getInt("resultCode");
                                if (resultCode == 200) {
                                    JSONObject resultData = jsonObject.getJSONObject("resultData");
                                    int buylimitLevel = resultData.getInt("userLevel");
                                    // expiration is compared directly with
                                    // Utils.getCurrentTimeMillis below, so it is read on that same
                                    // scale.
                                    long expiration = resultData.getLong("expiration");

                                    TosDataManager.setBuyLimitLevel(context, playerId, buylimitLevel);
                                    TosDataManager.setBuyLimitExpire(context, playerId, expiration);
                                    listener.onReceived(buylimitLevel);
                                    // The return skips the cache fallback at the end of the
                                    // callback.
                                    return;
                                } else if (resultCode == 1000) {
                                    // A -1 level later reads as SHOW_BUY_LIMIT, and a -1 expiry
                                    // counts as expired, so this player is sent to the
                                    // purchase-limit page.
                                    TosDataManager.setBuyLimitLevel(context, playerId, -1);
                                    TosDataManager.setBuyLimitExpire(context, playerId, -1);

                                    listener.onReceived(-1);
                                    return;
                                } else { // 실패한 경우
                                    String errorMessage = "[BUYLIMIT] Request level fail : " + resultCode;
                                    com.zalvovan.Log.w(TAG, errorMessage);
                                    if (containsCrashReportSDK) {
                                        reportPlatformLogAtCrashReport(errorMessage, -5104008);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                reportHandledException(e);
                            }
                        } else { // HTTP error가 발생한 경우
                            String errorMessage = "[BUYLIMIT] Request level fail : " + result;
                            com.zalvovan.Log.w(TAG, errorMessage);
                            if (containsCrashReportSDK) {
                                reportPlatformLogAtCrashReport(errorMessage, -5104008);
                            }
                        }

                        // With a cached expiry of 1000 and a current time of 2000 the cache is
                        // cleared and -1 returned. With an expiry of 5000 at time 2000 the cached
                        // level is returned. An expiry of -1, written after resultCode 1000 or by
                        // onUpdatedSession, always counts as expired.
                        long expire = TosDataManager.getBuyLimitExpire(context, playerId);
                        if (expire < 0 || expire < Utils.getCurrentTimeMillis()) {
                            com.zalvovan.Log.d(TAG, "Expired : " + expire);
                            TosDataManager.setBuyLimitLevel(context, playerId, -1);
                            TosDataManager.setBuyLimitExpire(context, playerId, -1);
                            listener.onReceived(-1);
                        } else {
                            int level = TosDataManager.getBuyLimitLevel(context, playerId);
                            com.zalvovan.Log.d(TAG, "Not Expired : " + level);
                            listener.onReceived(level);
                        }
                    }
                });
    }

    private void requestBuyLimitLevel(@NonNull final RequestBuyLimitLevelListener listener) {

        // Resolves the level to act on. It answers from configuration and the cache where it can
        // and asks the server otherwise. A player for whom the feature is disabled, or who is
        // outside the target countries, gets 0 (TWENTY_YEARS_OLD_OR_OLDER) with no network call.
        final Context context = ActivityManager.getInstance().getApplicationContext();
        final String playerId = SessionImpl.getInstance().getPlayerID();

        if (!buyLimitEnable()) {
            String errorMessage = "[BUYLIMIT] Disabled";
            com.zalvovan.Log.w(TAG, errorMessage);
            if (containsCrashReportSDK) {
                reportPlatformLogAtCrashReport(errorMessage, -5104002);
            }
            listener.onReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
            return;
        }

        if (!isBuyLimitTargetCountry()) {
            String errorMessage = "[BUYLIMIT] Not target country : " + SessionImpl.getInstance().getJoinedCountryCode();
            com.zalvovan.Log.w(TAG, errorMessage);
            if (containsCrashReportSDK) {
                reportPlatformLogAtCrashReport(errorMessage, -5104003);
            }
            listener.onReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
            return;
        }

        int level = TosDataManager.getBuyLimitLevel(context, playerId);
        com.zalvovan.Log.d(TAG, "saved BuyLimitLevel : " + level);

        // -10 is the value onUpdatedSession writes to force a fresh server lookup.
        if (level == -10) {
            requestBuyLimitLevelFromServer(listener);
        } else {

            // Any other negative cached level, such as -1, means the page must be shown, and 0 is
            // trusted without asking the server. A positive level such as 1 or 2 is checked with
            // the server again, which falls back to the cache if that call fails.
            if (level < 0) {
                listener.onReceived(BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
            } else if (level == BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER) {
                listener.onReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
            } else { // local 값이 있을 경우 서버안 ping 체크
                requestBuyLimitLevelFromServer(listener);
            }
        }
    }

    private void showBuyLimit(UIView.UIViewListener listener) {
        // Requires a game token, resolves the level, and opens the purchase-limit web page only
        // when the level is SHOW_BUY_LIMIT. Any other level closes the listener without UI. The
        // page reports a new level and expiry, and these are cached per player.
        final Activity activity = ActivityManager.getInstance().getActivity();

        final String accessToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(accessToken)) {
            String errorMessage = "[BUYLIMIT] Not be signIn";
            com.zalvovan.Log.w(TAG, errorMessage);
            if (containsCrashReportSDK) {
                reportPlatformLogAtCrashReport(errorMessage, -5104001);
            }

            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        requestBuyLimitLevel(new RequestBuyLimitLevelListener() {
            @Override
            public void onReceived(int level) {
                if (level == BUY_LIMIT_STATUS.SHOW_BUY_LIMIT) {

                    // The URL carries the game token, so it is built only on the SHOW_BUY_LIMIT
                    // branch, and only a masked copy is logged.
                    String baseUrl = getBuyLimitUrl();
                    String gameCode = Configuration.getGameCode();
                    String playerId = SessionImpl.getInstance().getPlayerID();
                    String lang = Locale.getDefault().toString();

                    final String url = String.format(Locale.US, "%s/buylimit?gameCode=%s&playerId=%s&language=%s&gameToken=%s",
                            baseUrl, Uri.encode(gameCode), Uri.encode(playerId), Uri.encode(lang), Uri.encode(accessToken));
                    // game token is masked in the log
                    com.zalvovan.Log.v(TAG, " url : " + url.replace(Uri.encode(accessToken), "****"));

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The level and expiry the page reports are stored at once, before the
                            // dialog closes, so a later requestBuyLimitLevel or deep-link callback
                            // sees them.
                            buyLimitDialog = new BuyLimitDialog(activity, url, new BuyLimitDialog.Listener() {
                                @Override
                                public void onReceived(int buylimitLevel, long expiration) {
                                    Context context = ActivityManager.getInstance().getApplicationContext();
                                    // The player ID is read at callback time rather than captured,
                                    // so it follows the session that is current then.
                                    String playerId = SessionImpl.getInstance().getPlayerID();

                                    TosDataManager.setBuyLimitLevel(context, playerId, buylimitLevel);
                                    TosDataManager.setBuyLimitExpire(context, playerId, expiration);
                                }

                                @Override
                                public void onClosed() {
                                    if (listener != null) {
                                        listener.onClosed();
                                    }
                                }

                                @Override
                                public void onRewarded() {
                                    if (listener != null) {
                                        listener.onRewarded();
                                    }
                                }

                                @Override
                                public void onReportPlatformLog(String errorMessage, int errorCode) {
                                    if (containsCrashReportSDK) {
                                        reportPlatformLogAtCrashReport(errorMessage, errorCode);
                                    }
                                }

                                @Override
                                public void onReportHandledException(Exception exception) {
                                    reportHandledException(exception);
                                }
                            });
                            // A cancel reports failure. The dismiss listener then clears the
                            // field, so onResume and onPause stop forwarding to it.
                            buyLimitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (listener != null) {
                                        listener.onFailed();
                                    }
                                }
                            });
                            buyLimitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    buyLimitDialog = null;
                                }
                            });
                            buyLimitDialog.show();

                            Map<String, Object> extData = new HashMap<>();
                            extData.put("serviceGroupCode", "BUYLIMIT");
                            extData.put("serviceCode", "TermsOfServiceKit");
                            extData.put("eventType", "IMPRESS_AGE_CONFIRM_DIALOG");
                            TosLog.send(401, 1, extData);

                            if (listener != null) {
                                listener.onOpened();
                            }
                        }
                    });
                } else {
                    com.zalvovan.Log.d(TAG, "Level exist : " + level);
                    if (listener != null) {
                        listener.onClosed();
                    }
                }
            }
        });
    }

    @Override
    public void setLocation(int start, int end) {
        // Assigns four consecutive numbers from start: with start 10, terms is 10, location info
        // 11, COPPA 12 and purchase limit 13.
        TermsOfService.TERMS_OF_SERVICE = start;
        TermsOfService.LOCATION_INFO = start + 1;
        TermsOfService.COPPA = start + 2;
        TermsOfService.BUY_LIMIT = start + 3;
    }

    /**
     * location에 해당하는 약관 관련 화면을 노출한다.
     *
     * @param location 약관 뷰 제어.
     * @param listener UIView Listener.
     */
    @Override
    public void show(final int location, final UIView.UIViewListener listener) {
        // Routes a location to its flow. A missing activity fails at once, before any
        // configuration or stored state is read.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            com.zalvovan.Log.e(TAG, "Activity is null");

            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        if (TermsOfService.TERMS_OF_SERVICE == location) {
            show(location, listener, false);
        } else if (TermsOfService.LOCATION_INFO == location) {
            // Location agreement applies only to country KR, and elsewhere the flow closes at
            // once. If the local flag is set it closes whatever the server flag says. A
            // server-only agreement is copied locally. With neither flag set the server is asked:
            // 0 records both flags, 30001 opens the agreement dialog, and anything else fails.
            if (SessionImpl.getInstance().getCountryCode().equals("KR")) {
                boolean isAgree = TosDataManager.getLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
                boolean isServerAgree = TosDataManager.getServerLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
                if (isAgree) {
                    com.zalvovan.Log.d(TAG, "local agree is true");
                    if (isServerAgree) {
                        com.zalvovan.Log.d(TAG, "server agree is true");
                        com.zalvovan.Log.d(TAG, "The user has already agreed");
                        if (listener != null) {
                            listener.onClosed();
                        }
                    } else {
                        //server and local agree not matched, but return closed
                        com.zalvovan.Log.d(TAG, "server agree is false");
                        if (listener != null) {
                            listener.onClosed();
                        }
                    }

                } else {
                    com.zalvovan.Log.d(TAG, "local agree is false");
                    if (isServerAgree) {
                        // Copying the server flag locally makes later calls take the local-agreed
                        // branch without a network call.
                        TosDataManager.setLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
                        if (listener != null) {
                            listener.onClosed();
                        }
                    } else {
                        String agreementUrl = SessionImpl.getInstance().getUrl("agreementUrl");
                        if (agreementUrl != null) {
                            String playerId = SessionImpl.getInstance().getPlayerID();
                            String gameCode = ConfigurationImpl.getInstance().getGameCode();
                            String gameToken = SessionImpl.getInstance().getGameToken();

                            // The server request needs the game token, so a signed-out player
                            // fails here before any network call.
                            if (TextUtils.isEmpty(gameToken)) {
                                com.zalvovan.Log.d(TAG, "gameToken is null or empty");
                                if (listener != null) {
                                    listener.onFailed();
                                }
                                return;
                            }
                            if ((playerId != null) && (gameCode != null)) {
                                TosNetwork.requestLBSAgreement(agreementUrl, playerId, gameCode, gameToken, new HttpAsyncTask.HttpAsyncTaskListener() {
                                    @Override
                                    public void onReceive(Result result, String response) {
                                        com.zalvovan.Log.v(TAG, "requestLBSAgreement response : " + response);
                                        if (result.isSuccess()) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                // optInt with a default of -1 sends a missing
                                                // errorCode to the error branch instead of throwing.
                                                int errorCode = jsonObject.optInt("errorCode", -1);

                                                // success
                                                if (errorCode == 0) {
                                                    com.zalvovan.Log.d(TAG, "The user has already agreed");
                                                    TosDataManager.setLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
                                                    TosDataManager.setServerLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
                                                    if (listener != null) {
                                                        listener.onClosed();
                                                    }

                                                } else if (30001 == errorCode) { // not found user
                                                    // The explicit outer instance is needed inside the
                                                    // anonymous listener. The private three-argument
                                                    // show checks the local flag and the session again
                                                    // before opening the dialog.
                                                    TermsOfService.this.show(location, listener, false);
                                                } else { // error case
                                                    String errorMessage = jsonObject.optString("errorMessage");
                                                    String message = "ZalvovanS.Tag Server error(" + errorCode + ") : " + errorMessage;
                                                    com.zalvovan.Log.w(TAG, message);

                                                    if (listener != null) {
                                                        listener.onFailed();
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                if (listener != null) {
                                                    listener.onFailed();
                                                }
                                            }
                                        } else {
                                            if (listener != null) {
                                                listener.onFailed();
                                            }
                                        }
                                    }
                                });
                            } else {
                                com.zalvovan.Log.d(TAG, "playerId or gameCode null");
                                if (listener != null) {
                                    listener.onFailed();
                                }
                            }
                        } else {
                            com.zalvovan.Log.d(TAG, "invalid parameter");
                            if (listener != null) {
                                listener.onFailed();
                            }
                        }

                    }

                }
            } else {
                if (listener != null) {
                    listener.onClosed();
                }
            }
        } else if (location == TermsOfService.COPPA) {
            showCoppa(listener, false);
        } else if (location == TermsOfService.BUY_LIMIT) {
            showBuyLimit(listener);
        } else {
            // Unknown locations close rather than fail, as the private show also does.
            com.zalvovan.Log.e(TAG, "Location is not defined.");

            if (listener != null) {
                listener.onClosed();
            }
        }
    }

    @Override
    public void close() {
        // Only the terms dialog is dismissed here. The COPPA and purchase-limit dialogs stay open
        // until their own buttons or onDestroy.
        if (termsOfServiceDialog != null)
            termsOfServiceDialog.dismiss();
    }

    @Override
    public void onResume() {
        // Forwarded only to dialogs that are still showing. The age dialog and the parent-canceled
        // alert get no resume or pause calls.
        if (termsOfServiceDialog != null && termsOfServiceDialog.isShowing())
            termsOfServiceDialog.onResume();

        if (buyLimitDialog != null && buyLimitDialog.isShowing())
            buyLimitDialog.onResume();

        if (childrenPrivacyProtectionEmail != null && childrenPrivacyProtectionEmail.isShowing())
            childrenPrivacyProtectionEmail.onResume();
    }

    @Override
    public void onPause() {
        if (termsOfServiceDialog != null && termsOfServiceDialog.isShowing())
            termsOfServiceDialog.onPause();

        if (buyLimitDialog != null && buyLimitDialog.isShowing())
            buyLimitDialog.onPause();

        if (childrenPrivacyProtectionEmail != null && childrenPrivacyProtectionEmail.isShowing())
            childrenPrivacyProtectionEmail.onPause();
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        // Dismissing the tracked dialogs runs their dismiss listeners. These null the fields, and
        // for the terms dialog they also report onClosed or onFailed to the caller's listener.
        if (termsOfServiceDialog != null)
            termsOfServiceDialog.dismiss();

        if (buyLimitDialog != null)
            buyLimitDialog.dismiss();

        if (childrenPrivacyProtectionAge != null)
            childrenPrivacyProtectionAge.dismiss();

        if (childrenPrivacyProtectionEmail != null)
            childrenPrivacyProtectionEmail.dismiss();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration configuration) {
        // Lets each showing dialog redo its layout. All four tracked dialog fields are covered
        // here.
        if (termsOfServiceDialog != null && termsOfServiceDialog.isShowing())
            termsOfServiceDialog.onConfigurationChanged();

        if (buyLimitDialog != null && buyLimitDialog.isShowing())
            buyLimitDialog.onConfigurationChanged();

        if (childrenPrivacyProtectionAge != null && childrenPrivacyProtectionAge.isShowing())
            childrenPrivacyProtectionAge.onConfigurationChanged();

        if (childrenPrivacyProtectionEmail != null && childrenPrivacyProtectionEmail.isShowing())
            childrenPrivacyProtectionEmail.onConfigurationChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * @see IUIView#onCreatedSession()
     */
    @Override
    public void onCreatedSession() {
    }

    /**
     * @see IUIView#onInitializedSession()
     */
    @Override
    public void onInitializedSession() {
    }

    /**
     * @see IUIView#onSignedSession()
     */
    @Override
    public void onSignedSession() {
        // After sign-in, sends the new-version event once per change of the stored version. It
        // then retries the server registration when the player agreed locally but the server has
        // no record. That registration is fired without waiting for a reply.
        com.zalvovan.Log.d(TAG, "TermsOfService onSignedSession");
        Context context = ActivityManager.getInstance().getApplicationContext();
        // isNewVersion also stores VERSION, so the event goes out only on the first sign-in after
        // the stored value differs.
        boolean newVersion = isNewVersion(context);

        if (newVersion) {
            String serviceName = "TermsOfService";
            String serviceVersion = VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();

            TosLog.sendNewVersion(serviceName, serviceVersion, gameCode);
        }

        Activity activity = ActivityManager.getInstance().getActivity();
        boolean isAgree = TosDataManager.getLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
        boolean isServerAgree = TosDataManager.getServerLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
        if (isAgree && !isServerAgree) {
            String agreementUrl = SessionImpl.getInstance().getUrl("agreementUrl");
            if (agreementUrl != null) {
                com.zalvovan.Log.i(TAG, "get agreement, Url : " + agreementUrl);
                String playerId = SessionImpl.getInstance().getPlayerID();
                String gameCode = ConfigurationImpl.getInstance().getGameCode();
                String gameToken = SessionImpl.getInstance().getGameToken();

                // All three values must be present, because the registration call needs the
                // player, the game and the token.
                if ((playerId != null) && (gameCode != null) && (gameToken != null)) {
                    TosNetwork.registerLBSAgreement(agreementUrl, playerId, gameCode, gameToken);
                }
            }
        }
    }

    @Override
    public void onUpdatedSession(int code) {
        // Code 4 forces both cached values to be fetched again. COPPA is marked
        // CHANNEL_LOAD_COMPLETED so that doCoppa asks the server again if the refresh below fails.
        // The purchase-limit level is set to -10 with expiry -1.
        if (code == 4) {
            // coppa
            saveCoppaStatus(COPPA_STATUS.CHANNEL_LOAD_COMPLETED);
            // A successful reply overwrites the marker. On failure the marker stays, so doCoppa
            // retries later.
            requestCoppaStatus(new RequestStatusListener() {
                @Override
                public void onReceived(Result result, int status) {
                    if (result.isSuccess()) {
                        saveCoppaStatus(status);
                    }
                }
            });

            //buylimit
            Context context = ActivityManager.getInstance().getApplicationContext();
            String playerId = SessionImpl.getInstance().getPlayerID();
            // -10 makes requestBuyLimitLevel go to the server on its next call rather than
            // trusting a cached level.
            TosDataManager.setBuyLimitLevel(context, playerId, -10);
            TosDataManager.setBuyLimitExpire(context, playerId, -1);

            // The result is discarded, because this call only refreshes the cache. If the call
            // fails, the -1 expiry written above makes the fallback store -1, so the next
            // showBuyLimit opens the page.
            requestBuyLimitLevelFromServer(new RequestBuyLimitLevelListener() {
                @Override
                public void onReceived(int buyLimitLevel) {

                }
            });
        }
    }

    interface RequestStatusListener {
        /**
         * status is a COPPA_STATUS value when the Result succeeds and -1 otherwise.
         */
        void onReceived(Result result, int status);
    }

    private void showCoppa(final UIView.UIViewListener listener, boolean isRecursive) {
        // Runs doCoppa once the session is initialized. With no session it queues a retry and
        // starts initialization, and while initializing it only queues. The retry returns with
        // isRecursive true and fails if the session is still below INITIALIZED, so each request
        // waits for at most one queue round.
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            com.zalvovan.Log.e(TAG, "Activity is null");

            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        SessionStatus status = sessionImpl.getStatus();

        // A negative compare result means the status orders before INITIALIZED.
        if (isRecursive && status.compare(SessionStatus.INITIALIZED) < 0) {
            com.zalvovan.Log.e(TAG, "Fail to get zalvovanS constants");

            // runOnUiThread keeps onFailed on the UI thread whichever thread runs the queued
            // retry.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            });

            // Clearing the flag lets a later showCoppa start a new wait.
            this.isAddedCOPPAView = false;
            return;
        }

        // A fresh request made while an earlier one is queued is refused and clears the flag. The
        // queued request still runs later from the session queue.
        if (!isRecursive && this.isAddedCOPPAView) {
            com.zalvovan.Log.e(TAG, "Terms of service is progress.");
            if (listener != null) {
                listener.onFailed();
            }

            this.isAddedCOPPAView = false;
            return;
        }

        if (status == SessionStatus.NONE) {
            com.zalvovan.Log.d(TAG, "session not initialized. waiting...");
            this.isAddedCOPPAView = true;

            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    TermsOfService.this.showCoppa(listener, true);
                }
            };

            // The callback is added before initialize() so it is already in place even if
            // initialization finishes within that call.
            sessionImpl.getQueue().add(callback);
            sessionImpl.initialize();
        } else if (status == SessionStatus.INITIALIZING) {
            com.zalvovan.Log.d(TAG, "session initialing.. waiting...");
            this.isAddedCOPPAView = true;

            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    TermsOfService.this.showCoppa(listener, true);
                }
            };

            sessionImpl.getQueue().add(callback);
        } else {
            // Cleared before doCoppa, which never reads or sets this flag itself.
            this.isAddedCOPPAView = false;
            doCoppa(listener);
        }
    }

    private void show(final int location, final UIView.UIViewListener listener, boolean isRecursive) {
        // Opens the terms or location-agreement dialog unless the player has already agreed,
        // waiting for session initialization as showCoppa does. The dialog is built on the main
        // thread from configuration URLs, and missing URLs close without UI. Its dismiss listener
        // turns the dialog's selection flags into onClosed or onFailed and ends the in-progress
        // state.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            com.zalvovan.Log.e(TAG, "Activity is null");

            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        boolean isAgree = false;

        if (TermsOfService.TERMS_OF_SERVICE == location) {
            // The terms flag comes from SessionDataManager, and the location-agreement flag comes
            // from TosDataManager's local value.
            isAgree = SessionDataManager.getAgreeTermsOfService(activity, SessionImpl.getInstance().getPlayerID());
        } else if (TermsOfService.LOCATION_INFO == location) {
            isAgree = TosDataManager.getLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
        } else {
            com.zalvovan.Log.e(TAG, "Location is not defined.");
            if (listener != null) {
                listener.onClosed();
            }
            return;
        }
        // An already-agreed player closes without UI, so the dialog appears only until the player
        // agrees.
        if (isAgree) {
            com.zalvovan.Log.e(TAG, "TermsOfService View is show only once.");
            if (listener != null) {
                listener.onClosed();
            }
            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        SessionStatus status = sessionImpl.getStatus();

        if (true == isRecursive && status.compare(SessionStatus.INITIALIZED) < 0) {
            com.zalvovan.Log.e(TAG, "Fail to get zalvovanS constants");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            });

            this.isAddedTermsOfServiceView = false;
            return;
        }

        if ((false == isRecursive) && (true == this.isAddedTermsOfServiceView)) {
            com.zalvovan.Log.e(TAG, "Terms of service is progress.");
            if (listener != null) {
                listener.onFailed();
            }

            this.isAddedTermsOfServiceView = false;
            return;
        }

        if (SessionStatus.NONE == status) {
            com.zalvovan.Log.d(TAG, "session not initialized. waiting...");
            this.isAddedTermsOfServiceView = true;

            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    TermsOfService.this.show(location, listener, true);
                }
            };

            sessionImpl.getQueue().add(callback);
            sessionImpl.initialize();
        } else if (SessionStatus.INITIALIZING == status) {
            com.zalvovan.Log.d(TAG, "session initialing.. waiting...");
            this.isAddedTermsOfServiceView = true;

            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    TermsOfService.this.show(location, listener, true);
                }
            };

            sessionImpl.getQueue().add(callback);
        } else {
            // Posted so the URLs are read and the dialog is built on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SessionImpl sessionImpl = SessionImpl.getInstance();

                    String termURL = sessionImpl.getUrl("termsOfServiceURL");
                    String personURL = sessionImpl.getUrl("privacyPolicyURL");
                    String termLbsURL = sessionImpl.getUrl("termsOfLBSURL");

                    // Terms closes without UI only when both the terms and privacy URLs are empty.
                    // One of them is enough to open the dialog.
                    if ((TermsOfService.TERMS_OF_SERVICE == location) && (TextUtils.isEmpty(termURL) && TextUtils.isEmpty(personURL))) {
                        com.zalvovan.Log.e(TAG, "termsOfServiceURL is null or privacyPolicyURL is null");
                        if (listener != null) {
                            listener.onClosed();
                        }

                        isAddedTermsOfServiceView = false;
                    } else if ((TermsOfService.LOCATION_INFO == location) && (TextUtils.isEmpty(termLbsURL))) {
                        com.zalvovan.Log.e(TAG, "termsOfServiceLBSURL is null");
                        if (listener != null) {
                            listener.onClosed();
                        }

                        isAddedTermsOfServiceView = false;
                    } else {
                        int theme = Configuration.UIVIEW_DEFAULT_THEME;
                        if (TermsOfService.TERMS_OF_SERVICE == location) {
                            termsOfServiceDialog = new TermsOfServiceDialog(activity, termURL, personURL, location, theme);
                        } else if (TermsOfService.LOCATION_INFO == location) {
                            // The location screen reuses the same dialog class with only the
                            // location-terms URL and no privacy URL.
                            termsOfServiceDialog = new TermsOfServiceDialog(activity, termLbsURL, null, location, theme);
                        }
                        termsOfServiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (listener != null) {
                                    // Only when both accept flags are set does the listener get
                                    // onClosed. Every other combination, including a plain
                                    // back-key dismissal, reports onFailed.
                                    if (true == termsOfServiceDialog.isSelectedTermsOfService && true == termsOfServiceDialog.isSelectedPersonal) {
                                        listener.onClosed();
                                    } else if (true == termsOfServiceDialog.isSelectedTermsOfServiceCancel && true == termsOfServiceDialog.isSelectedPersonalCancel &&
                                            TermsOfService.LOCATION_INFO == location) {
                                        listener.onFailed();
                                    } else {
                                        listener.onFailed();
                                    }
                                }
                                // Cleared on dismissal so that a later show is not refused as in
                                // progress.
                                isAddedTermsOfServiceView = false;
                            }
                        });
                        termsOfServiceDialog.show();
                        com.zalvovan.Log.e(TAG, "termsOfService location : " + location);

                        if (listener != null) {
                            listener.onOpened();
                        }
                    }
                }
            });
        }
    }

    boolean isNewVersion(Context context) {
        // Compares the stored version string with VERSION and stores VERSION when they differ, so
        // it returns true once per change and false afterwards.
        String curVersion = TosDataManager.getVersion(context);

        boolean isNewVersion = false;
        if (!curVersion.equals(VERSION)) {
            isNewVersion = true;
            TosDataManager.setVersion(context, VERSION);
        }

        return isNewVersion;
    }

    public String getCallback() {
        return null;
    }

    @Override
    public void onDeepLink(Uri deepLink) {
        com.zalvovan.Log.d(TAG, "onDeepLink: " + deepLink);
        Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            com.zalvovan.Log.w(TAG, "activity is null");
            return;
        }
        final Context context = activity.getApplicationContext();

        if (deepLink == null) {
            com.zalvovan.Log.w(TAG, "onDeepLink: uri is null");
            if (containsCrashReportSDK) {
                reportPlatformLogAtCrashReport("[DeepLink] DeepLink URL is null or empty", -5110100);
            }

            // Each deep-link error shows a generic message with its code appended in brackets,
            // such as "... [-5110100]", using string resources looked up by name. The alert has
            // only a dismiss button.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            String error = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
            String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
            alertDialog.setMessage(error + " [-5110100]");
            alertDialog.setNegativeButton(confirm, null);
            alertDialog.create().show();
            return;
        }

        // getPath keeps the leading slash, so the cases below compare against "/show" and the
        // other full paths.
        final String path = deepLink.getPath();
        if (TextUtils.isEmpty(path)) {
            com.zalvovan.Log.w(TAG, "path is null or empty.");
            if (containsCrashReportSDK) {
                reportPlatformLogAtCrashReport("[DeepLink] Path is null or empty", -5110101);
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            String error = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
            String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
            alertDialog.setMessage(error + " [-5110101]");
            alertDialog.setNegativeButton(confirm, null);
            alertDialog.create().show();
            return;
        }

        switch (path) {
            case "/show":
                // location: 노출하고자 하는 위치, showResult: show 결과를 deepLink로 받을 callback URL
                // 그 외 파라미터는 그대로 showResult callback에 전달된다.
                final Set<String> paramNames = deepLink.getQueryParameterNames();
                final String loc = deepLink.getQueryParameter("location");
                final String showResult = deepLink.getQueryParameter("showResult");
                // All query parameters, including location and showResult, are copied so they can
                // be echoed back in the result callback.
                Map<String, String> params = new HashMap<>();
                if (paramNames != null && paramNames.size() > 0) {
                    for (String paramName : paramNames) {
                        params.put(paramName, deepLink.getQueryParameter(paramName));
                    }
                }
                com.zalvovan.Log.d(TAG, "/show location: " + loc + ", showResult: " + showResult + ", params : " + params);
                try {
                    // A missing location gives null, which parseInt rejects with
                    // NumberFormatException just like non-digits, so both reach the catch below.
                    final int location = Integer.parseInt(loc);
                    // Only the purchase-limit location is supported from a deep link. The sign-in,
                    // enabled and country checks run up front so each failure gets its own code.
                    // Without them, a disabled or non-target player would reach showBuyLimit, get
                    // level 0 and be reported as closed with "1".
                    if (location == BUY_LIMIT) {
                        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                            String error = "[DeepLink] Not Authenticated";
                            com.zalvovan.Log.w(TAG, error);
                            int errorCode = -5111001;
                            if (containsCrashReportSDK) {
                                reportPlatformLogAtCrashReport(error, errorCode);
                            }

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            String errorMessage = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
                            String confirm = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
                            alertDialog.setMessage(errorMessage + " [" + errorCode + "]");
                            alertDialog.setNegativeButton(confirm, null);
                            alertDialog.create().show();

                            // The failure callback is sent only when the caller supplied a
                            // showResult target. The added errorCode travels with the echoed
                            // parameters, and "2" is passed with no level.
                            if (!TextUtils.isEmpty(showResult)) {
                                com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                                params.put("errorCode", String.valueOf(errorCode));
                                Uri showResultUri = TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params);
                                TosDeepLinkManager.startDeepLink(showResultUri);
                            }
                            return;
                        }

                        if (!buyLimitEnable()) {
                            String error = "[BUYLIMIT] Disabled";
                            com.zalvovan.Log.w(TAG, error);
                            int errorCode = -5104002;
                            if (containsCrashReportSDK) {
                                reportPlatformLogAtCrashReport(error, errorCode);
                            }

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            String errorMessage = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
                            String confirm = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
                            alertDialog.setMessage(errorMessage + " [" + errorCode + "]");
                            alertDialog.setNegativeButton(confirm, null);
                            alertDialog.create().show();

                            if (!TextUtils.isEmpty(showResult)) {
                                com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                                params.put("errorCode", String.valueOf(errorCode));
                                Uri showResultUri = TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params);
                                TosDeepLinkManager.startDeepLink(showResultUri);
                            }
                            return;
                        }

                        if (!isBuyLimitTargetCountry()) {
                            String error = "[BUYLIMIT] Not target country : " + SessionImpl.getInstance().getJoinedCountryCode();
                            com.zalvovan.Log.w(TAG, error);
                            int errorCode = -5104003;
                            if (containsCrashReportSDK) {
                                reportPlatformLogAtCrashReport(error, errorCode);
                            }

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            String errorMessage = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
                            String confirm = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
                            alertDialog.setMessage(errorMessage + " [" + errorCode + "]");
                            alertDialog.setNegativeButton(confirm, null);
                            alertDialog.create().show();

                            if (!TextUtils.isEmpty(showResult)) {
                                com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                                params.put("errorCode", String.valueOf(errorCode));
                                Uri showResultUri = TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params);
                                TosDeepLinkManager.startDeepLink(showResultUri);
                            }
                            return;
                        }

                        // Opening the page sends no deep link. Only onClosed or onFailed report
                        // back, through the showResult target when present.
                        showBuyLimit(new UIView.UIViewListener() {
                            @Override
                            public void onOpened() {
                                com.zalvovan.Log.d(TAG, "onDeepLink BuyLimit Opened");
                            }

                            @Override
                            public void onClosed() {
                                com.zalvovan.Log.d(TAG, "onDeepLink BuyLimit Closed");
                                if (!TextUtils.isEmpty(showResult)) {
                                    com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                                    Context context = ActivityManager.getInstance().getApplicationContext();
                                    String playerId = SessionImpl.getInstance().getPlayerID();
                                    // Reads the level just cached by the page or the lookup, so
                                    // the callback carries what the player ended with.
                                    int level = TosDataManager.getBuyLimitLevel(context, playerId);
                                    Uri showResultUri = TosDeepLinkManager.getShowResultCallbackUri(showResult, "1", String.valueOf(level), params);
                                    TosDeepLinkManager.startDeepLink(showResultUri);
                                }
                            }

                            @Override
                            public void onFailed() {
                                com.zalvovan.Log.d(TAG, "onDeepLink BuyLimit Failed");
                                if (!TextUtils.isEmpty(showResult)) {
                                    com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                                    Uri showResultUri = TosDeepLinkManager.getShowResultCallbackUri(showResult, "2", null, params);
                                    TosDeepLinkManager.startDeepLink(showResultUri);
                                }
                            }

                            @Override
                            public void onRewarded() {
                                com.zalvovan.Log.d(TAG, "onDeepLink BuyLimit Rewarded");
                            }
                        });
                    } else {
                        String errorMessage = "NotSupported location : " + location;
                        com.zalvovan.Log.w(TAG, errorMessage);
                        // A numeric location other than BUY_LIMIT shows an alert only. No
                        // showResult callback is sent on this path.
                        int errorCode = -5111102;
                        if (containsCrashReportSDK) {
                            reportPlatformLogAtCrashReport(errorMessage, errorCode);
                        }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        String error = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
                        String confirm = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
                        alertDialog.setMessage(error + " [" + errorCode + "]");
                        alertDialog.setNegativeButton(confirm, null);
                        alertDialog.create().show();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    String errorMessage = "Location is not number : " + loc;
                    com.zalvovan.Log.w(TAG, errorMessage);
                    int errorCode = -5111101;
                    if (containsCrashReportSDK) {
                        reportPlatformLogAtCrashReport(errorMessage, errorCode);
                    }

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    String error = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
                    String confirm = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
                    alertDialog.setMessage(error + " [" + errorCode + "]");
                    alertDialog.setNegativeButton(confirm, null);
                    alertDialog.create().show();
                }
                break;
            case "/buylimit/level":
                // host로 buy limit level을 callback 한다. 그 외 파라미터는 그대로 전달된다.
                final String host = deepLink.getQueryParameter("host");
                com.zalvovan.Log.d(TAG, "/buylimit/level host: " + host);
                // host is where the answer is delivered. Without it there is nowhere to reply, so
                // only the alert is shown.
                if (TextUtils.isEmpty(host)) {
                    com.zalvovan.Log.w(TAG, "host is null or empty.");
                    if (containsCrashReportSDK) {
                        reportPlatformLogAtCrashReport("[DeepLink] Not Found Host", -5112101);
                    }

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    String error = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
                    String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
                    alertDialog.setMessage(error + " [-5112101]");
                    alertDialog.setNegativeButton(confirm, null);
                    alertDialog.create().show();
                    return;
                }

                Set<String> paramNames_level = deepLink.getQueryParameterNames();
                final Map<String, String> params_level = new HashMap<>();
                if (paramNames_level != null && paramNames_level.size() > 0) {
                    for (String paramName : paramNames_level) {
                        params_level.put(paramName, deepLink.getQueryParameter(paramName));
                    }
                }

                // Sends whatever requestBuyLimitLevel resolves. A disabled or non-target player
                // gets 0, and a player with no usable cache may wait on the server.
                requestBuyLimitLevel(new RequestBuyLimitLevelListener() {
                    @Override
                    public void onReceived(int buyLimitLevel) {
                        Uri levelUri = TosDeepLinkManager.getLimitLevelUri(host, buyLimitLevel, params_level);
                        TosDeepLinkManager.startDeepLink(levelUri);
                    }
                });
                break;
            case "/buylimit/isshow":
                // host로 buy limit 노출 여부를 callback 한다. 그 외 파라미터는 그대로 전달된다.
                final String isShowHost = deepLink.getQueryParameter("host");
                com.zalvovan.Log.d(TAG, "/buylimit/isshow host: " + isShowHost);
                if (TextUtils.isEmpty(isShowHost)) {
                    com.zalvovan.Log.w(TAG, "host is null or empty.");
                    if (containsCrashReportSDK) {
                        reportPlatformLogAtCrashReport("[DeepLink] Not Found Host", -5113101);
                    }

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    String error = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
                    String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
                    alertDialog.setMessage(error + " [-5113101]");
                    alertDialog.setNegativeButton(confirm, null);
                    alertDialog.create().show();
                    return;
                }

                Set<String> paramNames_isshow = deepLink.getQueryParameterNames();
                final Map<String, String> params_isshow = new HashMap<>();
                if (paramNames_isshow != null && paramNames_isshow.size() > 0) {
                    for (String paramName : paramNames_isshow) {
                        params_isshow.put(paramName, deepLink.getQueryParameter(paramName));
                    }
                }

                // Worked out from configuration alone, with no cache or server lookup involved.
                Uri isShowUri = TosDeepLinkManager.getIsShowUri(isShowHost, (buyLimitEnable() && isBuyLimitTargetCountry()), params_isshow);
                TosDeepLinkManager.startDeepLink(isShowUri);
                break;
            default:
                // Unknown paths show the generic alert and send no callback deep link.
                com.zalvovan.Log.w(TAG, "undefined path.");
                if (containsCrashReportSDK) {
                    reportPlatformLogAtCrashReport("[DeepLink] Undefined path : " + path, -5110102);
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                String error = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
                String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
                alertDialog.setMessage(error + " [-5110102]");
                alertDialog.setNegativeButton(confirm, null);
                alertDialog.create().show();
                break;
        }
    }

    /**
     * {@link TermsOfServiceListener} 인터페이스 등록 메소드.
     * <p>
     * 이 메소드를 호출하여 {@link TermsOfServiceListener} 인터페이스를 구현한 클래스를 TermsOfService 클래스 콜백 리스너로 등록할 수 있다.<br>
     * {@link TermsOfServiceListener} 인터페이스를 구현한 클래스 객체의 onReceived() 함수는 비동기적으로 콜백 함수로 호출된다.
     * </p>
     *
     * @param listener {@link TermsOfServiceListener} 인터페이스 구현 객체
     * @return 등록 성공 여부
     */

    public static boolean setTermsOfServiceListener(TermsOfServiceListener listener) {
        final String logHeader = "boolean TermsOfService.setTermsOfServiceListener()";
        String internalLogMsg = "Parameters\nlistener : " + listener;
        com.zalvovan.Log.APICalled(logHeader, internalLogMsg);

        // Registers the single result receiver and replaces any earlier one. A null listener is
        // refused and returns false.
        boolean result = TermsOfService.getInstance().setTermsOfServiceListenerInternal(listener);

        internalLogMsg = "result : " + result;
        com.zalvovan.Log.d(TAG, internalLogMsg);
        com.zalvovan.Log.APIReturn(logHeader, internalLogMsg);

        return result;
    }

    /**
     * {@link TermsOfServiceListener} 인터페이스를 해제하는 메소드
     *
     * @return 해제 성공 여부
     */
    public static boolean removeTermsOfServiceListener() {
        String logHeader = "boolean TermsOfService.removeTermsOfServiceListener()";
        com.zalvovan.Log.APICalled(logHeader, null);

        // Returns false when no listener was registered, and true after clearing one.
        boolean result = TermsOfService.getInstance().removeTermsOfServiceListenerInternal();

        String internalLogMsg = "result : " + result;
        com.zalvovan.Log.d(TAG, internalLogMsg);
        com.zalvovan.Log.APIReturn(logHeader, internalLogMsg);

        return result;
    }


    /**
     * 실행.
     *
     * @param action {@link Action }.
     * @param map    action별 데이터를 입력.
     * @return 1: 요청 성공, -1: 로그인 필요, -999: 지원하지 않는 action
     */
    public static int execute(int action, Map<String, Object> map) {
        String logHeader = "int Profile.execute";
        String logMsg = "Parameters\naction : " + action + ", map : " + map;
        com.zalvovan.Log.APICalled(logHeader, logMsg);
        com.zalvovan.Log.d(TAG, logMsg);

        // The return value only says whether the request was accepted. With 1 the answer arrives
        // later through TermsOfServiceListener.onReceived. With -1 or -999 no callback follows.
        int result = TermsOfService.getInstance().executeInternal(action, map);

        logMsg = "result : " + result;
        com.zalvovan.Log.d(TAG, logMsg);
        com.zalvovan.Log.APIReturn(logHeader, logMsg);

        return result;
    }

    /* Private Interface */
    private boolean setTermsOfServiceListenerInternal(TermsOfServiceListener listener) {
        boolean result = false;

        if (listener == null) {
            result = false;
        } else {
            this.termsOfServiceListener = listener;
            String logMsg = "TermsOfServiceListener was set : " + this.termsOfServiceListener;
            com.zalvovan.Log.v(TAG, logMsg);

            result = true;
        }

        return result;
    }

    private boolean removeTermsOfServiceListenerInternal() {
        boolean result = false;

        if (this.termsOfServiceListener == null) {
            result = false;
        } else {
            this.termsOfServiceListener = null;
            com.zalvovan.Log.v(TAG, "TermsOfServiceListener removed");

            result = true;
        }

        return result;
    }

    private void responseExecute(final int action, final Map<String, Object> map) {
        // With no listener registered the result is dropped. The listener is read again inside the
        // posted runnable because removeTermsOfServiceListener may clear it before that runnable
        // runs.
        if (this.termsOfServiceListener == null) {
            com.zalvovan.Log.v(TAG, "'termsOfServiceListener' is null");
        } else {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String returnValue = "action : " + action + ", map " + String.valueOf(map);
                    com.zalvovan.Log.d(TAG, "onReceived_callback " + returnValue);
                    com.zalvovan.Log.APICallback("void TermsOfService.TermsOfServiceListener.onReceived()", returnValue);

                    if (TermsOfService.this.termsOfServiceListener != null)
                        TermsOfService.this.termsOfServiceListener.onReceived(action, map);
                }
            });
        }
    }

    private int executeInternal(int action, Map<String, Object> map) {
        int result = 1;

        switch (action) {
            case TermsOfServiceListener.BUY_LIMIT_LEVEL:
                // A signed-out player is rejected with -1 up front, and no callback follows.
                final String accessToken = SessionImpl.getInstance().getGameToken();
                if (TextUtils.isEmpty(accessToken)) {
                    String errorMessage = "[BUY_LIMIT_LEVEL] Not be signIn";
                    com.zalvovan.Log.w(TAG, errorMessage);
                    result = -1;
                    break;
                }

                // The lookup starts on the main thread, and responseExecute posts its answer there
                // again, so onReceived runs on the main thread.
                TermsOfService.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        requestBuyLimitLevel(new RequestBuyLimitLevelListener() {
                            @Override
                            public void onReceived(int buyLimitLevel) {

                                Map<String, Object> data = new HashMap<>();
                                // The level is boxed as an Integer. It is 0 for disabled or
                                // non-target players, -1 when the page must be shown, or a level
                                // from the server or the cache.
                                data.put("buyLimitLevel", buyLimitLevel);

                                TermsOfService.this.responseExecute(TermsOfServiceListener.BUY_LIMIT_LEVEL, data);
                            }
                        });
                    }
                });
                break;
            case TermsOfServiceListener.GET_COPPA_STATUS:
                TermsOfService.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reports the stored status without any server check, so a marker such as
                        // CHANNEL_LOAD_COMPLETED can be returned as it is.
                        int coppaStatus = getCoppaStatus();
                        Map<String, Object> data = new HashMap<>();
                        data.put("coppaStatus", coppaStatus);
                        TermsOfService.this.responseExecute(TermsOfServiceListener.GET_COPPA_STATUS, data);
                    }
                });
                break;
            default:
                // Unknown actions return -999 at once, and no callback follows.
                result = -999; //invalid
                break;
        }

        return result;
    }
}
