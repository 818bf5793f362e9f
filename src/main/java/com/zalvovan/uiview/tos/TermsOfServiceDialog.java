/*
 * Stacks a terms page and, when a privacy address is given, a privacy page, each above its own
 * cancel and agree buttons. Every press goes through select, which sets the public flags for its
 * page. Once both agree flags are true, it saves the agreement and closes; any cancel closes at
 * once. With no privacy page, that one page's buttons set both pairs of flags.
 */
package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.TermsOfService;

/**
 * The terms page and the privacy page, each with cancel and agree (the location terms: one page).
 * Agreeing to all records the agreement where TermsOfService reads it; a cancel closes at once.
 */
public class TermsOfServiceDialog extends TosDialog {
    /**
     * Public so the code that shows the dialog can read the user's choices after it closes; with a
     * single page, the personal flags always equal the terms flags.
     */
    public boolean isSelectedTermsOfService;
    public boolean isSelectedPersonal;
    public boolean isSelectedTermsOfServiceCancel;
    public boolean isSelectedPersonalCancel;

    private final Activity activity;
    private final boolean hasPersonal;
    private final int location;

    public TermsOfServiceDialog(Activity activity, String termsUrl, String personalUrl, int location, int theme) {
        super(activity, theme);
        this.activity = activity;
        this.hasPersonal = personalUrl != null;
        this.location = location;
        // The back key cannot close the dialog; only the buttons can.
        setCancelable(false);

        LinearLayout root = column(activity);
        addPage(root, termsUrl, true);
        if (hasPersonal) {
            addPage(root, personalUrl, false);
        }
        setContentView(root);
    }

    private void addPage(LinearLayout root, String url, final boolean terms) {
        root.addView(page(url), filling());
        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(button("nm_tos_cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(terms, false);
            }
        }), filling());
        buttons.addView(button("nm_tos_agree", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(terms, true);
            }
        }), filling());
        buttons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(buttons);
    }

    private void select(boolean terms, boolean agree) {
        // With two pages, terms=true touches only the terms flags and terms=false only the
        // personal flags; with one page both conditions hold. Example: agree on terms, then agree
        // on privacy; the first call leaves the dialog open, and the second sees both flags true,
        // saves and dismisses.
        if (terms || !hasPersonal) {
            isSelectedTermsOfService = agree;
            isSelectedTermsOfServiceCancel = !agree;
        }
        if (!terms || !hasPersonal) {
            isSelectedPersonal = agree;
            isSelectedPersonalCancel = !agree;
        }

        if (isSelectedTermsOfService && isSelectedPersonal) {
            String playerId = SessionImpl.getInstance().getPlayerID();
            // location picks the store: the session's terms agreement for TERMS_OF_SERVICE,
            // otherwise this player's local location agreement.
            if (location == TermsOfService.TERMS_OF_SERVICE) {
                SessionDataManager.setAgreeTermsOfService(activity, playerId);
            } else {
                TosDataManager.setLocalLBSAgreement(activity, playerId);
            }
            dismiss();
        } else if (!agree) {
            dismiss();
        }
    }
}
