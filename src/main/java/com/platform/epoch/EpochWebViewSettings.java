/*
 * Describes how a web view screen is presented: which bars, buttons, dim layer, close button and
 * title appear, plus a small-screen size and a border color. Instances come only from the nested
 * builder, whose setters chain and whose Build call copies every builder field through the private
 * constructor; the class itself exposes getters only. GetSettings is the string entry point: it
 * reads a JSON object of flags, feeds them to a fresh builder and builds the result. ControlBar
 * groups the per-button visibility flags of the control bar, and built settings hold the builder's
 * ControlBar object itself rather than a copy.
 */
package com.platform.epoch;

import org.json.JSONException;
import org.json.JSONObject;

public class EpochWebViewSettings {

	/**
	 * Visibility of each of the five control-bar buttons; the no-argument constructor shows all of
	 * them, the other sets each one explicitly.
	 */
	public static class ControlBar {
		private boolean isShowBack;
		private boolean isShowForward;
		private boolean isShowRefresh;
		private boolean isShowBrowser;
		private boolean isShowShare;

		public ControlBar() {
			this.isShowBack = true;
			this.isShowForward = true;
			this.isShowRefresh = true;
			this.isShowBrowser = true;
			this.isShowShare = true;
		}

		public ControlBar(boolean showBack, boolean showForward, boolean showRefresh, boolean showBrowser, boolean showShare) {
			this.isShowBack = showBack;
			this.isShowForward = showForward;
			this.isShowRefresh = showRefresh;
			this.isShowBrowser = showBrowser;
			this.isShowShare = showShare;
		}

		public boolean GetShowBack() {
			return isShowBack;
		}

		public boolean GetShowForward() {
			return isShowForward;
		}

		public boolean GetShowRefresh() {
			return isShowRefresh;
		}

		public boolean GetShowBrowser() {
			return isShowBrowser;
		}

		public boolean GetShowShare() {
			return isShowShare;
		}
	}

	private boolean isShowTitle;
	
	private boolean isShowDim;

	private boolean isShowControl;

	private boolean isUseProgressBar;
	
	/**
	 * Read back through GetNotShowToday and set through the builder's SetNotShowToday.
	 */
	private boolean isUseNotToday;
	
	private boolean isUseFloatingBack;
	
	private boolean isShowClose;
	
	private ControlBar controlBarSettings;

	private String titleString;
	
	/**
	 * Both stay 0 unless set through the builder or through the JSON keys SmallScreenWidth and
	 * SmallScreenHeight in GetSettings.
	 */
	private int smallScreenWidth;
	
	private int smallScreenHeight;

	private String borderStrokeColor;
	
	public boolean GetShowTitle()
	{
		return isShowTitle;
	}
	
	public boolean GetShowDim()
	{
		return isShowDim;
	}
	
	public boolean GetNotShowToday()
	{
		return isUseNotToday;
	}
	
	public boolean GetUseControlBar()
	{
		return isShowControl;
	}
	
	public boolean GetUseProgressBar()
	{
		return isUseProgressBar;
	}
	
	public boolean GetUseFloatingBack()
	{
		return isUseFloatingBack;
	}
	
	public boolean GetShowClose()
	{
		return isShowClose;
	}

	public ControlBar GetControlBarSettings()
	{
		return controlBarSettings;
	}
	
	public String GetTitle()
	{
		return titleString;
	}

	public int GetSmallScreenWidth() { return smallScreenWidth; }

	public int GetSmallScreenHeight() { return smallScreenHeight; }

	public String GetBorderStrokeColor() { return borderStrokeColor; }

	/**
	 * The field initializers below are overwritten by the constructor, so a new builder actually
	 * starts with every flag true, border color "ffcc00", title "Epoch_CommonWebView" and an
	 * all-visible ControlBar.
	 */
	public static class EpochWebViewSettingsBuilder {
		private boolean isShowTitle = true;

		private boolean isShowDim =false;

		private boolean isShowControl = true;

		private boolean isUseProgressBar = false;

		private boolean isUseNotToday = true;

		private boolean isUseFloatBack = false;

		private boolean isShowClose = true;

		private ControlBar controlBarSettings;

		private String titleString;
		
		private int smallScreenWidth;

		private int smallScreenHeight;

		private String borderStrokeColor = "";

		public EpochWebViewSettingsBuilder() {
			isShowTitle = true;
			isShowControl = true;
			isUseProgressBar = true;
			isUseNotToday = true;
			isShowDim = true;
			isUseFloatBack = true;
			isShowClose = true;
			// GetSettings never calls SetControlBar, so settings built from a JSON string always
			// carry this all-visible bar.
			controlBarSettings = new EpochWebViewSettings.ControlBar();
			smallScreenWidth = 0;
			smallScreenHeight = 0;
			borderStrokeColor = "ffcc00";
			titleString = "Epoch_CommonWebView";
		}

		public EpochWebViewSettingsBuilder SetShowTitle(boolean isShowTitle)
		{
			this.isShowTitle = isShowTitle;
			return this;
		}
		
		public EpochWebViewSettingsBuilder SetShowDim(boolean isShowDim)
		{
			this.isShowDim = isShowDim;
			return this;
		}

		public EpochWebViewSettingsBuilder SetShowControlPanel(boolean isShowControl)
		{
			this.isShowControl = isShowControl;
			return this;
		}
		
		public EpochWebViewSettingsBuilder SetProgressBar(boolean isProgressBar)
		{
			this.isUseProgressBar = isProgressBar;
			return this;
		}

		public EpochWebViewSettingsBuilder SetNotShowToday(boolean isNotShowToday)
		{
			this.isUseNotToday = isNotShowToday;
			return this;
		}
		
		/**
		 * Stores the given object itself; passing null makes GetControlBarSettings return null.
		 */
		public EpochWebViewSettingsBuilder SetControlBar(ControlBar controlBarSettings)
		{
			this.controlBarSettings = controlBarSettings;
			return this;
		}

		public EpochWebViewSettingsBuilder SetFloatingBack(boolean useFloatingBack)
		{
			this.isUseFloatBack = useFloatingBack;
			return this;
		}
		
		public EpochWebViewSettingsBuilder SetTitle(String title)
		{
			this.titleString = title;
			return this;
		}

		public EpochWebViewSettingsBuilder SetShowClose(boolean isShowClose) {
			this.isShowClose = isShowClose;
			return this;
		}
		
		public EpochWebViewSettingsBuilder SetSmallScreenWidth(int smallScreenWidth) {
			this.smallScreenWidth = smallScreenWidth;
			return this;
		}
		
		public EpochWebViewSettingsBuilder SetSmallScreenHeight(int smallScreenHeight) {
			this.smallScreenHeight = smallScreenHeight;
			return this;
		}

		public EpochWebViewSettingsBuilder SetBorderStrokeColor(String borderStrokeColor) {
			this.borderStrokeColor = borderStrokeColor;
			return this;
		}

		/**
		 * Each call creates a new settings object from the current builder state, so one builder
		 * can produce several, and all of them share the same ControlBar instance.
		 */
		public EpochWebViewSettings Build()
		{
			return new EpochWebViewSettings(this);
		}
	}
	
	/**
	 * Missing keys read as false or 0 through optBoolean and optInt, and optString replaces the
	 * "ffcc00" fallback even when BorderStrokeColor is absent. Only when the JSONObject
	 * constructor throws do all locals keep their starting values: every flag false, sizes 0,
	 * color "ffcc00". Progress bar and control bar are never set here, so they keep the builder
	 * defaults (progress bar on). Example: {"SetShowDim":true,"SmallScreenWidth":320} yields dim
	 * on, width 320, and title bar, control panel and close off.
	 */
	public static EpochWebViewSettings GetSettings(String settingsString)
	{
		boolean isShowTitle = false;
		boolean isShowDim = false;
		boolean isShowControl = false;
		boolean isUseNotToday = false;
		boolean isUseFloatingBack = false;
		boolean isShowClose = false;
		int smallScreenWidth = 0;
		int smallScreenHeight = 0;
		String borderStrokeColor = "ffcc00";
		
		try
		{
			JSONObject settings = new JSONObject(settingsString);
			isShowDim = settings.optBoolean("SetShowDim");
			isShowControl = settings.optBoolean("SetShowControlPanel");
			isUseNotToday = settings.optBoolean("SetNotShowToday");
			isUseFloatingBack = settings.optBoolean("SetFloatingBack");
			// The JSON key differs from the builder method name: SetShowTitleBar drives
			// SetShowTitle, and SetClose below drives SetShowClose.
			isShowTitle = settings.optBoolean("SetShowTitleBar");
			smallScreenWidth = settings.optInt("SmallScreenWidth");
			smallScreenHeight = settings.optInt("SmallScreenHeight");
			borderStrokeColor = settings.optString("BorderStrokeColor");
			isShowClose = settings.optBoolean("SetClose");
		}
		catch (JSONException e)
		{
			// The error is only printed; the method still returns settings built from the fallback
			// values instead of throwing.
			e.printStackTrace();
		}

		// The title is fixed to the builder's default text whatever the input contains.
		EpochWebViewSettings result = new EpochWebViewSettingsBuilder()
				.SetTitle("Epoch_CommonWebView")
				.SetShowTitle(isShowTitle)
				.SetShowDim(isShowDim)
				.SetFloatingBack(isUseFloatingBack)
				.SetShowControlPanel(isShowControl)
				.SetNotShowToday(isUseNotToday)
				.SetSmallScreenWidth(smallScreenWidth)
				.SetSmallScreenHeight(smallScreenHeight)
				.SetBorderStrokeColor(borderStrokeColor)
				.SetShowClose(isShowClose)
				.Build();
		return result;
	}

	/**
	 * Private, so Build is the only way to construct; it copies field by field, including the
	 * ControlBar reference.
	 */
	private EpochWebViewSettings(EpochWebViewSettingsBuilder builder) {
		isShowTitle = builder.isShowTitle;
		isShowDim = builder.isShowDim;
		isShowControl = builder.isShowControl;
		isUseProgressBar = builder.isUseProgressBar;
		isUseNotToday = builder.isUseNotToday;
		isUseFloatingBack = builder.isUseFloatBack;
		controlBarSettings = builder.controlBarSettings;
		titleString = builder.titleString;
		isShowClose = builder.isShowClose;
		smallScreenWidth = builder.smallScreenWidth;
		smallScreenHeight = builder.smallScreenHeight;
		borderStrokeColor = builder.borderStrokeColor;
	}
}
