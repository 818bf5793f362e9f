/*
 * Shows a popup for one ad item, in an "open" or a "close" variant chosen by a boolean, and
 * restores both values from saved state after recreation. onCreate picks one of four layouts from
 * the variant, the orientation and whether the screen size could be read. It then sizes the image
 * and outline view to fit the screen. Tapping the image or the positive button runs a permission
 * check that answers either through onActivityResult or through resultListener. Both answers end
 * in joining the ad with a positive broadcast, or in a close broadcast. The close button and the
 * negative button broadcast their own action before finishing, while the back key finishes without
 * any broadcast.
 */
package com.eltetec.offerwall.ad.ad_popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltetec.offerwall.EltetecOfferwall;
import com.eltetec.offerwall.R;
import com.eltetec.offerwall.ad.AdJoinHandler;
import com.eltetec.offerwall.ad.model.AdItem;
import com.eltetec.offerwall.data.UserInfo;
import com.eltetec.offerwall.ui.EltetecPermissionActivity;
import com.eltetec.offerwall.ui.StandardActivity;
import com.eltetec.offerwall.utils.OnSingleClickListener;
import com.eltetec.offerwall.utils.image.core.ImageLoader;
import com.eltetec.offerwall.utils.task.PermissionTaskListener;
import com.eltetec.offerwall.utils.log.Logger;
import com.eltetec.offerwall.utils.permission.PermissionChecker;
import com.eltetec.offerwall.utils.preference.PreferenceManager2;

public class EltetecAdPopupActivity extends StandardActivity {

    private static final String TAG = EltetecAdPopupActivity.class.getSimpleName();

    /**
     * Matched in onActivityResult so that only the permission screen's answer is handled; other
     * request codes are ignored.
     */
    private static final int REQUEST_CODE_PERMISSION = 621;

    /**
     * The ad shown; saved under "item" so a recreated activity keeps showing the same ad.
     */
    private AdItem adItem;
    /**
     * True for the open variant. It decides which image is required, the layout, the negative
     * button text and whether the dismissal time is stored.
     */
    private boolean isOpenPopup;

    /**
     * Used only when permissions are already granted and PermissionChecker.execute runs. Success
     * joins the ad, and failure closes the popup the same way the close button does.
     */
    private PermissionTaskListener resultListener = new PermissionTaskListener() {

        @Override
        public void onSuccess() {
            onPermissionGranted();
        }

        @Override
        public void onFail() {
            Logger.error(TAG, "resultListener : fail");
            sendCloseBroadcast();
            finish();
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adItem != null) {
            outState.putSerializable("item", adItem);
        }
        outState.putBoolean("type", isOpenPopup);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Zero animation resources turn off the enter transition, so the popup appears without an
        // animation.
        overridePendingTransition(0, 0);

        // Saved state takes priority over the intent. A missing "type" extra defaults to true, so
        // an intent without it opens the open variant.
        if (savedInstanceState != null) {
            adItem = (AdItem) savedInstanceState.getSerializable("item");
            isOpenPopup = savedInstanceState.getBoolean("type");
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                try {
                    adItem = (AdItem) intent.getSerializableExtra("item");
                    isOpenPopup = intent.getBooleanExtra("type", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The current variant's image and the app key must be non-empty; otherwise the activity
        // finishes before any layout is set, and the return keeps the code below from touching
        // missing views.
        if (adItem == null ||
                (isOpenPopup && TextUtils.isEmpty(adItem.getOpenImage()))
                || (!isOpenPopup && TextUtils.isEmpty(adItem.getCloseImage()))
                || TextUtils.isEmpty(adItem.getAppKey())) {
            finish();
            return;
        }

        // Stays portrait when there is no config, and in that case no orientation is requested.
        boolean isPortrait = true;
        UserInfo userInfo = EltetecOfferwall.getInstance().getUserInfo();
        if (userInfo != null && userInfo.getOfferwallConfig() != null) {
            if (userInfo.getOfferwallConfig().isFullScreen()) {
                // requestWindowFeature must run before setContentView, which is why this block
                // comes ahead of the layout choice below.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            isPortrait = userInfo.getOfferwallConfig().isPortrait();

            userInfo.getOfferwallConfig().isFullScreen();

            if (isPortrait) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        // Both values stay 0 if reading the display throws, and each later branch then skips all
        // resizing.
        int screenWidth = 0;
        int screenHeight = 0;
        try {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;

            Logger.error(TAG, "unity:screen width=" + screenWidth + ", height=" + screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The close layouts are used only when the screen size is known. Otherwise the close
        // variant falls back to the open layout for its orientation and just loads its image.
        if (isOpenPopup) {
            if (isPortrait) {
                setContentView(R.layout.layout_eltetec_ad_popup);
            } else {
                setContentView(R.layout.layout_eltetec_ad_popup_landscape);
            }
        } else {
            if (isPortrait) {
                if (screenWidth <= 0 || screenHeight <= 0) {
                    setContentView(R.layout.layout_eltetec_ad_popup);
                } else {
                    setContentView(R.layout.layout_eltetec_ad_popup_close);
                }
            } else {
                if (screenWidth <= 0 || screenHeight <= 0) {
                    setContentView(R.layout.layout_eltetec_ad_popup_landscape);
                } else {
                    setContentView(R.layout.layout_eltetec_ad_popup_close_landscape);
                }
            }
        }

        // Every one of the four layouts must contain these view IDs, because findViewById results
        // are used without null checks.
        LinearLayout closeBtn = findViewById(R.id.layout_eltetec_ad_popup_close);
        closeBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                sendCloseBroadcast();
                finish();
            }
        });

        ImageView appIconImg = findViewById(R.id.image_eltetec_ad_popup_icon);
        if (!TextUtils.isEmpty(adItem.getAppIcon())) {
            ImageLoader.getInstance().displayImage(adItem.getAppIcon(), appIconImg);
        }

        TextView titleView = findViewById(R.id.text_eltetec_ad_popup_title);
        if (!TextUtils.isEmpty(adItem.getTitle())) {
            titleView.setText(adItem.getTitle());
        }

        ImageView imageView = findViewById(R.id.image_eltetec_ad_popup_image);

        Resources resources = getResources();
        // Converts dp to pixels at the current density; at density 3.0, 50dp becomes 150px and
        // 20dp becomes 60px.
        float headerSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
        float footerSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, resources.getDisplayMetrics());
        float defaultOutlineMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        float defaultSideMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics());

        // Space left for the image after header, footer, margins and status bar
        float imageHeight = screenHeight - headerSize - footerSize - (2 * defaultOutlineMargin) - getStatusBarHeight();
        // Example at density 3 with a 1080x1920 portrait screen and a 72px status bar: imageHeight
        // = 1920-150-144-120-72 = 1434 and imageWidth = 1080-120 = 960.
        float imageWidth = screenWidth - (2 * defaultOutlineMargin);

        // The open portrait popup keeps the layout's own image size; the computed sizes are only
        // logged.
        if (isOpenPopup && isPortrait) {

            Logger.error(TAG, "open popup portrait"
                    + "\nheaderSize=" + headerSize
                    + "\nfooterSize=" + footerSize
                    + "\ndefaultOutlineMargin=" + defaultOutlineMargin
                    + "\ndefaultSideMargin=" + defaultSideMargin
                    + "\nstatusBarHeight=" + getStatusBarHeight());

            ImageLoader.getInstance().displayImage(adItem.getOpenImage(), imageView);

        } else {
            // Without a known screen size nothing is resized, and the image for the current
            // variant is loaded as is.
            if (screenWidth <= 0 || screenHeight <= 0) {
                ImageLoader.getInstance().displayImage(isOpenPopup ? adItem.getOpenImage() : adItem.getCloseImage(), imageView);
            } else {

                LinearLayout outlineView = findViewById(R.id.layout_eltetec_ad_outline);

                if (isOpenPopup && !isPortrait) {
                    Logger.error(TAG, "open popup landscape"
                            + "\nheaderSize=" + headerSize
                            + "\nfooterSize=" + footerSize
                            + "\ndefaultOutlineMargin=" + defaultOutlineMargin
                            + "\ndefaultSideMargin=" + defaultSideMargin
                            + "\nstatusBarHeight=" + getStatusBarHeight());

                    float defaultOutlineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 252, resources.getDisplayMetrics());
                    float defaultOutlineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, resources.getDisplayMetrics());

                    // Open landscape sets the width to 1.2 times the available height. On a
                    // 1920x1080 landscape screen at density 3, imageHeight is 594, so adjWidth is
                    // 712.8. That is below 1800, so the outline is narrowed to (int)(712.8+24) =
                    // 736px.
                    float ratio = 1.2f;
                    float adjWidth = imageHeight * ratio;
                    imageWidth = adjWidth;
                    if (adjWidth < screenWidth - (2 * defaultOutlineMargin)) {
                        ViewGroup.LayoutParams outlineParams = outlineView.getLayoutParams();
                        if (outlineParams != null) {
                            outlineParams.width = (int) (adjWidth + defaultSideMargin);
                            outlineView.requestLayout();
                        }
                    }
                } else {
                    Logger.error(TAG, "close popup portrait=" + isPortrait
                            + "\nheaderSize=" + headerSize
                            + "\nfooterSize=" + footerSize
                            + "\ndefaultOutlineMargin=" + defaultOutlineMargin
                            + "\ndefaultSideMargin=" + defaultSideMargin
                            + "\nstatusBarHeight=" + getStatusBarHeight());

                    if (isPortrait) {
                        // Keep a 2:3 (width:height) image ratio
                        float ratio = 1.5f;
                        // Portrait close keeps width:height at 2:3. With 960x1434, adjHeight is
                        // 1440, which is not below 1434, so the width shrinks to 1434/3*2 = 956.
                        // The outline then becomes (int)(956+24) = 980 wide and 150+1434+144 =
                        // 1728 high.
                        float adjHeight = imageWidth * ratio;
                        if (adjHeight < imageHeight) {
                            imageHeight = adjHeight;
                        } else {
                            imageWidth = imageHeight / 3.f * 2.f;
                        }

                        ViewGroup.LayoutParams outlineParams = outlineView.getLayoutParams();
                        if (outlineParams != null) {
                            outlineParams.width = (int) (imageWidth + defaultSideMargin);
                            outlineParams.height = (int) (headerSize + imageHeight + footerSize);
                            outlineView.requestLayout();
                        }
                    } else {
                        // Landscape close keeps width:height at 3.2:1. With 1800x594, 594*3.2 =
                        // 1900.8 is not below 1800, so the height becomes 1800/3.2 = 562.5.
                        float ratio = 3.2f;
                        if (imageHeight * ratio < imageWidth) {
                            imageWidth = imageHeight * ratio;
                            Logger.error(TAG, "imageHeight < imageWidth");
                        } else {
                            Logger.error(TAG, "imageHeight > imageWidth");
                            imageHeight = imageWidth / ratio;
                        }

                        // This is the same formula as the starting imageHeight, so the outline
                        // height changes only when the ratio step lowered the height. In the
                        // example 562.5 < 594 gives an outline height of (int)(150+144+562.5) =
                        // 856.
                        float maxOutlineHeight = screenHeight - (2 * defaultOutlineMargin) - headerSize - footerSize - getStatusBarHeight();
                        if (imageHeight < maxOutlineHeight) {
                            ViewGroup.LayoutParams outlineParams = outlineView.getLayoutParams();
                            if (outlineParams != null) {
                                outlineParams.height = (int) (headerSize + footerSize + imageHeight);
                                outlineView.requestLayout();
                            }
                        }
                    }
                }

                // The int casts truncate the float sizes, for example 562.5 becomes 562.
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                if (params != null) {
                    params.width = (int) imageWidth;
                    params.height = (int) imageHeight;
                    imageView.requestLayout();
                }
                Logger.error(TAG, "imageWidth=" + imageWidth + ", imageHeight=" + imageHeight);

                // Only the open landscape case reaches here as an open popup; every other case in
                // this branch is the close variant.
                if (isOpenPopup && !isPortrait) {
                    ImageLoader.getInstance().displayImage(adItem.getOpenImage(), imageView);
                } else {
                    ImageLoader.getInstance().displayImage(adItem.getCloseImage(), imageView);
                }
            }
        }

        // Tapping the image starts the same permission and join flow as the positive button.
        imageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                requestPermission();
            }
        });

        TextView negativeBtn = findViewById(R.id.text_eltetec_ad_popup_negative);
        if (isOpenPopup) {
            negativeBtn.setText(R.string.eltetec_ad_open_today_do_not_display);
        } else {
            negativeBtn.setText(R.string.eltetec_ad_close);
        }
        negativeBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Only the open variant stores the current time, under "offerwall_ad_popup_date";
                // the close variant just broadcasts and finishes.
                if (isOpenPopup) {
                    PreferenceManager2.getInstance().putLong(EltetecAdPopupActivity.this, "offerwall_ad_popup_date", System.currentTimeMillis());
                }
                sendNegativeBroadcast();
                finish();
            }
        });

        TextView positiveBtn = findViewById(R.id.text_eltetec_ad_popup_positive);
        positiveBtn.setText(R.string.eltetec_ad_join);
        positiveBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                requestPermission();
            }
        });
    }

    private void sendNegativeBroadcast() {
        // Each of these sends an action-only broadcast with no extras, so receivers learn which
        // button was used but not which ad.
        Intent intent = new Intent("com.eltetec.offerwall.action.PRESSED_NEGATIVE");
        sendBroadcast(intent);
    }

    private void sendPositiveBroadcast() {
        Intent intent = new Intent("com.eltetec.offerwall.action.PRESSED_POSITIVE");
        sendBroadcast(intent);
    }

    private void sendCloseBroadcast() {
        Intent intent = new Intent("com.eltetec.offerwall.action.PRESSED_CLOSE");
        sendBroadcast(intent);
    }

    private void sendIdTaskFailBroadcast() {
        Intent intent = new Intent("com.eltetec.offerwall.action.IDTASK_FAIL");
        sendBroadcast(intent);
    }

    public boolean hasNavigationBar(Resources resources) {
        // Looks up the platform boolean resource by name. An id of 0 means it was not found, and
        // the method then returns false without reading it.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    public int getStatusBarHeight() {
        // Returns 0 when the platform dimension is not found, so the size calculations then
        // reserve no space for a status bar.
        int result = 0;
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * If permissions are missing, EltetecPermissionActivity is launched and its answer arrives in
     * onActivityResult. Otherwise the checker runs and answers through resultListener. Both paths
     * end in onPermissionGranted, or in a close broadcast followed by finish.
     */
    private void requestPermission() {

        // A new checker is built on each tap, and resultListener is bound to it only for the
        // already-granted path.
        PermissionChecker permissionChecker = new PermissionChecker(this, resultListener);
        if (!permissionChecker.isPermissionGranted()) {
            Intent intent = new Intent(this, EltetecPermissionActivity.class);
            intent.putExtra("userInfo", EltetecOfferwall.getInstance().getUserInfo());
            intent.putExtra("from", "popup");
            startActivityForResult(intent, REQUEST_CODE_PERMISSION);
        } else {
            permissionChecker.execute();
        }
    }

    private void onPermissionGranted() {
        // The ad is joined before the positive broadcast, and finish comes last in both the
        // onActivityResult path and the listener path.
        new AdJoinHandler(this).join(adItem);

        sendPositiveBroadcast();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "onActivityResult : req=" + requestCode + ", res=" + resultCode);

        if (requestCode == REQUEST_CODE_PERMISSION) {
            // Any result other than RESULT_OK, including a cancelled permission screen, is handled
            // as a denial and closes the popup.
            if (resultCode == Activity.RESULT_OK) {
                Logger.info(TAG, "permission accepted");
                onPermissionGranted();

            } else {
                Logger.error(TAG, "permission denied");
                sendCloseBroadcast();
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without a broadcast, and super.onKeyDown still runs after finish for every
        // key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }
}
