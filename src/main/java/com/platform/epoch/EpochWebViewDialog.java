/*
 * Shows web content in a title-less dialog with a transparent background on top of an activity.
 * The constructor prepares the window and records the activity's system UI flags, then onCreate
 * builds the WebView through Init and loads either the URL or the inline HTML. Init wires the
 * WebView to a layout object, a client and a chrome client that share the listener and settings,
 * and exposes a bridge object to page script. The host must forward onResume, onPause and
 * onActivityResult so the WebView is paused and pending file-chooser callbacks are answered.
 */
package com.platform.epoch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Locale;

public class EpochWebViewDialog extends Dialog {
	private static final String TAG = "EpochWebViewDialog";

	/**
	 * Set to the activity's base context on the first line of Init, so SetWebViewLocale must not
	 * run before Init has run.
	 */
	private Context resourceContext;
	private Activity activity;
		
	// webview popup의 기본이 되는 layout. 
	private EpochWebViewLayout webViewLayout;
	/**
	 * Created hidden and black in Init and handed to the layout object for the chrome client's
	 * fullscreen events.
	 */
	private FrameLayout fullScreenView; // fullscreen 적용
	
	private WebView webView;
	private EpochWebViewClient webViewClient;
	private EpochWebViewChrome webViewChrome;
	private EpochWebViewListener listener;
	private EpochWebViewSettings settings;
	
	// url
	private String url;
	// htmlData : String html data
	private String htmlData;	
	// WebView 상태 제어
	private int webViewBackCloseCount = 0;
	
	/**
	 * Captured from the activity's decor view on API 11 and above; on older versions it stays 0.
	 */
	private int systemUiVisibility;

	/**
	 * Window features are requested here because requestFeature must happen before setContentView,
	 * which Init calls later from onCreate.
	 */
	public EpochWebViewDialog(Activity activity, int theme, String url, String htmlData, EpochWebViewSettings settings, EpochWebViewListener listener) {
		super(activity, theme);
		// webview popup 영역 이외 배경화면 transparent
		Window window = this.getWindow();	
		
		if(window!=null){
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			// ADJUST_PAN shifts the dialog when the keyboard opens instead of resizing the page.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		this.activity = activity;
		this.url = url;
		this.htmlData = htmlData;
		this.settings = settings;
        this.listener = listener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility(); // 현재 System UI 상태를 기억해둔다.
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Flag and mask are the same value, so only the hardware-acceleration bit is turned on and
		// no other window flag changes.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		// 화면을 그리고 Init seqquence 수행
		Init();
		
		// Layout과 webview 연결 끝난 상태. LoadUrl이며 전체 Init의 끝이라고 볼 수 있다. 
		if(settings != null){
			// The WebView is created in Init whether or not settings is null, but with null
			// settings nothing is loaded.
			if(this.webView != null)
			{
				// Clearing history first means canGoBack is false on the first page, so
				// onBackPressed starts counting toward the exit prompt right away.
				this.webView.clearCache(true);
				this.webView.clearHistory();
				
				// Inline HTML takes precedence: whenever htmlData is non-null the url field is
				// ignored for the first load, though the bridge's pageLoad still uses it.
				if(this.htmlData == null)
				{
					// <-- WebView Load URL
					this.webView.loadUrl(this.url);
				}
				else
				{
					// html data 전용.
					this.webView.loadDataWithBaseURL(null, this.htmlData, "text/html", "utf-8", null);
				}		
				
				
			}
		}
	}	
	/**
	 * API 11 이상에서 WebView의 OnResume, OnPause를 수동 제어 
	 */
	public void onResume() {
		// WebView.onResume and onPause are public only from API 11, hence the version check; after
		// dismiss webView is null and both calls do nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (webView != null) {
					webView.onResume();
			}
		}
	}
	public void onPause() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (webView != null) {
				webView.onPause();
			}
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) { // fullscreen SYSTEM_UI flag
        super.onWindowFocusChanged(hasFocus);
        
        View decorView = getWindow().getDecorView();
        // Flags are ORed onto the dialog's current flags, so on API 19 and above all three are
        // set, while on API 16 to 18 immersive sticky is left out.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= 14)
        {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide navigation bar 
        }
        if (Build.VERSION.SDK_INT >= 16)
        {
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
        }
        if (Build.VERSION.SDK_INT >= 19)
        {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // immersive sticky mode
        }
        // Regaining focus also ends any upload callback still pending in the chrome client with an
        // empty Uri array, so the page's file input is not left waiting.
        if(hasFocus) 
        {        
        	decorView.setSystemUiVisibility(uiOptions);
        	
        	// 대기 중인 file upload callback을 빈 결과로 종료
    	  	if(webViewChrome.uploadMessage != null)
    	  	{
    	  		webViewChrome.uploadMessage.onReceiveValue(new Uri[0]);
    	  		webViewChrome.uploadMessage = null;
    	  	}
    	}
    }
	@Override
	public void onBackPressed(){
		// With no history, the count goes 0 to 1, 1 to 2 and 2 to 3 on three presses; the fourth
		// press shows the prompt, and every later press shows another one until Cancel resets the
		// count to 0.
		if (webView != null && webView.canGoBack())
		{
			webViewBackCloseCount = 0;	
			webView.goBack();
		}
		else
		{
			Log.d(TAG, "WebView Close Count :: " + webViewBackCloseCount);
			
			if(webViewBackCloseCount <=2 )
			{
				webViewBackCloseCount++;
			}
			else
			{	
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("앱 종료");
				// Confirming ends the whole app process, not only this dialog;
				// setCancelable(false) means only the two buttons close the prompt.
				builder.setMessage("앱을 종료하시겠습니까?").setCancelable(false).setPositiveButton("종료", (dialog, which) -> {
					android.os.Process.killProcess(android.os.Process.myPid());
				});
				builder.setNegativeButton("취소", (dialog, which) -> {
					webViewBackCloseCount = 0;
					dialog.cancel();
				});
				builder.show();
			}
		}
			
	}
	@Override
	public void dismiss() {
		if (webView != null) {
			// Loading a blank page before the reference is dropped replaces the current page, so
			// its scripts stop, and the bridge and onResume or onPause calls become no-ops.
			webView.loadUrl("about:blank");
		}		
		webView = null;
		fullScreenView = null;
		super.dismiss();
	}

	/**
	 * Notifies the listener before dismissing; calling dismiss directly skips onClose.
	 */
	public void close() { 
		if (listener != null) {
			listener.onClose();
		}
		dismiss();
	}
	public String GetURL()
	{
		return this.url;
	}
	/**
	 * Both the resource-qualifier form ("zh-rCN") and the underscore form ("zh_CN") map to the
	 * Chinese constants. Any other code is used as a plain language, so "ko" becomes a Korean
	 * locale with no country.
	 */
	public void SetWebViewLocale(String langCode)
	{
		Log.d(TAG, "LangCode :: " + langCode);
		
		Locale mLocale = null;
		
		Configuration config = new Configuration();
		
		if(!TextUtils.isEmpty(langCode))
		{
			if(langCode.equals("zh-rCN") || langCode.equals("zh_CN")) {
				mLocale = Locale.SIMPLIFIED_CHINESE;
			}
			else if(langCode.equals("zh-rTW") || langCode.equals("zh_TW")) {
				mLocale = Locale.TRADITIONAL_CHINESE;
			}
			else{
				mLocale = new Locale(langCode);
			}
			// setDefault changes the default locale for the whole process, not only for this
			// WebView.
			Locale.setDefault(mLocale);
			if (Build.VERSION.SDK_INT >= 24) {
				config.setLocale(mLocale);
			}
			else{
				config.locale = mLocale;
			}
			// The update goes to resourceContext's resources, which is why Init assigns that field
			// before calling this method.
			resourceContext.getResources().updateConfiguration(config, resourceContext.getResources().getDisplayMetrics());
		}
		else {
			// An empty or null code reapplies whatever default locale is current, which may be one
			// set by an earlier call.
			config.locale = Locale.getDefault();
			resourceContext.getResources().updateConfiguration(config, null);
		}
	}
	private void Init() {
		this.resourceContext = this.activity.getBaseContext();
		// activity_webview layout을 
		// Context(activity.getApplicationContext())를 통해 ID값을 얻어온다.  
		
		if(settings != null && !settings.GetShowDim()){
			// The layout is looked up by name at runtime: GetShowDim false selects the full
			// layout, while null settings or true select the "_small" one.
			setContentView(EpochCorePlayer.getResourceId(this.activity.getApplicationContext(), "layout", "activity_epochwebviewservice"));
		}else{
			setContentView(EpochCorePlayer.getResourceId(this.activity.getApplicationContext(), "layout", "activity_epochwebviewservice_small"));
		}
		
		// Built in code with the activity context and not attached here; it is handed to
		// EpochWebViewLayout together with fullScreenView.
		webView = new WebView(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(params);

		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		// With both settings on, window.open calls from page script are passed to the chrome
		// client instead of being dropped.
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Appends the client ID and device ID from EpochCorePlayer to the default user agent so
		// that server pages can read them from each request.
		String ua = webSettings.getUserAgentString() + "/winjoyepoch clientID=" + EpochCorePlayer.GetClientID()
				+ " deviceID=" + EpochCorePlayer.GetAndroidID() + " /webviewos:mobileandroid";
		Log.i(TAG, "UserAgent: " + ua);
		webSettings.setUserAgentString(ua);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // chrome-devTool
        	// Remote debugging follows the app's debuggable flag; the call is static, so it
        	// applies to every WebView in the process.
        	WebView.setWebContentsDebuggingEnabled(0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }           
        if (android.os.Build.VERSION.SDK_INT >= 21) {
	        // Never allowing mixed content blocks HTTP subresources on HTTPS pages, while cookies,
	        // including third-party ones for this WebView, are accepted.
	        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
        
        // set default WebView Local
        this.SetWebViewLocale(EpochWebView.GetLanguage());
        webSettings.setDefaultTextEncodingName("UTF-8");
        
        // WebView accept Keyboard event pop-up 삭제 
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
        		WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);	
       
        // fullscreen frameLayout by chrome fullscreen event
        fullScreenView = new FrameLayout(activity);
		FrameLayout.LayoutParams fullScreenparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		fullScreenView.setLayoutParams(fullScreenparams);
		fullScreenView.setBackgroundColor(Color.BLACK);
		fullScreenView.setVisibility(View.GONE);
        
        // Setting done. 
        Log.d(TAG, "EpochWebViewDialogDialog getNotShowToday :: " + (settings != null && settings.GetNotShowToday()));
        // The layout must exist first because both the client and the chrome client take it.
        webViewLayout = new EpochWebViewLayout(activity, resourceContext, this, webView, fullScreenView, settings);
        webViewClient = new EpochWebViewClient(activity, webViewLayout, settings, listener);
        webViewChrome = new EpochWebViewChrome(activity, webViewLayout, listener);
        
        // addJavascript Interface
        
        webView.addJavascriptInterface(new AndroidBridge(listener), "android");
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webViewChrome);
		
	}
	/** Android 자바스크립트에서 사용되는 클래스 */
	private class AndroidBridge {
		private EpochWebViewListener listener;
		/**
		 * Bound to the main looper so that posted work runs on the UI thread.
		 */
		private Handler handler = new Handler(Looper.getMainLooper());

		public AndroidBridge(EpochWebViewListener listener) {
			this.listener = listener;
		}

		@android.webkit.JavascriptInterface
		public void setMessage(final String arg) { // must be final
			handler.post(() -> {
				Log.d("Epoch JSBridge", "AndroidBridge.setMessage(" + arg + ")");
				// The page's string reaches the listener under the key "OptString".
				if (listener != null) {
					listener.onSuccess("OptString", arg);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void pageLoad() {
			handler.post(() -> {
				Log.d("Epoch JSBridge", "AndroidBridge.pageLoad()");
				// Reloads the dialog's original url, leaving the current page; the null check
				// covers calls that arrive after dismiss.
				if (webView != null) webView.loadUrl(url);
			});
		}

		@android.webkit.JavascriptInterface
		public void pageReload() {
			handler.post(() -> {
				Log.d("Epoch JSBridge", "AndroidBridge.pageReload()");

				// Reloads the current page from page script rather than returning to the original
				// url.
				if (webView != null) webView.loadUrl("javascript:window.location.reload(true)");
			});
		}
	}
	
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		Log.d(TAG, "EpochWebView Unity onActivityResult Called :: " + requestCode + ", resultCode :: " + resultCode);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){	
			// For any other request code, or with no callback pending, a pending callback is
			// answered with null so the page's file input can be used again.
			if (requestCode != EpochCorePlayer.REQUEST_CODE_FILE_CHOOSER || webViewChrome.uploadMessage == null) {
				if (webViewChrome.uploadMessage != null) {
					webViewChrome.uploadMessage.onReceiveValue(null);
					webViewChrome.uploadMessage = null; 
				}
				return;
			}		
		    Uri[] results = null;
		    	
		   	if (resultCode == Activity.RESULT_OK) {
		   		// Only the intent's single data URI is read, so a result gives either a
		   		// one-element array or null, which the WebView treats as a cancel.
		   		String dataString = intent == null ? null : intent.getDataString();
		 	    if (dataString != null) results = new Uri[]{Uri.parse(dataString)};
		    }
		    	
		   	webViewChrome.uploadMessage.onReceiveValue(results); 
		   	webViewChrome.uploadMessage = null;
		   	
			}else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){ // Gingerbread ~ kitkat
				if(requestCode == EpochCorePlayer.REQUEST_CODE_FILE_CHOOSER && webViewChrome.mUploadMessage != null){
				
					if (requestCode != EpochCorePlayer.REQUEST_CODE_FILE_CHOOSER) return;
					if (null == webViewChrome.mUploadMessage) return;
						Uri result = null;
								
					try
					{
						if (resultCode != Activity.RESULT_OK)
						{
							result = null;
						}
						else
						{
							// retrieve from the private variable if the intent is null																				
							result = intent == null ? webViewChrome.fileImageURL : intent.getData();
						}
					}
					catch(Exception e)
					{
						
					}
																	
					// A cancelled or failed pick answers null; the field is then cleared so the
					// next chooser request can set a new callback.
					webViewChrome.mUploadMessage.onReceiveValue(result);							
					webViewChrome.mUploadMessage = null;
				}else{
					if (webViewChrome.mUploadMessage != null) {
						webViewChrome.mUploadMessage.onReceiveValue(null);	
						webViewChrome.mUploadMessage = null; 
					}
				}
					
		}		
			
	}
}
