/*
 * Runs a customer-support contact form. It takes a UserInfo from the saved state or the launching
 * intent and gives up with a toast if there is none. Otherwise it applies the screen settings from
 * its config, chooses a layout, asks ContactLoader for the user's joined ads and wires up the
 * views. Ads that arrive in loaderCallback are stored in csInfo, where the ad picker and
 * validateInput read them. Confirm runs validateInput, which copies the form into csInfo, and then
 * submit sends csInfo through a new loader; success or error closes the screen.
 */
package com.eltetec.offerwall.ui.contact;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltetec.offerwall.R;
import com.eltetec.offerwall.model.CsAd;
import com.eltetec.offerwall.model.CsInfo;
import com.eltetec.offerwall.data.UserInfo;
import com.eltetec.offerwall.ui.StandardActivity;
import com.eltetec.offerwall.ui.history.EltetecHistoryActivity;
import com.eltetec.offerwall.utils.OnSingleClickListener;
import com.eltetec.offerwall.utils.error.ErrorMessageResolver;
import com.eltetec.offerwall.utils.loader.ContactLoader;
import com.eltetec.offerwall.utils.log.Logger;

import java.util.ArrayList;

public class EltetecContactActivity extends StandardActivity {

    private static final String TAG = EltetecContactActivity.class.getSimpleName();
    /**
     * Matched in onActivityResult to recognise results coming back from the history screen.
     */
    private static final int REQUEST_CODE_HISTORY = 326;

    private UserInfo userInfo;
    private CsInfo csInfo;
    private TextView typeView;
    private TextView adView;
    /**
     * Set only by the ad picker; while empty, validateInput sends the literal text "null" as the
     * ad id.
     */
    private String adId;
    private EditText phoneEdit;
    private EditText emailEdit;
    private EditText questionEdit;
    private ImageView termImage;
    /**
     * Flipped by taps on the term layout. It is reset to false in every onCreate and is not
     * written to the saved state, so after recreation the box must be ticked again.
     */
    private boolean agreedTerm;
    private TextView confirmButton;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null fields are not written; onCreate then falls back to a fresh CsInfo, or finishes if
        // userInfo is missing.
        if (userInfo != null) {
            outState.putSerializable("userInfo", userInfo);
        }

        if (csInfo != null) {
            outState.putSerializable("csInfo", csInfo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        agreedTerm = false;
        // Saved state wins over the intent. A fresh start reads only userInfo from the intent and
        // begins with an empty CsInfo.
        if (savedInstanceState != null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
            csInfo = (CsInfo) savedInstanceState.getSerializable("csInfo");
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                userInfo = (UserInfo) intent.getSerializableExtra("userInfo");
            }
            csInfo = new CsInfo();
        }

        // Covers a restored bundle that had no csInfo entry, so later code can use csInfo without
        // null checks.
        if (csInfo == null) {
            csInfo = new CsInfo();
        }

        // Nothing can be themed or loaded without userInfo. finish() does not end onCreate, so the
        // setup lives in the else branch.
        if (userInfo == null) {
            showToastResource(R.string.eltetec_user_info_null, Toast.LENGTH_SHORT);
            finish();
        } else {
            // requestWindowFeature must run before setContentView, which is why the fullscreen
            // settings come before the layout is chosen.
            if (userInfo.getOfferwallConfig().isFullScreen()) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Both layouts are searched for the same view ids in initViews, so each must contain
            // every id used there.
            if (userInfo.getOfferwallConfig().isPortrait()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setContentView(R.layout.activity_eltetec_contact);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                setContentView(R.layout.activity_eltetec_contact_landscape);
            }

            // The loader callback touches only csInfo and the loading indicator, not the view
            // fields, so starting the load before initViews does not depend on the views existing.
            loadData();

            initViews();
        }
    }

    private void initViews() {
        TextView titleView = findViewById(R.id.text_eltetec_question_title);
        titleView.setBackgroundColor(userInfo.getOfferwallConfig().getThemeColor());

        TextView contentView = findViewById(R.id.text_eltetec_offerwall_question_content);

        String content = getString(R.string.eltetec_offerwall_question_content2);

        // The one-argument Html.fromHtml is deprecated from API 24 (N), so newer devices get the
        // legacy-mode overload, which parses the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentView.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
        } else {
            contentView.setText(Html.fromHtml(content));
        }

        ImageView checkImage = findViewById(R.id.eltetec_offerwall_question_check1);
        checkImage.setColorFilter(userInfo.getOfferwallConfig().getThemeColor(), PorterDuff.Mode.SRC_IN);

        checkImage = findViewById(R.id.eltetec_offerwall_question_check2);
        checkImage.setColorFilter(userInfo.getOfferwallConfig().getThemeColor(), PorterDuff.Mode.SRC_IN);

        checkImage = findViewById(R.id.eltetec_offerwall_question_check3);
        checkImage.setColorFilter(userInfo.getOfferwallConfig().getThemeColor(), PorterDuff.Mode.SRC_IN);

        TextView historyView = findViewById(R.id.text_eltetec_question_history);
        // The cast requires the history view's background to be a GradientDrawable; any other
        // background type throws ClassCastException here.
        GradientDrawable historyDrawable = (GradientDrawable) historyView.getBackground();
        historyDrawable.setColor(userInfo.getOfferwallConfig().getThemeColor());

        historyView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideKeyboard();
                openHistory();
            }
        });

        TextView warningView = findViewById(R.id.text_eltetec_offerwall_question_warning);
        String warning = getString(R.string.eltetec_offerwall_question_warning);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            warningView.setText(Html.fromHtml(warning, Html.FROM_HTML_MODE_LEGACY));
        } else {
            warningView.setText(Html.fromHtml(warning));
        }

        typeView = findViewById(R.id.text_eltetec_offerwall_question_type);
        typeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideKeyboard();
                showTypePicker(0);
            }
        });

        adView = findViewById(R.id.text_eltetec_offerwall_question_ad);
        adView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideKeyboard();
                // The ad list is filled only by onReceiveCsAdList. Until it arrives, or if it is
                // empty, a toast is shown and the picker stays closed.
                if (csInfo.getAds() == null || csInfo.getAds().size() == 0) {
                    showToastResource(R.string.eltetec_not_found_question_ad, Toast.LENGTH_SHORT);
                } else {
                    showTypePicker(1);
                }
            }
        });

        phoneEdit = findViewById(R.id.edit_eltetec_offerwall_question_phone);
        phoneEdit.addTextChangedListener(textWatcher);

        emailEdit = findViewById(R.id.edit_eltetec_offerwall_question_email);
        emailEdit.addTextChangedListener(textWatcher);

        questionEdit = findViewById(R.id.edit_eltetec_offerwall_question);
        questionEdit.addTextChangedListener(textWatcher);

        termImage = findViewById(R.id.image_eltetec_offerwall_question_term);
        // getColor(int, Theme) exists only from API 23 (M); older devices use the deprecated
        // one-argument form. Both give the unchecked tint that the toggle below restores.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            termImage.setColorFilter(getResources().getColor(R.color.eltetec_default_line, null), PorterDuff.Mode.SRC_IN);
        } else {
            termImage.setColorFilter(getResources().getColor(R.color.eltetec_default_line), PorterDuff.Mode.SRC_IN);
        }


        LinearLayout termLayout = findViewById(R.id.layout_eltetec_offerwall_question_term);
        termLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Each tap flips the flag and changes both the icon and its tint. The checked
                // state uses the theme color; the unchecked state goes back to the default line
                // color set above.
                agreedTerm = !agreedTerm;
                if (agreedTerm) {
                    termImage.setImageResource(R.drawable.ic_eltetec_check_on);

                    termImage.setColorFilter(userInfo.getOfferwallConfig().getThemeColor(), PorterDuff.Mode.SRC_IN);
                } else {
                    termImage.setImageResource(R.drawable.ic_eltetec_check_off);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        termImage.setColorFilter(getResources().getColor(R.color.eltetec_default_line, null), PorterDuff.Mode.SRC_IN);
                    } else {
                        termImage.setColorFilter(getResources().getColor(R.color.eltetec_default_line), PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        });

        TextView cancelView = findViewById(R.id.text_eltetec_offerwall_question_cancel);
        cancelView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideKeyboard();
                finish();
            }
        });

        confirmButton = findViewById(R.id.text_eltetec_offerwall_question_confirm);
        GradientDrawable confirmDrawable = (GradientDrawable) confirmButton.getBackground();
        confirmDrawable.setColor(userInfo.getOfferwallConfig().getThemeColor());
        confirmButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideKeyboard();
                // validateInput also writes the form into csInfo, so submit receives the filled
                // object only when every check passed.
                if (validateInput()) {
                    submit(csInfo);
                }
            }
        });

    }

    // pickerType 0 selects the question type, 1 selects one of the joined ads
    private void showTypePicker(int pickerType) {
        // The chosen type name becomes typeView's text, which validateInput later compares with
        // string resources. Choosing an ad stores its id in adId and shows its name in adView.
        TypePicker typePicker = new TypePicker(this,
                new TypePicker.PickListener() {
                    @Override
                    public void onTypeSelected(String typeName) {
                        if (!TextUtils.isEmpty(typeName)) {
                            typeView.setText(typeName);
                        }
                    }

                    @Override
                    public void onAdSelected(CsAd csAd) {
                        if (csInfo != null) {
                            adId = csAd.getAdId();
                            adView.setText(csAd.getAdName());
                        }
                    }
                });
        // The type picker gets no ad list; the ad picker gets the list already loaded into csInfo.
        if (pickerType == 0) {
            typePicker.show(pickerType, null);
        } else {
            typePicker.show(pickerType, csInfo.getAds());
        }
    }

    /**
     * Hides the soft keyboard from each input field's window. Any exception is printed and
     * ignored, so the click that called this still goes ahead.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(questionEdit.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the checks in a fixed order, and the first failure shows a toast and returns false.
     * Fields copied into csInfo before that failure stay set. For example, a chosen type with an
     * empty phone leaves type and adId set and stops at the phone check.
     */
    private boolean validateInput() {
        boolean result = false;

        String type = typeView.getText().toString();
        // A type view still showing the type1 resource text counts as no type selected.
        if (type.equals(getString(R.string.eltetec_offerwall_question_type1))) {
            showToastResource(R.string.eltetec_please_select_type, Toast.LENGTH_SHORT);
            return false;
        }
        csInfo.setType(type);

        // Choosing the type2 text needs at least one loaded joined ad, whether or not an ad was
        // picked.
        if (type.equals(getString(R.string.eltetec_offerwall_question_type2))) {
            if (csInfo.getAds() == null || csInfo.getAds().size() <= 0) {
                showToastResource(R.string.eltetec_offerwall_question_joined_ad_not_found, Toast.LENGTH_SHORT);
                return false;
            }
        }


        String ad = adView.getText().toString();
        // The ad view still shows the question_ad resource text, so no ad was picked. This blocks
        // submission only when ads exist and the type is the type2 text.
        if (ad.equals(getString(R.string.eltetec_offerwall_question_ad))) {
            if (csInfo.getAds() != null && csInfo.getAds().size() > 0) {
                if (type.equals(getString(R.string.eltetec_offerwall_question_type2))) {
                    showToastResource(R.string.eltetec_please_select_ad, Toast.LENGTH_SHORT);
                    return false;
                }
            }
        }

        if (TextUtils.isEmpty(adId)) {
            csInfo.setAdId("null");
        } else {
            csInfo.setAdId(adId);
        }


        // Phone, email and question are checked only for emptiness, with no format check.
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            showToastResource(R.string.eltetec_please_insert_phone, Toast.LENGTH_SHORT);
            return false;
        }
        csInfo.setPhone(phone);

        String email = emailEdit.getText().toString();
        if (TextUtils.isEmpty(email)) {
            showToastResource(R.string.eltetec_please_insert_email, Toast.LENGTH_SHORT);
            return false;
        }
        csInfo.setEmail(email);

        String question = questionEdit.getText().toString();
        if (TextUtils.isEmpty(question)) {
            showToastResource(R.string.eltetec_please_insert_question, Toast.LENGTH_SHORT);
            return false;
        }
        csInfo.setQuestion(question);


        Logger.debug(TAG, "agree_term=" + agreedTerm);
        // The terms checkbox is checked last, so its toast appears only after all text fields are
        // filled.
        if (!agreedTerm) {
            showToastResource(R.string.eltetec_please_agree_term, Toast.LENGTH_SHORT);
            return false;
        }

        result = true;

        return result;
    }

    /**
     * The fullscreen flag from the config is passed to the loading indicator, with true as the
     * fallback when there is no config.
     */
    private void loadData() {
        if (userInfo != null && userInfo.getOfferwallConfig() != null) {
            showCancelableLoading(userInfo.getOfferwallConfig().isFullScreen());
        } else {
            showCancelableLoading(true);
        }
        // Each request uses a new ContactLoader with the same callback. The callback tells a list
        // load from a submission only by which method it invokes.
        ContactLoader loader = new ContactLoader(this, loaderCallback);
        loader.load(userInfo);
    }

    /**
     * The parameter shadows the csInfo field; the confirm button passes that same field object.
     */
    private void submit(CsInfo csInfo) {
        if (userInfo != null && userInfo.getOfferwallConfig() != null) {
            showCancelableLoading(userInfo.getOfferwallConfig().isFullScreen());
        } else {
            showCancelableLoading(true);
        }
        ContactLoader loader = new ContactLoader(this, loaderCallback);
        loader.send(userInfo, csInfo);
    }

    private ContactLoader.Listener loaderCallback = new ContactLoader.Listener() {
        @Override
        public void onReceiveCsAdList(ArrayList<CsAd> adDataList) {
            hideLoading();
            // A null list leaves csInfo's current ads untouched, including any restored from saved
            // state.
            if (adDataList != null) {
                Logger.debug(TAG, "onReceiveCSAdList : size=" + adDataList.size());
                csInfo.setAds(adDataList);
            }
        }

        @Override
        public void onSuccess() {
            Logger.debug(TAG, "onSuccess");
            hideLoading();
            showToastResource(R.string.eltetec_offerwall_question_complete, Toast.LENGTH_SHORT);
            finish();
        }

        @Override
        public void onError(int errorCode, String message) {
            // Any error, from the ad-list load or from a submission, closes the form. The toast is
            // skipped when the resolver returns no message for the code.
            Logger.error(TAG, "onError : " + "code=" + errorCode + ", message=" + message);
            hideLoading();
            String errorMessage = new ErrorMessageResolver(EltetecContactActivity.this).getMessage(errorCode, message);
            if (errorMessage != null) {
                showToastText(errorMessage, Toast.LENGTH_SHORT);
            }
            finish();
        }
    };

    private void openHistory() {
        // The history screen receives the same userInfo and is started for a result, so its
        // outcome comes back through onActivityResult.
        Intent intent = new Intent(this, EltetecHistoryActivity.class);
        intent.putExtra("userInfo", userInfo);
        startActivityForResult(intent, REQUEST_CODE_HISTORY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_HISTORY) {
            // A RESULT_OK from the history screen closes this form as well; any other result
            // leaves the form open with its input kept.
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }
}
