/*
 * Binds an already inflated dialog layout to a supplied WebView. Each view is found by resource-id
 * name through the dialog, shown or hidden according to the settings object, and given click
 * handlers. The constructor runs the whole setup through Init only when a dialog is given, because
 * every lookup goes through that dialog. Views that are not found are logged and skipped, so
 * callers of the getters must allow for null. The WebView and the full-screen frame are detached
 * from any earlier parent and re-attached inside this layout.
 */
package com.platform.epoch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EpochWebViewLayout
{
    private static final String TAG = "EpochWebViewLayout";

    private EpochWebViewDialog dialog;
    private Activity activity;
    /**
     * Used only to read the localized "not show today" label; when null, the label keeps the text
     * from the layout XML.
     */
    private Context resourceContext;
    private EpochWebViewSettings configuration;
    private WebView webView;

    /**
     * Frame supplied by the caller that Init_WebView moves into the epoch_webview root view;
     * GetFullScreen returns it as given, even when Init did not run.
     */
    private FrameLayout fullScreenView;

    private RelativeLayout notShowToday;
    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;

    private Button closeButton;

    private LinearLayout titlebarLayout;
    private TextView titleTextView;

    private Button floatingBackButton;

    private LinearLayout controllerLayout;
    private ImageButton backPressedButton;  //이전페이지
    private ImageButton forwardButton;      //다음페이지
    private ImageButton refreshButton;      //새로고침
    private ImageButton stopButton;         //중단
    private ImageButton browserButton;   //기본 브라우저 열기
    private ImageButton shareButton;       //공유하기

    private ProgressBar progressBar;

    /**
     * Container that receives the WebView; it stays null until Init_WebView finds
     * epoch_webview_body.
     */
    private FrameLayout webViewBody;

    public EpochWebViewLayout( Activity activity,
                               Context resourceContext,
                               EpochWebViewDialog dialog,
                               WebView webView,
                               FrameLayout fullScreenView,
                               EpochWebViewSettings config
    )
    {
        this.activity = activity;
        this.resourceContext = resourceContext;
        this.dialog = dialog;
        this.webView = webView;
        this.configuration = config;

        this.fullScreenView = fullScreenView;

        // Every lookup calls dialog.findViewById, so with no dialog the layout is not built and
        // every view field stays null.
        if(null != dialog)
            Init();
    }

    /**
     * Each getter returns the view found during Init, or null if Init did not run or the id was
     * not found in the dialog.
     */
    public FrameLayout GetWebFrame() { return webViewBody; }
    public ProgressBar GetProgressBar() { return progressBar; }
    public LinearLayout GetControlLayOut() { return controllerLayout; }
    public ImageButton GetControlBackButton() { return backPressedButton; }
    public ImageButton GetControlForwardButton() { return forwardButton; }
    public ImageButton GetControlRefreshButton() { return refreshButton; }
    public ImageButton GetControlStopButton() { return stopButton; }
    public Button GetFloatBackButton() { return  floatingBackButton; }

    public FrameLayout GetFullScreen() { return fullScreenView; }

    /**
     * Order matters where a step reads fields set earlier: Init_ControlBar_Layout sets visibility
     * on the buttons that Init_ControlBar looked up, so it must come after it. Calling Init again
     * repeats every lookup, replaces the click listeners and moves the WebView again.
     */
    public void Init()
    {
        Init_ScreenLayout();

        Init_CloseButton();

        Init_TitleBar();

        Init_FloatBackButton();

        Init_NotShowToday();

        Init_ControlBar();

        Init_ControlBar_Layout();

        Init_ProgressBar();

        Init_WebView();
    }

    /**
     * Resizes the outer box to a fixed pixel size and colors its border only when dimming is on
     * and both configured sizes are nonzero; otherwise the layout keeps its XML size.
     */
    private void Init_ScreenLayout()
    {
        RelativeLayout layout = GetView("layout_webView");
        if(null == layout)
        {
            Log.e(TAG, "EpochWebViewLayout" + "layout_webView not found");
            return;
        }

        // A null configuration, or dimming turned off, leaves the layout exactly as inflated.
        if(null == configuration || !configuration.GetShowDim())
            return;

        // Width and height are assigned in raw pixels straight from the settings, so 600 and 800
        // give a 600x800 px box; a zero in either value keeps both XML sizes.
        if(configuration.GetSmallScreenWidth() != 0 && configuration.GetSmallScreenHeight() != 0)
        {
            Log.d(TAG, "ScreenSize: " + configuration.GetSmallScreenWidth() + ", " + configuration.GetSmallScreenHeight());
            layout.getLayoutParams().width = configuration.GetSmallScreenWidth();
            layout.getLayoutParams().height = configuration.GetSmallScreenHeight();
            layout.requestLayout();

            GradientDrawable background = (GradientDrawable)GetView("epoch_webview_round_rect").getBackground();
            // The stroke is 6 dp converted to pixels. The configured color is hex digits without a
            // leading '#', which is added here, so FF0000 becomes #FF0000; a malformed value makes
            // Color.parseColor throw IllegalArgumentException.
            background.setStroke(ConvertDPtoPX(activity.getApplicationContext(), 6), Color.parseColor("#" + configuration.GetBorderStrokeColor()));

            // The title strip is painted in the same color as the border.
            GetView("epoch_webview_title_view").setBackgroundColor(Color.parseColor("#" + configuration.GetBorderStrokeColor()));
        }
    }

    private void Init_CloseButton()
    {
        closeButton = GetView("epoch_webview_close");
        if(null == closeButton)
        {
            Log.e(TAG, "EpochWebViewLayout" + "webView_CloseButton not found");
        }
        else
        {
            if(null != configuration && configuration.GetShowClose())
            {
                closeButton.setVisibility(View.VISIBLE);
                // A click closes the owning dialog. When the setting is off or the configuration
                // is null, the button is GONE and takes no space.
                closeButton.setOnClickListener(v -> dialog.close());
            }
            else
            {
                closeButton.setVisibility(View.GONE);
            }
        }
    }

    private void Init_TitleBar()
    {
        titlebarLayout = GetView("epoch_webview_title");
        if(null == titlebarLayout)
        {
            Log.e(TAG, "EpochWebViewLayout" + "webView_TitleBar not found");
        }
        else
        {
            titleTextView = GetView("epoch_webview_title_text");
            if(null == titleTextView)
            {
                Log.e(TAG, "EpochWebViewLayout" + "webView_TitleBar Text not found");
            }
            else
            {
                // The title text is set only when the bar is shown; with the bar GONE, the text
                // view keeps its XML text.
                if(null != configuration && configuration.GetShowTitle())
                {
                    titlebarLayout.setVisibility(View.VISIBLE);
                    titleTextView.setText(configuration.GetTitle());
                }
                else
                {
                    titlebarLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private void Init_FloatBackButton()
    {
        floatingBackButton = GetView("epoch_webview_btn_back");
        if(null == floatingBackButton)
        {
            Log.e(TAG, "EpochWebViewLayout" + "webView_Floting Back Button not found");
        }
        else
        {
            // The handler checks canGoBack again at click time, so a tap with an empty history
            // does nothing.
            floatingBackButton.setOnClickListener(v -> {
                if(null != webView)
                {
                    if(webView.canGoBack())
                        webView.goBack();
                }
            });
        }

        // Visibility is decided once, at setup, from the WebView's history at that moment. With no
        // back history the button starts GONE even when floating back is enabled, and this class
        // does not update it afterwards.
        if(null != configuration && null != floatingBackButton)
            floatingBackButton.setVisibility(configuration.GetUseFloatingBack() && (null != webView && webView.canGoBack()) ? View.VISIBLE : View.GONE);
    }

    private void Init_NotShowToday()
    {
        notShowToday = GetView("epoch_webview_notshowtoday");

        Log.d(TAG, "EpochWebViewLayout" + " Init_NotShowToday :: " + (null != notShowToday) + ", configuration :: " + (null != configuration) + ", GetNotShowToday :: " + (null != configuration && configuration.GetNotShowToday()));

        if(null == notShowToday)
        {
            Log.e(TAG, "EpochWebViewLayout" + "webView_NotShowToday not found");
        }
        else
        {
            // The row shows only when the configuration asks for it; a null configuration hides
            // it.
            notShowToday.setVisibility(null == configuration || !configuration.GetNotShowToday() ? View.GONE : View.VISIBLE);
        }

        this.notShowTodayCheckBox = GetView("epoch_webview_checkBox");
        if(null == notShowTodayCheckBox)
        {
            Log.e(TAG, "EpochWebViewLayout" + "webView_NotShowToday CheckBox not found");
        }
        else
        {
            // Any click, checked or unchecked, saves the dialog's URL through
            // EpochWebView.SaveShowNotToday and closes the dialog at once. With an empty URL
            // nothing is saved and the dialog stays open.
            notShowTodayCheckBox.setOnClickListener(v -> {
                if(!TextUtils.isEmpty(dialog.GetURL()))
                {
                    Log.i(TAG, "EpochWebViewLayout" + "NotShowToday Clicked");
                    EpochWebView.SaveShowNotToday(activity.getApplicationContext(), dialog.GetURL());

                    dialog.close();
                }
                else
                {
                    Log.e(TAG, "EpochWebViewLayout" + "Cant Get URL");
                }
            });
        }

        this.notShowTodayTextView = GetView("epoch_webview_notshow_text");
        if(null == notShowTodayTextView)
        {
            Log.e(TAG, "EpochWebViewLayout" + "webView_NotShowToday TextView not found");
        }
        else
        {
            if(null != resourceContext)
            {
                try
                {
                    // The label is looked up by resource name. A missing string raises
                    // NotFoundException, which is caught here, and an empty string leaves the XML
                    // text in place.
                    String text = resourceContext.getString(EpochCorePlayer.getResourceId(resourceContext, "string", "epoch_webview_not_show_today"));
                    if(!TextUtils.isEmpty(text))
                    {
                        notShowTodayTextView.setText(text);
                    }
                }
                catch(Resources.NotFoundException e)
                {
                    e.printStackTrace();
                }
            }

            // Tapping the label does the same save-and-close as the checkbox, so either one works.
            notShowTodayTextView.setOnClickListener(v -> {
                if(!TextUtils.isEmpty(dialog.GetURL()))
                {
                    Log.i(TAG, "EpochWebViewLayout" + "NotShowToday Clicked");

                    EpochWebView.SaveShowNotToday(activity.getApplicationContext(), dialog.GetURL());

                    dialog.close();
                }
                else
                {
                    Log.e(TAG, "EpochWebViewLayout" + "Cant Get URL");
                }
            });
        }
    }

    /**
     * Looks up each control button inside the controller bar and gives it a handler. The buttons
     * are searched only when the bar itself exists, so a missing bar leaves all six button fields
     * null.
     */
    private void Init_ControlBar()
    {
        controllerLayout = GetView("epoch_webview_controller");
        if(null == controllerLayout)
        {
            Log.e(TAG, "EpochWebViewLayout" + "webView_controllerLayout not found");
        }
        else
        {
            backPressedButton = GetView("epoch_webview_backbuttons");
            if(null == backPressedButton)
            {
                Log.e(TAG, "EpochWebViewLayout" + "webView_controllerLayout backPressedButton not found");
            }
            else
            {
                backPressedButton.setOnClickListener(v -> {
                    if(null != webView)
                    {
                        if(webView.canGoBack())
                            webView.goBack();
                    }
                });
            }

            forwardButton = GetView("epoch_webview_forwardbuttons");
            if(null == forwardButton)
            {
                Log.e(TAG, "EpochWebViewLayout" + "webView_controllerLayout forwardButton not found");
            }
            else
            {
                forwardButton.setOnClickListener(v -> {
                    if(null != webView)
                    {
                        if(webView.canGoForward())
                            webView.goForward();
                    }
                });
            }

            refreshButton = GetView("epoch_webview_refresh");
            if(null == refreshButton)
            {
                Log.e(TAG, "EpochWebViewLayout" + "webView_controllerLayout refreshButton not found");
            }
            else
            {
                // Reload swaps refresh for stop so only one of the pair is visible, and the stop
                // handler swaps them back. Both lambdas read the fields at click time, so
                // stopButton, assigned further down, is already set when a click arrives.
                refreshButton.setOnClickListener(v -> {
                    if(null != webView)
                    {
                        webView.reload();

                        if(null != refreshButton)
                            refreshButton.setVisibility(View.INVISIBLE);

                        if(null != stopButton)
                            stopButton.setVisibility(View.VISIBLE);
                    }
                });
            }

            stopButton = GetView("epoch_webview_stopbuttons");
            if(null == stopButton)
            {
                Log.e(TAG, "EpochWebViewLayout" + "webView_controllerLayout stopButton not found");
            }
            else
            {
                stopButton.setOnClickListener(v -> {
                    if(null != webView)
                    {
                        webView.stopLoading();

                        if(null != stopButton)
                            stopButton.setVisibility(View.INVISIBLE);

                        if(null != refreshButton)
                            refreshButton.setVisibility(View.VISIBLE);
                    }
                });
            }

            browserButton = GetView("epoch_webview_browserbuttons");
            if(null == browserButton)
            {
                Log.e(TAG, "EpochWebViewLayout" + "webView_controllerLayout browserButton not found");
            }
            else
            {
                // Opens the page currently loaded, not the dialog's starting URL, in whatever app
                // handles ACTION_VIEW. With no handler, the ActivityNotFoundException is caught
                // and only printed.
                browserButton.setOnClickListener(v -> {
                    if(null != webView)
                    {
                        String currentUrl = webView.getUrl();

                        if(!TextUtils.isEmpty(currentUrl))
                        {
                            try
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                                activity.startActivity(intent);
                                Log.i(TAG, "EpochWebViewLayout" + " Browse Start Activity");
                            }
                            catch(ActivityNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            shareButton = GetView("epoch_webview_sharebuttons");
            if(null == shareButton)
            {
                Log.e(TAG, "EpochWebViewLayout" + "webView_controllerLayout shareButton not found");
            }
            else
            {
                // Shares the current URL as plain text through ACTION_SEND; when getUrl returns
                // null or an empty string, no intent is started.
                shareButton.setOnClickListener(v -> {
                    if(null != webView)
                    {
                        String currentUrl = webView.getUrl();
                        if(!TextUtils.isEmpty(currentUrl))
                        {
                            try
                            {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_TEXT, currentUrl);
                                intent.setType("text/plain");

                                activity.startActivity(intent);
                                Log.i(TAG, "EpochWebViewLayout" + " Share Start Activity");
                            }
                            catch(ActivityNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Applies the settings to the buttons found by Init_ControlBar. Hidden buttons use INVISIBLE,
     * not GONE, so they keep their slot and the remaining buttons stay where they are.
     */
    private void Init_ControlBar_Layout()
    {
        if(null == configuration || null == controllerLayout)
            return;

        if(configuration.GetUseControlBar())
        {
            controllerLayout.setVisibility(View.VISIBLE);
            if(null != backPressedButton) backPressedButton.setVisibility(configuration.GetControlBarSettings().GetShowBack() ? View.VISIBLE : View.INVISIBLE);
            if(null != forwardButton) forwardButton.setVisibility(configuration.GetControlBarSettings().GetShowForward() ? View.VISIBLE : View.INVISIBLE);
            if(null != refreshButton) refreshButton.setVisibility(configuration.GetControlBarSettings().GetShowRefresh() ? View.VISIBLE : View.INVISIBLE);
            if(null != browserButton) browserButton.setVisibility(configuration.GetControlBarSettings().GetShowBrowser() ? View.VISIBLE : View.INVISIBLE);
            if(null != shareButton) shareButton.setVisibility(configuration.GetControlBarSettings().GetShowShare() ? View.VISIBLE : View.INVISIBLE);
        }
        else
        {
            controllerLayout.setVisibility(View.GONE);
        }
    }

    private void Init_ProgressBar()
    {
        progressBar = GetView("epoch_webview_progressbar");
        if(null == progressBar)
        {
            Log.e(TAG, "EpochWebViewLayout" + "epoch_webview_progressbar not found");
        }
        else
        {
            // The bar is shown only when the configuration enables it; a null configuration hides
            // it.
            progressBar.setVisibility(null != configuration && configuration.GetUseProgressBar() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Moves the WebView into the body container, then the full-screen frame into the root view.
     * The frame is placed only when the body container exists.
     */
    private void Init_WebView()
    {
        webViewBody = GetView("epoch_webview_body");
        if(null == webViewBody)
        {
            Log.w(TAG, "epoch_webview_body not found");
        }
        else
        {
            if(null != webView)
            {
                // A view can have only one parent, and adding it while it is still attached
                // elsewhere throws IllegalStateException, so it is removed from its old parent
                // first.
                if(webView.getParent() != null)
                {
                    ((ViewGroup)webView.getParent()).removeView(webView);
                }

                // Index 0 places the WebView first, beneath any children the body already has, so
                // those draw on top of it.
                webViewBody.addView(webView, 0);
            }

            ViewGroup webRootView = GetView("epoch_webview");
            if(webRootView == null)
            {
                Log.w(TAG, "epoch_webview not found");
            }
            else
            {
                if(null != fullScreenView)
                {
                    if(fullScreenView.getParent() != null)
                    {
                        ((ViewGroup)fullScreenView.getParent()).removeView(fullScreenView);
                    }

                    // Added as the last child, the full-screen frame draws above everything else
                    // in the root view.
                    webRootView.addView(fullScreenView);
                }
            }
        }
    }

    /**
     * Multiplies dp by the screen density and rounds, so 6 dp at density 2.75 gives 16.5, which
     * rounds to 17 px.
     */
    public int ConvertDPtoPX(Context context, int dp)
    {
        Resources r = context.getResources();
        return Math.round(dp * r.getDisplayMetrics().density);
    }

    /**
     * Resolves a resource id from its name at run time, then searches the dialog's view tree. The
     * type is inferred from the field being assigned, so a view of a different type fails with
     * ClassCastException at that assignment.
     */
    private <T extends View> T GetView(String name)
    {
        return dialog.findViewById(EpochCorePlayer.getResourceId(activity.getApplicationContext(), "id", name));
    }
}
