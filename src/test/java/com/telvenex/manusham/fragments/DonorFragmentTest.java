/*
 * Exercises the donor search form and its result page on DonorActivity. Tests fill the form
 * through shared search helpers and then read the counts and result rows. Some clear the shadow
 * active network or stop the backend so the search runs on local tables. Others cover date
 * picking, the area picker, recreation, missing fields and an empty result.
 */
package com.telvenex.manusham.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvenex.manusham.AppTest;
import com.telvenex.manusham.R;
import com.telvenex.manusham.activities.DonorActivity;
import com.telvenex.manusham.activities.SplashActivity;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DonorFragmentTest extends AppTest {
    /**
     * Each test sets this before using the helpers below, which read their views from it.
     */
    private DonorActivity screen;

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private void waitForResults() {
        waitFor("the result page", () -> view(R.id.llSearchResultScreen).getVisibility() == View.VISIBLE);
    }

    /** Name and distance text of each row of a result list. */
    private ArrayList<String> rows(int listId) {
        ListView list = (ListView) view(listId);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no convertView, so every row is read
            // even when the list is not laid out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tvFullName)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tvRange)).getText());
        }
        return rows;
    }

    @Test
    public void onlineSearchSplitsOnlineAndOfflineNearestFirstWithoutTheSignedInUser() throws Exception {
        // Four AB- donors in different areas: the signed-in one must be left out, the one with a
        // connected peer counts as online, and the other two are offline.
        register("Far Offline", "9000000201", "AB-", "Thampanoor");
        register("Near Offline", "9000000202", "AB-", "Pattom");
        register("Signed In", "9000000203", "AB-", "Medical College");
        register("Online Donor", "9000000204", "AB-", "Kowdiar");
        peer("9000000204", new ArrayList<>());
        screen = signedIn("9000000203");

        searchDonors(screen, "AB-", "patt", "10 kms");
        waitForResults();

        assertEquals("Online (1)", text(R.id.tvOnlineCount));
        assertEquals("Offline (2)", text(R.id.tvOfflineCount));
        assertEquals("[Online Donor | 2.1 kms away]", rows(R.id.searchOnlineResultList).toString());
        // Each list runs nearest first, and a distance under one kilometre reads "less than 1 km"
        // instead of a number.
        assertEquals("[Near Offline | less than 1 km, Far Offline | 3.7 kms away]", rows(R.id.searchResultList).toString());
    }

    @Test
    public void withoutNetworkTheSameSearchRunsOnTheLocalTables() {
        screen = launch(DonorActivity.class);
        // With no active network the search uses the local tables and hides the online count.
        goOffline();

        searchDonors(screen, "O+", "patt", "5 kms");
        waitForResults();

        assertEquals(View.GONE, view(R.id.tvOnlineCount).getVisibility());
        assertEquals("Offline (2)", text(R.id.tvOfflineCount));
        assertEquals("[Bindu Nair | 1.7 kms away, Anil Kumar | 2.1 kms away]", rows(R.id.searchResultList).toString());
    }

    @Test
    public void thePhoneIconOfAResultCallsTheDonor() {
        screen = launch(DonorActivity.class);
        goOffline();
        searchDonors(screen, "O+", "patt", "5 kms");
        waitForResults();

        ListView list = (ListView) view(R.id.searchResultList);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.ivPhonecall).performClick();

        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9847000002", call.getDataString());
        // the list hands the row back for the second donor when it scrolls
        list.getAdapter().getView(1, row, list).findViewById(R.id.ivPhonecall).performClick();
        assertEquals("tel:9847000001", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void anUnreachableServerFallsBackToTheLocalTables() throws Exception {
        screen = launch(DonorActivity.class);
        // The backend restarts in finally so a failed wait does not leave it down for later tests.
        stopBackend();
        try {
            searchDonors(screen, "O+", "patt", "5 kms");
            waitForResults();
        } finally {
            startBackend();
        }

        assertEquals("Offline (2)", text(R.id.tvOfflineCount));
    }

    @Test
    public void aSecondDateAndTimeReplaceTheFirst() {
        screen = launch(DonorActivity.class);
        // Tomorrow is picked first and the day after second; the field must show only the second
        // date.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(view(R.id.editText), day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_MONTH, 1);

        pickDate(view(R.id.editText), day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));

        // Calendar months start at 0, hence MONTH + 1; for example, index 2 with day 5 is expected
        // as 5/3/year.
        assertEquals(day.get(Calendar.DAY_OF_MONTH) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.YEAR)
                + " - 10 : 30 AM", text(R.id.editText));
    }

    @Test
    public void aRecreatedDonorScreenKeepsOneDonorForm() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // nextController yields the controller of the activity the splash started, so the test can
        // recreate it the way a configuration change would.
        ActivityController<DonorActivity> controller = nextController(splash, DonorActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // Recreation restores saved fragments; exactly one DonorFragment shows that the recreated
        // activity did not add a second form beside the restored one.
        long forms = controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof DonorFragment).count();
        assertEquals(1, forms);
        assertNotNull(controller.get().findViewById(R.id.llSearchScreen));
    }

    @Test
    public void withoutADateItAsksForAllFields() {
        screen = launch(DonorActivity.class);

        // The form is filled but no date is picked, so submitting shows the message and keeps the
        // form visible.
        fillSearch(screen, "O+", "patt", "5 kms");
        view(R.id.btnSubmit).performClick();

        assertEquals("please fill in all fields", text(R.id.message));
        assertEquals(View.VISIBLE, view(R.id.message).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.llSearchScreen).getVisibility());
    }

    @Test
    public void nothingFoundAtTheWidestRangeSuggestsItAndBackReturnsToTheForm() {
        screen = launch(DonorActivity.class);
        goOffline();

        // A- near kazh at 10 kms finds nothing in the local tables, so the empty-result panel
        // appears with its range text.
        searchDonors(screen, "A-", "kazh", "10 kms");
        waitForResults();

        assertEquals(View.VISIBLE, view(R.id.searchNoDataCon).getVisibility());
        assertEquals("No result found. Please search with 10 kms range", text(R.id.searchNoData));
        view(R.id.btnBackToSearch).performClick();
        assertEquals(View.VISIBLE, view(R.id.llSearchScreen).getVisibility());
        assertEquals(View.GONE, view(R.id.llSearchResultScreen).getVisibility());
    }

    @Test
    public void theAreaPickerFiltersAsYouTypeHandsTheAreaBackAndItsBackButtonCloses() {
        screen = launch(DonorActivity.class);

        // Typing KOW matches Kowdiar regardless of case; picking it hands the area back to the
        // field and removes the picker fragment.
        pickArea(screen, view(R.id.tvarea), "KOW");

        assertEquals("Kowdiar", text(R.id.tvarea));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("area_list"));
        view(R.id.tvarea).performClick();
        waitFor("the area picker", () -> screen.findViewById(R.id.ibBackBtn) != null);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("area_list"));
        // The reopened picker closes with its own back button, and the field keeps the earlier
        // area.
        tapWord(screen.findViewById(R.id.ibBackBtn));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("area_list"));
        assertEquals("Kowdiar", text(R.id.tvarea));
    }
}
