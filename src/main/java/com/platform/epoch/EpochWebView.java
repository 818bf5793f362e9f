/*
 * Shows a web page in a dialog over the current activity, unless the page was marked not to show
 * today. One lazily created instance keeps the current dialog. ShowWebView checks the date saved
 * for the URL in shared preferences and otherwise builds the dialog on the main thread. Close,
 * dismiss, activity results and lifecycle calls are forwarded to that dialog.
 */
package com.platform.epoch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EpochWebView
{
    private static final String TAG = "EpochWebView";
    /** WebView에 사용되는 UI의 기본 테마 */
    public static int UIVIEW_DEFAULT_THEME      = android.R.style.Theme_Translucent_NoTitleBar;
    /** 버전 정보 */
    private static final String Version        = "Version_1.0.0";


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * once and lazily under the class loader's locking.
     */
    private static class CommonWebViewHolder { static final EpochWebView instance = new EpochWebView(); }

    /**
     * Preferences store shared by saving and loading, opened on first use.
     */
    private static SharedPreferences savedData = null;
    private EpochWebViewDialog webViewDialog;

    public static void ShowWebView(String url,EpochWebViewSettings param,EpochWebViewListener listener) {
        ShowWebView(url,null,param,listener);
    }
    /**
     * Reports onFail for an empty URL or no current activity. If the URL was marked today, onClose
     * is called and no dialog is shown; otherwise the dialog opens later on the main thread.
     * htmlData may be null, as the three-argument overload passes.
     */
    public static void ShowWebView(String url,String htmlData,EpochWebViewSettings param,EpochWebViewListener listener) {

        Activity currentActivity = EpochCorePlayer.GetCurrentActivity();
        if (TextUtils.isEmpty(url) ||  currentActivity == null) {
            if(listener != null) {
                listener.onFail();
            }
            return;
        }

        if(IsShowNotToday(currentActivity.getApplicationContext(),url) == true) {
            if(listener != null) {
                listener.onClose();
            }
            // 오늘 하루 안 띄우기라서 이벤트 발행..
        }
        else{
            getInstance().showDialog(currentActivity,url,htmlData,param,listener);
        }
    }



    private void showDialog(Activity activity,String url,String htmlData, EpochWebViewSettings
            param,EpochWebViewListener listener)
    {
        // The dialog is built and shown on the main thread, so onOpen fires after ShowWebView has
        // returned. A dialog still showing is dismissed, and the field points to the newest one.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getInstance().isShowing()) getInstance().webViewDialog.dismiss();
            getInstance().webViewDialog = new EpochWebViewDialog(activity,UIVIEW_DEFAULT_THEME, url,htmlData,
                    param, listener);
            getInstance().webViewDialog.show();
            if(listener != null)
                listener.onOpen();
        });
    }


    /**
     * The saved value is an eight-digit year, month and day in the default time zone. It matches
     * only on the same calendar day, so the page shows again from the next day; with no saved
     * entry the result is false.
     */
    private static boolean IsShowNotToday(Context context,String key) {

        String savedDateString = LoadShowNotToday(context, key);

        if(savedDateString == null || savedDateString.isEmpty() == true) {
            return false;
        }

        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        String strCurrentDate = simpleDate.format(new Date());

        return savedDateString.equals(strCurrentDate);
    }

    /**
     * Stores today's date under the URL key; commit writes synchronously before returning. A null
     * context does nothing.
     */
    public static void SaveShowNotToday(Context context,String key) {
        if(context == null) {
            return;
        }

        if(savedData == null) {
            savedData = context.getSharedPreferences("EpochWebView_DateData", Context.MODE_PRIVATE);
        }
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        String strCurrentDate = simpleDate.format(new Date());


        SharedPreferences.Editor edit = savedData.edit();
        edit.putString(key, strCurrentDate);
        edit.commit();

    }


    private static String LoadShowNotToday(Context context,String key) {
        if(TextUtils.isEmpty(key)) {
            return null;
        }

        if(savedData == null) {
            savedData = context.getSharedPreferences("EpochWebView_DateData", Context.MODE_PRIVATE);
        }

        // Returns "" when nothing is saved for the key.
        return savedData.getString(key,"");
    }


    /**
     * Both close and dismiss reset the web mode to None before closing, and do nothing when no
     * dialog is showing.
     */
    public void close() {
        if (isShowing()) {
            EpochWebViewClient.SetWebMode(EpochWebViewUnity.WebViewMode.None);
            webViewDialog.close();
        }
    }

    public void dismiss() {
        if (isShowing()) {
            EpochWebViewClient.SetWebMode(EpochWebViewUnity.WebViewMode.None);
            webViewDialog.dismiss();
        }
    }

    public static EpochWebView getInstance() {
        return CommonWebViewHolder.instance;
    }

    public boolean isShowing() {
        return (webViewDialog != null && webViewDialog.isShowing());
    }

    /** WebView에서 사용할 초기화된 언어코드를 설정한다. */
    private static String isoLocale;
    public static void SetLanguage(String currentLangCode) {
        isoLocale = currentLangCode;
    }

    public static String GetLanguage() {
        return isoLocale;
    }


    /**
     * Only file chooser results are forwarded, and only while a dialog is showing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isShowing()) {
            return;
        }

        switch (requestCode) {
            case EpochCorePlayer.REQUEST_CODE_FILE_CHOOSER :
                this.webViewDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Forwarded whenever a dialog exists, even if it is no longer showing.
     */
    public void onResume() {
        if (this.webViewDialog != null) {
            this.webViewDialog.onResume();
        }
    }

    public void onPause() {
        if (this.webViewDialog != null) {
            this.webViewDialog.onPause();
        }
    }
}
