/*
 * Tests the inquiry screen. It loads the user's joined ads from the server, lets the user pick a
 * type and an ad from dialogs, checks phone, e-mail, text and the terms box in a fixed order, and
 * sends the inquiry. open() builds the screen and waits until its loading dialog is gone or the
 * screen has finished. click() idles a second past each click so the next click gets through.
 * Assertions read the server's inquiries, the latest toast, and results passed between this screen
 * and the history screen.
 */
package com.eltetec.offerwall.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eltetec.offerwall.EltetecOfferwall;
import com.eltetec.offerwall.OfferwallTestBase;
import com.eltetec.offerwall.R;
import com.eltetec.offerwall.ui.history.EltetecHistoryActivity;
import com.eltetec.offerwall.utils.loader.ServerApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EltetecContactActivityTest extends OfferwallTestBase {
    /**
     * The screen under test; every helper reads from it, and each open() replaces it.
     */
    private EltetecContactActivity screen;

    private EltetecContactActivity open(Intent intent) {
        screen = Robolectric.buildActivity(EltetecContactActivity.class, intent).setup().get();
        // Ready once the loading dialog stops showing, or once the screen has finished after a
        // load error.
        waitFor(() -> screen.isFinishing() || !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private EltetecContactActivity open() {
        // The default intent carries the current user info as "userInfo".
        return open(new Intent(app, EltetecContactActivity.class).putExtra("userInfo", EltetecOfferwall.getInstance().getUserInfo()));
    }

    /** Clicks, then lets the single-click guard's 600 ms pass. */
    private void click(int id) {
        screen.findViewById(id).performClick();
        // Advancing the main looper by a second also runs any delayed tasks queued by the click.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Returns all the dialog's item labels in order, then picks the one at index item, so a test
     * can check both the choices and the choice made.
     */
    private List<String> pick(int id, int item) {
        click(id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence c : shadowOf(dialog).getItems()) items.add(c.toString());
        shadowOf(dialog).clickOnItem(item);
        return items;
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private String confirm() {
        click(R.id.text_eltetec_offerwall_question_confirm);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Fills every required field and ticks the terms box once; the type still has to be picked
     * separately.
     */
    private void fill(String email) {
        type(R.id.edit_eltetec_offerwall_question_phone, "010");
        type(R.id.edit_eltetec_offerwall_question_email, email);
        type(R.id.edit_eltetec_offerwall_question, "where are my points");
        click(R.id.layout_eltetec_offerwall_question_term);
    }

    @Test
    public void contactButtonOpensInquiryWithJoinedAdsAndSendsIt() {
        // Seeds tower twice and garden for user1, plus a tower for user2. The ad dialog must list
        // only "[Tower Quest, Word Garden]", so duplicates collapse and the other user's join is
        // left out.
        server.joins.add("app1/user1/tower");
        server.joins.add("app1/user1/garden");
        server.joins.add("app1/user1/tower");
        server.joins.add("app1/user2/tower");
        EltetecOfferwall.getInstance().setContactPositionTop(true);
        View view = EltetecOfferwall.getInstance().getEltetecOfferwallView(app);
        view.findViewById(R.id.text_eltetec_offerwall_contact_top).performClick();
        open(nextStarted());

        // The label of type 0 is the text the inquiry sends.
        assertEquals("Points not received", pick(R.id.text_eltetec_offerwall_question_type, 0).get(0));
        assertEquals("[Tower Quest, Word Garden]", pick(R.id.text_eltetec_offerwall_question_ad, 1).toString());
        assertEquals("Word Garden", ((TextView) screen.findViewById(R.id.text_eltetec_offerwall_question_ad)).getText().toString());
        fill("me@example.com");
        confirm();
        waitFor(() -> screen.isFinishing());
        // Record fields are app, user, type label, ad key, phone, e-mail and text.
        assertEquals("[app1/user1/Points not received/garden/010/me@example.com/where are my points]", server.inquiries.toString());
        assertEquals(app.getString(R.string.eltetec_offerwall_question_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachCheckStopsWithItsOwnToastInOrder() {
        // With one joined ad present, the ad check itself answers after the type check.
        server.joins.add("app1/user1/tower");
        open();
        assertEquals(app.getString(R.string.eltetec_please_select_type), confirm());
        pick(R.id.text_eltetec_offerwall_question_type, 0);
        assertEquals(app.getString(R.string.eltetec_please_select_ad), confirm());

        // Without joined ads, tapping the ad field toasts not-found, and type 0 is refused for
        // lacking a joined ad.
        server.joins.clear();
        open();
        click(R.id.text_eltetec_offerwall_question_ad);
        assertEquals(app.getString(R.string.eltetec_not_found_question_ad), ShadowToast.getTextOfLatestToast());
        pick(R.id.text_eltetec_offerwall_question_type, 0);
        assertEquals(app.getString(R.string.eltetec_offerwall_question_joined_ad_not_found), confirm());
        // Type 2 is sent as "Other" with a null ad, so it passes without one and the checks move
        // on to phone, e-mail, text and terms.
        pick(R.id.text_eltetec_offerwall_question_type, 2);
        assertEquals(app.getString(R.string.eltetec_please_insert_phone), confirm());
        type(R.id.edit_eltetec_offerwall_question_phone, "010");
        assertEquals(app.getString(R.string.eltetec_please_insert_email), confirm());
        type(R.id.edit_eltetec_offerwall_question_email, "me@example.com");
        assertEquals(app.getString(R.string.eltetec_please_insert_question), confirm());
        type(R.id.edit_eltetec_offerwall_question, "hello");
        assertEquals(app.getString(R.string.eltetec_please_agree_term), confirm());
        // Two clicks toggle the terms box on and then off again, so confirm is still refused; one
        // more click below turns it on.
        click(R.id.layout_eltetec_offerwall_question_term);
        click(R.id.layout_eltetec_offerwall_question_term);
        assertEquals(app.getString(R.string.eltetec_please_agree_term), confirm());
        assertTrue(server.inquiries.isEmpty());
        assertFalse(screen.isFinishing());

        click(R.id.layout_eltetec_offerwall_question_term);
        confirm();
        waitFor(() -> screen.isFinishing());
        assertEquals("[app1/user1/Other/null/010/me@example.com/hello]", server.inquiries.toString());
    }

    @Test
    public void serverErrorShowsItsMessageAndCloses() {
        EltetecOfferwall.getInstance().setOrientation(false); // the landscape layout
        open();
        // The server rejects this e-mail: its message becomes the toast, the screen closes and no
        // inquiry is stored.
        pick(R.id.text_eltetec_offerwall_question_type, 1);
        fill("not-an-address");
        confirm();
        waitFor(() -> screen.isFinishing());
        assertEquals("invalid e-mail: not-an-address", ShadowToast.getTextOfLatestToast());
        assertTrue(server.inquiries.isEmpty());

        // The load fails at once, giving the network-error toast and closing the screen.
        ServerApi.baseUrl = "http://127.0.0.1:1";
        open();
        waitFor(() -> screen.isFinishing());
        assertEquals(app.getString(R.string.eltetec_network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyOpensFromItAndHomeClosesBoth() {
        server.joins.add("app1/user1/tower");
        open();
        // Two round trips to history. Back yields RESULT_CANCELED and leaves this screen open;
        // home yields RESULT_OK and closes it too. The result is handed back by hand with
        // receiveResult.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            click(R.id.text_eltetec_question_history);
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(EltetecHistoryActivity.class.getName(), started.intent.getComponent().getClassName());
            EltetecHistoryActivity history = Robolectric.buildActivity(EltetecHistoryActivity.class, started.intent).setup().get();
            ListView list = history.findViewById(R.id.eltetec_history_listview);
            waitFor(() -> list.getAdapter() != null);
            // Back and home sit inside the list's views, so they are found only after the adapter
            // is set.
            list.findViewById(result == Activity.RESULT_OK ? R.id.text_eltetec_history_home : R.id.text_eltetec_history_back).performClick();
            assertTrue(history.isFinishing());
            assertEquals(result, shadowOf(history).getResultCode());
            shadowOf(screen).receiveResult(started.intent, result, null);
            assertEquals(result == Activity.RESULT_OK, screen.isFinishing());
        }
    }
}
