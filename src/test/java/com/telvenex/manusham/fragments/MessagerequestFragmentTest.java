/*
 * Drives the send-request form and the donor-side request handling end to end, checking what lands
 * in the stored Sent and Received histories, on the peers' sockets and in the status bar. The
 * static helper is reused by other tests: it runs a donor search, opens the request form from the
 * first online result and sends it, and it requires a signed-in DonorActivity plus an online donor
 * of the searched blood group. The receiving tests deliver a request either through a second
 * peer's socket "post" or by dispatching a SocketEvent straight into SocketService. Both then wait
 * for the notification the app posts.
 */
package com.telvenex.manusham.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.telvenex.manusham.AppTest;
import com.telvenex.manusham.R;
import com.telvenex.manusham.activities.DonorActivity;
import com.telvenex.manusham.service.HistoryFileWriterService;
import com.telvenex.services.SERVICE_CONSTANTS;
import com.telvenex.sockets.SocketEvent;
import com.telvenex.sockets.SocketService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagerequestFragmentTest extends AppTest {

    /**
     * From the search results, opens the request form of the first online donor and sends it
     * from there; an empty place first, which sends nothing.
     */
    public static void sendRequestToTheOnlineDonor(DonorActivity screen, String bloodGroup, String place) {
        searchDonors(screen, bloodGroup, "patt", "5 kms");
        ListView online = (ListView) screen.findViewById(R.id.searchOnlineResultList);
        // The row is built straight from the adapter for position 0, so the click does not depend
        // on the ListView having laid out its children.
        online.getAdapter().getView(0, null, online).findViewById(R.id.ivMessage).performClick();
        // Both checks are needed: the fragment is findable by its tag before onCreateView has
        // given it a view.
        waitFor("the request form", () -> screen.getSupportFragmentManager().findFragmentByTag("Send Request Message") != null
                && screen.getSupportFragmentManager().findFragmentByTag("Send Request Message").getView() != null);
        View form = screen.getSupportFragmentManager().findFragmentByTag("Send Request Message").getView();

        // The first submit goes in with the place still empty; idling the main looper runs any
        // posted work before the check.
        form.findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The form closes after a successful send (see the null check in the first test), so its
        // still being shown means the empty place sent nothing.
        assertTrue(form.isShown());
        ((EditText) form.findViewById(R.id.reqHospital)).setText(place);
        ((EditText) form.findViewById(R.id.messageText)).setText("Please call me");
        form.findViewById(R.id.btnSubmit).performClick();
        // Exactly one entry: the earlier empty-place submit must not have added one.
        waitFor("the request in Sent history", () -> HistoryFileWriterService.getInstance().readSend().size() == 1);
    }

    @Test
    public void aSignedInUserSendsARequestToAnOnlineDonor() throws Exception {
        register("Asked Donor", "9000000601", "AB+", "Kowdiar");
        // Null blood group and area make this a plain user rather than a donor.
        register("Asking User", "9000000602", null, null);
        List<Object[]> donorEvents = new ArrayList<>();
        // The donor is connected as a peer; each received event is recorded as an array whose
        // first element is the event name.
        peer("9000000601", donorEvents);
        DonorActivity screen = signedIn("9000000602");

        sendRequestToTheOnlineDonor(screen, "AB+", "General Hospital");

        JSONObject sent = HistoryFileWriterService.getInstance().readSend().get(0);
        assertEquals("General Hospital", sent.getString("place"));
        assertEquals("pending", sent.getString("status"));
        assertEquals("9000000601", sent.getString("donor_mobile"));
        // Sending writes only to the Sent history; the sender's Received history stays empty.
        assertTrue(HistoryFileWriterService.getInstance().readReceived().isEmpty());
        waitFor("the donor's copy", () -> donorEvents.stream().anyMatch(e -> e[0].equals("request")));
        // After the send the form fragment has been removed.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("Send Request Message"));
    }

    @Test
    public void aDonorReceivesARequestIntoHistoryAndTheStatusBar() throws Exception {
        // The returned JSONObjects carry the backend "id" that the request below uses as from_user
        // and in the "to" array.
        JSONObject donor = register("Receiving Donor", "9000000611", "B-", "Kowdiar");
        JSONObject user = register("Needing User", "9000000612", null, null);
        // the history folder is there, its files are not
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "com.telvenex.manusham").mkdirs();
        signedIn("9000000611");

        // The user's peer posts to REQUEST_SOCKET_PATH as the app would; "to" is an array, so one
        // request can name several donor ids.
        peer("9000000612", new ArrayList<>()).emit("post", new JSONObject().put("url", SERVICE_CONSTANTS.REQUEST_SOCKET_PATH)
                .put("data", new JSONObject().put("from_user", user.get("id")).put("to", new JSONArray().put(donor.get("id")))
                        .put("bloodgroup", "B-").put("place", "City Clinic").put("time", System.currentTimeMillis())
                        .put("message", "Need B- today")));

        waitFor("the request in Received history", () -> HistoryFileWriterService.getInstance().readReceived().size() == 1);
        assertEquals("City Clinic", HistoryFileWriterService.getInstance().readReceived().get(0).getString("place"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // A content intent is required so that tapping the notification opens something.
        assertNotNull(notification.contentIntent);
        // The text only has to end with the message, which allows a prefix in front of it.
        assertTrue(shadowOf(notification).getContentText().toString().endsWith("Need B- today"));
    }

    @Test
    public void aRequestWithoutADonorSenderIsNotifiedToo() throws Exception {
        // This mobile is not registered in the test, so it is an account the backend already holds
        // (the sign-up tests are refused it too).
        signedIn("9847000001");

        // Dispatching into SocketService skips the socket; from_user is an object holding only a
        // mobile, with no donor details.
        SocketService.getInstance().dispatchEvent(new SocketEvent(SocketEvent.REQUEST, new JSONObject()
                .put("message", "From a user").put("bloodgroup", "O+").put("place", "Ward 4")
                .put("from_user", new JSONObject().put("mobile", "9000000613"))));

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
    }
}
