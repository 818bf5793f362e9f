/*
 * Shows the signed-in user's offer history in a list, using the UserInfo passed in by the
 * launching Intent or kept in saved instance state. onCreate restores or reads that UserInfo and
 * applies its window and orientation settings before setting the layout. It then starts a
 * HistoryLoader whose callback, loadCallback, hides the loading indicator and either fills the
 * list or shows an error toast. A footer below the list finishes the activity with RESULT_CANCELED
 * for back or RESULT_OK for home, so the caller can tell the two exits apart.
 */
package com.eltetec.offerwall.ui.history;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltetec.offerwall.R;
import com.eltetec.offerwall.model.OfferHistoryItem;
import com.eltetec.offerwall.data.UserInfo;
import com.eltetec.offerwall.ui.StandardActivity;
import com.eltetec.offerwall.utils.OnSingleClickListener;
import com.eltetec.offerwall.utils.error.ErrorMessageResolver;
import com.eltetec.offerwall.utils.log.Logger;
import com.eltetec.offerwall.utils.loader.HistoryLoader;

import java.util.ArrayList;

public class EltetecHistoryActivity extends StandardActivity {
    private static final String logTag = EltetecHistoryActivity.class.getSimpleName();

    /**
     * Required for every screen step; without it onCreate only shows a toast and finishes.
     */
    private UserInfo userInfo;

    private ListView listView;
    private TextView emptyView;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps UserInfo under the same "userInfo" key that onCreate reads back, so a recreated
        // activity doesn't depend on the original Intent still being delivered.
        if (userInfo != null) {
            outState.putSerializable("userInfo", userInfo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the Intent extra; only the Intent read is guarded, so a failed
        // cast there leaves userInfo null and leads to the finish branch below.
        if (savedInstanceState != null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                try {
                    userInfo = (UserInfo) intent.getSerializableExtra("userInfo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Finishing without calling setContentView means no view is bound and no load starts for a
        // missing user.
        if (userInfo == null) {
            showToastResource(R.string.not_found_user_info, Toast.LENGTH_SHORT);
            finish();
        } else {

            // requestWindowFeature must run before setContentView, or Android throws an
            // AndroidRuntimeException, so these window settings stay above the layout call.
            if (userInfo.getOfferwallConfig().isFullScreen()) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if (userInfo.getOfferwallConfig().isPortrait())
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            setContentView(R.layout.activity_eltetec_history);

            // Results come back through loadCallback into showHistory, which uses listView and
            // emptyView assigned in bindViews.
            loadHistory();

            bindViews();
        }
    }

    private void bindViews() {
        findViewById(R.id.text_eltetec_history_title).setBackgroundColor(userInfo.getOfferwallConfig().getThemeColor());
        listView = findViewById(R.id.eltetec_history_listview);
        // The footer is added before showHistory sets any adapter; passing false as isSelectable
        // keeps the footer row itself from reacting as a list item, so only its inner buttons take
        // clicks.
        listView.addFooterView(createFooter(), null, false);
        emptyView = findViewById(R.id.text_eltetec_history_not_found);
    }

    private View createFooter() {
        // The list is passed as parent only so the footer gets ListView layout params;
        // attachToRoot is false because addFooterView does the attaching.
        View footer = LayoutInflater.from(this).inflate(R.layout.activity_eltetec_history_footer, listView, false);

        footer.findViewById(R.id.text_eltetec_history_back).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        TextView home = footer.findViewById(R.id.text_eltetec_history_home);

        // The home button's background in the footer layout must be a GradientDrawable, or this
        // cast throws; its fill is recolored to the configured theme color.
        GradientDrawable drawable = (GradientDrawable) home.getBackground();
        drawable.setColor(userInfo.getOfferwallConfig().getThemeColor());

        home.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        return footer;
    }

    private void showHistory(ArrayList<OfferHistoryItem> offerHistoryItems) {
        // A null list and an empty list are treated the same. Hiding the list also hides its
        // footer with the back and home buttons.
        if (offerHistoryItems == null || offerHistoryItems.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // A new adapter is built for each result set rather than updating an existing one.
            HistoryAdapter adapter = new HistoryAdapter(this, offerHistoryItems, userInfo.getOfferwallConfig());
            listView.setAdapter(adapter);
        }
    }

    private HistoryLoader.HistoryLoadCallback loadCallback = new HistoryLoader.HistoryLoadCallback() {
        @Override
        public void onLoadComplete(ArrayList<OfferHistoryItem> offerHistoryItems) {
            hideLoading();
            showHistory(offerHistoryItems);
        }

        @Override
        public void onLoadError(int errorCode, String errorMessage) {
            Logger.error(logTag, "onError : code=" + errorCode + ", message=" + errorMessage);
            hideLoading();

            // ErrorMessageResolver turns the code and server message into the text shown to the
            // user.
            String message = new ErrorMessageResolver(EltetecHistoryActivity.this).getMessage(errorCode, errorMessage);
            showToastText(message, Toast.LENGTH_SHORT);
        }
    };

    private void loadHistory() {
        // The full-screen flag decides how the loading indicator is shown; with no user or config
        // it falls back to true.
        if (userInfo != null && userInfo.getOfferwallConfig() != null)
            showCancelableLoading(userInfo.getOfferwallConfig().isFullScreen());
        else
            showCancelableLoading(true);

        HistoryLoader loader = new HistoryLoader(this, loadCallback);
        loader.load(userInfo);
    }
}
