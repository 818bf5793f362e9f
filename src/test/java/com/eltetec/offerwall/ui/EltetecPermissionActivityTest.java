/*
 * Tests the permission screen, which gets a "from" extra naming its caller and, normally, the user
 * info. For "ad" it first shows a terms dialog. Agreeing stores the agreement and requests both
 * permissions; once both are granted it registers the device and broadcasts PERMISSION_ACCEPTED,
 * while declining broadcasts PERMISSION_DENIED. "popup" callers get RESULT_OK or RESULT_CANCELED
 * instead. When the permissions are already held, the screen goes straight to the device check. A
 * failing server or missing user info ends in denial with a toast.
 */
package com.eltetec.offerwall.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.eltetec.offerwall.EltetecOfferwall;
import com.eltetec.offerwall.OfferwallTestBase;
import com.eltetec.offerwall.R;
import com.eltetec.offerwall.utils.loader.ServerApi;
import com.eltetec.offerwall.utils.preference.PreferenceManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EltetecPermissionActivityTest extends OfferwallTestBase {
    /**
     * Same order the screen requests them in; assertArrayEquals compares position by position.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS};

    private EltetecPermissionActivity screen(String from, boolean withUser) {
        Intent intent = new Intent(app, EltetecPermissionActivity.class).putExtra("from", from);
        // Leaving out the extra builds the no-user case.
        if (withUser) intent.putExtra("userInfo", EltetecOfferwall.getInstance().getUserInfo());
        return Robolectric.buildActivity(EltetecPermissionActivity.class, intent).setup().get();
    }

    private boolean termsAgreed() {
        // Reads the stored terms agreement, which defaults to false when it was never written.
        return PreferenceManager2.getInstance().getBoolean(app, "offerwall_terms_agree_key", false);
    }

    @Test
    public void adTermsThenPermissionsRegisterTheDeviceAndBroadcastAccepted() {
        EltetecPermissionActivity activity = screen("ad", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.eltetec_offerwall_agree_for_ad), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handler run and make the permission request before it is
        // checked.
        idle();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grantAdPermissions();
        // Results {0, 0} are PERMISSION_GRANTED for both. The shadow grant above makes later
        // permission checks agree.
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[]{0, 0});
        waitFor(() -> broadcast("PERMISSION_ACCEPTED"));
        assertEquals("[app1/user1/robolectric]", server.devices.toString());
        assertTrue(activity.isFinishing());
        assertTrue(termsAgreed());
    }

    @Test
    public void declinedTermsOrPermissionsDeny() {
        EltetecPermissionActivity activity = screen("ad", true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(broadcast("PERMISSION_DENIED"));
        assertTrue(activity.isFinishing());
        // After the terms are declined, no permission request was ever made.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // no terms asked: the permissions come at once; one refused denies the popup
        EltetecOfferwall.getInstance().setShowPermissinPopup(false);
        // The earlier terms dialog stays the only one shown, so this screen skips the terms.
        EltetecPermissionActivity popup = screen("popup", true);
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertArrayEquals(PERMISSIONS, shadowOf(popup).getLastRequestedPermission().requestedPermissions);
        // -1 is PERMISSION_DENIED for GET_ACCOUNTS; a single refusal yields RESULT_CANCELED, and
        // the terms stay unagreed.
        popup.onRequestPermissionsResult(0, PERMISSIONS, new int[]{0, -1});
        assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
        assertTrue(popup.isFinishing());
        assertFalse(termsAgreed());
    }

    @Test
    public void givenPermissionsAnswerEachCaller() {
        grantAdPermissions();
        EltetecPermissionActivity popup = screen("popup", true);
        // With permissions held, the screen runs the device check and finishes by itself.
        waitFor(popup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());

        // With no caller named it still registers the device, two registrations in all, and
        // broadcasts nothing.
        EltetecPermissionActivity offerwall = screen(null, true);
        waitFor(offerwall::isFinishing);
        assertEquals(2, server.devices.size());
        assertFalse(broadcast("PERMISSION_ACCEPTED"));
    }

    @Test
    public void failingDeviceCheckOrNoUserDenies() {
        grantAdPermissions();
        // The device check fails here, so the "ad" caller is denied and the user-info toast is
        // shown.
        ServerApi.baseUrl = "http://127.0.0.1:1";
        screen("ad", true);
        waitFor(() -> broadcast("PERMISSION_DENIED"));
        assertEquals(app.getString(R.string.eltetec_user_info_null), ShadowToast.getTextOfLatestToast());

        // Without user info, the popup caller is refused at once with a toast and RESULT_CANCELED.
        EltetecPermissionActivity noUser = screen("popup", false);
        assertEquals(app.getString(R.string.not_found_user_info_for_ad), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noUser).getResultCode());
    }
}
