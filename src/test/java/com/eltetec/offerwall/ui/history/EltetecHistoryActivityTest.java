/*
 * Checks the join-history screen against the local test server: joins added to the server's list
 * appear as rows for the current user, an empty result shows the not-found view in place of the
 * list, and an unreachable server raises the network-error toast. Each test opens the screen
 * through open(), which passes the user info held by the EltetecOfferwall singleton, and then
 * polls with waitFor because the rows and the toast arrive asynchronously.
 */
package com.eltetec.offerwall.ui.history;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltetec.offerwall.EltetecOfferwall;
import com.eltetec.offerwall.OfferwallTestBase;
import com.eltetec.offerwall.R;
import com.eltetec.offerwall.utils.loader.ServerApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EltetecHistoryActivityTest extends OfferwallTestBase {
    /**
     * Builds the activity through setup() with the userInfo extra, so the screen loads for
     * whichever user the base class set up; any change to the server or its address must be made
     * before this call.
     */
    private EltetecHistoryActivity open() {
        Intent intent = new Intent(app, EltetecHistoryActivity.class).putExtra("userInfo", EltetecOfferwall.getInstance().getUserInfo());
        return Robolectric.buildActivity(EltetecHistoryActivity.class, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsTheUsersJoinsFromTheServer() {
        // The user2 entry checks that the history is filtered by user: only user1's two joins come
        // back, which with the footer gives an adapter count of 3.
        server.joins.add("app1/user1/tower");
        server.joins.add("app1/user2/tower");
        server.joins.add("app1/user1/garden");
        ListView list = open().findViewById(R.id.eltetec_history_listview);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount()); // two rows and the footer
        // Row 1 is the garden join, the second of user1's entries, so rows keep the order the
        // server returned them in.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Word Garden", text(row, android.R.id.text1));
        assertEquals("+100 points", text(row, android.R.id.text2));
    }

    @Test
    public void noneShowsTheEmptyViewAndAnErrorAToast() {
        // No joins are added in this test, so the server answers with an empty history.
        EltetecHistoryActivity history = open();
        View empty = history.findViewById(R.id.text_eltetec_history_not_found);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, history.findViewById(R.id.eltetec_history_listview).getVisibility());

        // Nothing listens on port 1 of the loopback address, so the second screen's request fails
        // and only then does the error toast appear.
        ServerApi.baseUrl = "http://127.0.0.1:1";
        open();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.eltetec_network_error), ShadowToast.getTextOfLatestToast());
    }
}
