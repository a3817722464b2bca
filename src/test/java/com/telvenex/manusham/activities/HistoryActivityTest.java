/*
 * Drives the history screen, which lists a signed-in donor's received and sent requests behind a
 * Received/Sent spinner. The first test creates one request each way through the backend, checks
 * the row text, then cancels the sent one and waits for stored history to show it. The second
 * seeds HistoryFileWriterService directly and opens the screen with nothing before it. The third
 * checks the messages shown without data or without sign-in.
 */
package com.telvenex.manusham.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvenex.manusham.AppTest;
import com.telvenex.manusham.R;
import com.telvenex.manusham.fragments.HistorySentFragment;
import com.telvenex.manusham.service.HistoryFileWriterService;
import com.telvenex.services.SERVICE_CONSTANTS;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.telvenex.manusham.fragments.MessagerequestFragmentTest.sendRequestToTheOnlineDonor;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest extends AppTest {

    /**
     * Waits until the list exists, because its fragment is attached after the activity starts,
     * then builds row 0 straight from the adapter with no recycled view, so the list need not be
     * laid out.
     */
    private static View firstRow(HistoryActivity screen, int listId) {
        waitFor("the history list", () -> screen.findViewById(listId) != null);
        ListView list = (ListView) screen.findViewById(listId);
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aDonorSeesReceivedThenSentRequestsAndCancelsAPendingOne() throws Exception {
        JSONObject peer = register("History Peer", "9000000701", "O-", "Kowdiar");
        JSONObject donor = register("History Donor", "9000000702", "O-", "Thampanoor");
        DonorActivity donors = signedIn("9000000702");
        // The peer, connected as its own socket client, posts a request addressed to this donor's
        // id; the donor stores it in received history, which the next line polls for.
        peer("9000000701", new ArrayList<>()).emit("post", new JSONObject().put("url", SERVICE_CONSTANTS.REQUEST_SOCKET_PATH)
                .put("data", new JSONObject().put("from_donor", peer.get("id")).put("to", new JSONArray().put(donor.get("id")))
                        .put("bloodgroup", "O-").put("place", "Eye Hospital").put("time", System.currentTimeMillis())
                        .put("message", "Can you come?")));
        waitFor("the received request", () -> HistoryFileWriterService.getInstance().readReceived().size() == 1);
        sendRequestToTheOnlineDonor(donors, "O-", "Heart Centre");

        donors.findViewById(R.id.history).performClick();
        HistoryActivity screen = next(donors, HistoryActivity.class);

        Spinner filter = (Spinner) screen.findViewById(R.id.sp_historyfilter);
        assertEquals(View.VISIBLE, filter.getVisibility());
        assertEquals("Received", filter.getSelectedItem());
        View received = firstRow(screen, R.id.lvRecievedItem);
        assertEquals("Request for O-blood", text(received, R.id.tvBlood));
        assertEquals("History Peer", text(received, R.id.tvReqName));
        assertEquals("9000000701", text(received, R.id.tvMobileno));
        assertEquals("Eye Hospital", text(received, R.id.tvreqLocation));
        assertEquals("Can you come?", text(received, R.id.tvMessage));

        // Position 1 switches to Sent; the looper runs briefly so the fragment swap finishes
        // before the list is looked up.
        filter.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View sent = firstRow(screen, R.id.lvSentItem);
        assertEquals("Request sent for O-blood", text(sent, R.id.tvBloodgroup));
        assertEquals("Heart Centre", text(sent, R.id.tvReqLocation));
        sent.findViewById(R.id.btn_canceled).performClick();

        // Cancel is checked through stored history, not the row, and the size check shows the
        // canceled request stays a single entry rather than being added again.
        waitFor("the canceled request back in Sent history",
                () -> "canceled".equals(HistoryFileWriterService.getInstance().readSend().get(0).optString("status")));
        assertEquals(1, HistoryFileWriterService.getInstance().readSend().size());
    }

    @Test
    public void historyOpenedAloneShowsPartialAndRecycledRowsAndBackLeavesTheListInPlace() throws Exception {
        signedIn("9847000001");
        HistoryFileWriterService history = HistoryFileWriterService.getInstance();
        long now = System.currentTimeMillis();
        // Received row 21 has no message field, and the screen is expected to show an empty string
        // for it.
        history.pushMessageInReceivedFile(new JSONObject().put("id", 21).put("status", "pending").put("time", now)
                .put("createdAt", now).put("bloodgroup", "O+").put("place", "Ward 1"));
        // Sent rows are pushed pending then canceled, yet the canceled one is row 0, so the list
        // shows entries in reverse of push order.
        history.pushMessageInSendFile(new JSONObject().put("id", 22).put("status", "pending").put("time", now)
                .put("bloodgroup", "O+").put("place", "First Place").put("message", "a").put("donor_mobile", "9847000002"));
        history.pushMessageInSendFile(new JSONObject().put("id", 23).put("status", "canceled").put("time", now)
                .put("bloodgroup", "O+").put("place", "Second Place").put("message", "b").put("donor_mobile", "9847000002"));
        // as the notification opens it: no screens before it
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();

        assertEquals("", text(firstRow(screen, R.id.lvRecievedItem), R.id.tvMessage));
        ((Spinner) screen.findViewById(R.id.sp_historyfilter)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View row = firstRow(screen, R.id.lvSentItem);
        assertEquals("CANCELED", text(row, R.id.btn_accept));
        ListView sent = (ListView) screen.findViewById(R.id.lvSentItem);
        // Passing row back as the convertView mimics scrolling: the adapter must overwrite every
        // field, so a recycled CANCELED row reads Pending for the pending request.
        row = sent.getAdapter().getView(1, row, sent);
        assertEquals("First Place", text(row, R.id.tvReqLocation));
        assertEquals("Pending", text(row, R.id.btn_accept));

        // Back must finish the activity rather than pop a fragment, so the back stack count and
        // the Sent fragment in the history frame stay as they were.
        int shown = screen.getSupportFragmentManager().getBackStackEntryCount();
        screen.onBackPressed();

        assertTrue(screen.isFinishing());
        assertEquals(shown, screen.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.historyframe) instanceof HistorySentFragment);
    }

    @Test
    public void withoutDataOrWithoutSignInHistoryOnlySaysSo() throws Exception {
        // No one is signed in and nothing is stored, so the screen shows the no-data message.
        DonorActivity donors = launch(DonorActivity.class);
        donors.findViewById(R.id.history).performClick();
        HistoryActivity screen = next(donors, HistoryActivity.class);
        assertEquals("There is no data to view", ((TextView) screen.findViewById(R.id.alertMessage)).getText().toString());

        // With a stored sent entry but still no sign-in, reopening history shows the sign-in
        // message and makes the filter spinner invisible.
        HistoryFileWriterService.getInstance().pushMessageInSendFile(new JSONObject().put("id", 1).put("status", "pending"));
        screen.findViewById(R.id.donor).performClick();
        donors = next(screen, DonorActivity.class);
        donors.findViewById(R.id.history).performClick();
        screen = next(donors, HistoryActivity.class);

        assertEquals("Please SignIn to view history", ((TextView) screen.findViewById(R.id.alertMessage)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.sp_historyfilter).getVisibility());
    }
}
