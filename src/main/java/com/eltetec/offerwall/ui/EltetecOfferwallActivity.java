/*
 * Shows the offerwall view for a UserInfo taken from the launching Intent or restored from saved
 * state. onCreate first resets the stored offerwall popup date to zero. If no UserInfo is
 * available, it broadcasts an error action and closes. Otherwise it applies fullscreen and
 * orientation from the offerwall config, sets the layout and adds the OfferwallView's view to the
 * container. The requiredRefresh flag makes onResume attach a finishing close listener only on
 * resumes after the first. The back key broadcasts a closed action before finishing.
 */
package com.eltetec.offerwall.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eltetec.offerwall.EltetecOfferwallReqCloseListener;
import com.eltetec.offerwall.R;
import com.eltetec.offerwall.data.UserInfo;
import com.eltetec.offerwall.ui.view.OfferwallView;
import com.eltetec.offerwall.utils.log.Logger;
import com.eltetec.offerwall.utils.preference.PreferenceManager2;

public class EltetecOfferwallActivity extends StandardActivity {
    private static final String logTag = EltetecOfferwallActivity.class.getSimpleName();

    private UserInfo userInfo;
    private OfferwallView offerwallView;
    /**
     * False until the first onResume, which flips it to true. Every later onResume then sets the
     * close listener.
     */
    private boolean requiredRefresh;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (userInfo != null) {
            // Saved so that a recreated activity reads the user back in onCreate instead of from
            // the launching Intent.
            outState.putSerializable("userInfo", userInfo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.error(logTag, "onCreate");
        requiredRefresh = false;
        // Disables the enter animation. StandardActivity.finish does the same for exit.
        overridePendingTransition(0, 0);
        if (savedInstanceState != null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // A failed cast or unreadable extra is caught and treated as a missing UserInfo,
                // which leads to the error path below.
                try {
                    userInfo = (UserInfo) intent.getSerializableExtra("userInfo");
                } catch (Exception e) {
                    e.printStackTrace();
                    userInfo = null;
                }
            }
        }
        // Runs on every creation, including recreation from saved state, and before the null check
        // below.
        PreferenceManager2.getInstance().putLong(this, "offerwall_popup_date", 0L);

        if (userInfo == null) {
            showToastResource(R.string.eltetec_user_info_null, Toast.LENGTH_SHORT);
            // to unity
            Logger.error(logTag, "send error to unity. cause, userInfo null");
            sendBroadcast(new Intent("com.eltetec.offerwall.action.ELTETEC_OFFERWALL_ERROR"));
            finish();
        } else {
            // getOfferwallConfig is used here without a null check, so the UserInfo has to carry a
            // config.
            if (userInfo.getOfferwallConfig().isFullScreen()) {
                // requestWindowFeature only works before setContentView, which is why the window
                // setup comes before the layout.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
            }
            if (userInfo.getOfferwallConfig().isPortrait()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            /**
             * set view to contents
             */
            setContentView(R.layout.activity_eltetec_offerwall);

            setupOfferwallView();
        }

    }

    /**
     * Needs setContentView to have run, because the container comes from the activity layout. A
     * null result from createView is only logged, leaving the container empty.
     */
    private void setupOfferwallView() {
        LinearLayout container = findViewById(R.id.layout_eltetec_offerwall_container);
        offerwallView = new OfferwallView(this, userInfo, true);
        View view = offerwallView.createView();
        if (view != null) {
            Logger.info(logTag, "-----------view not null");
            container.addView(view);
        } else {
            Logger.error(logTag, "-----------view null");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(logTag, "onResume : requiredRefresh=" + requiredRefresh);
        // Example: at launch, onResume sees false and sets the flag to true. When the user comes
        // back after leaving the activity, this branch runs and installs a listener that finishes
        // the activity when the view requests a close.
        if (requiredRefresh) {
            offerwallView.setReqCloseListener(new EltetecOfferwallReqCloseListener() {
                @Override
                public void onReqClose() {
                    Logger.error(logTag, "onReqClose");
                    EltetecOfferwallActivity.this.finish();
                }
            });
        } else {
            requiredRefresh = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.error(logTag, "onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Logger.error(logTag, "KEYCODE_BACK");
                // The closed broadcast goes out before finish. The key event is still passed to
                // super afterwards.
                sendBroadcast(new Intent("com.eltetec.offerwall.action.ELTETEC_OFFERWALL_CLOSED"));
                finish();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
