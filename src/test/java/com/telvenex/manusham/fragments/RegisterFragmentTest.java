/*
 * Checks the standalone Register screen opened from the action bar: it registers donors, refuses a
 * taken mobile, and refuses incomplete or unplaceable details. submit fills the whole form and
 * returns the text of the toast that answers, and it counts toasts first so that it reads only the
 * new one. Successful registrations are confirmed by a backend donor search over a small latitude
 * and longitude box, whose offline list holds the new donors.
 */
package com.telvenex.manusham.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.telvenex.manusham.AppTest;
import com.telvenex.manusham.R;
import com.telvenex.manusham.activities.DonorActivity;
import com.telvenex.manusham.activities.RegisterActivity;
import com.telvenex.services.SERVICE_CONSTANTS;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest extends AppTest {

    /**
     * Both fields are set by openForm, which each test calls first.
     */
    private RegisterActivity screen;
    private View form;

    /** Opens Register with a tap on the word of the action bar's sign button. */
    private void openForm() {
        DonorActivity donors = launch(DonorActivity.class);
        // The tap lands on the word of the sign button, not on the button as a whole.
        tapWord(donors.getSupportActionBar().getCustomView().findViewById(R.id.ibMultiSign));
        screen = next(donors, RegisterActivity.class);
        form = screen.findViewById(R.id.registerFrame);
    }

    /** Submits a donor with that mobile, area and age, and returns the toast that answers. */
    private String submit(String mobile, String area, String age) {
        ((EditText) form.findViewById(R.id.txtFullname)).setText("Registered Donor");
        ((EditText) form.findViewById(R.id.txtMobileNumber)).setText(mobile);
        choose(form, R.id.spinner1, "A-");
        choose(form, R.id.spinner2, "Male");
        pickArea(screen, form.findViewById(R.id.tvarea1), area);
        ((EditText) form.findViewById(R.id.txtAge)).setText(age);
        // Counting first lets the wait below tell a new toast from one already shown.
        int toasts = ShadowToast.shownToastCount();
        form.findViewById(R.id.btnSubmit).performClick();

        waitFor("the registration toast", () -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    private static JSONArray offlineAtThampanoor() throws Exception {
        // A search for A- donors inside the given latitude and longitude bounds; only the
        // "offline" list of the result is returned.
        return post(SERVICE_CONSTANTS.SEARCH_DONORS_API_PATH, new JSONObject().put("bloodgroup", "A-")
                .put("latmin", 8.48).put("latmax", 8.49).put("lonmin", 76.95).put("lonmax", 76.96))
                .getJSONObject("result").getJSONArray("offline");
    }

    @Test
    public void theFormRegistersADonorThenAnotherOnTheClearedForm() throws Exception {
        openForm();
        // The expected text keeps its trailing space.
        assertEquals("Registration Completed. ", submit("9000000401", "thamp", "41"));
        assertEquals("9000000401", offlineAtThampanoor().getJSONObject(0).getString("mobile"));

        // The same form is filled again, which relies on the previous success having cleared it.
        assertEquals("Registration Completed. ", submit("9000000403", "thamp", "38"));
        assertEquals(2, offlineAtThampanoor().length());
    }

    @Test
    public void aMobileAlreadyRegisteredIsRefused() throws Exception {
        register("First Owner", "9000000402", null, null);
        openForm();

        assertTrue(submit("9000000402", "thamp", "41").startsWith("Registration Failed."));
        // After a refusal the submit button is enabled again, so the user can retry.
        assertTrue(form.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    public void missingOrUnplacedDonorDetailsSendNothing() throws Exception {
        openForm();
        // An empty age is caught on the device with a toast.
        assertEquals("please fill in all fields", submit("9000000404", "thamp", ""));
        // An area row the backend knows about but cannot place, so the registration fails on the
        // server side.
        addRow(900201, "area", new JSONObject().put("id", 92).put("machine_name", "nowhere").put("name", "Nowhere"));
        assertTrue(submit("9000000404", "nowh", "30").startsWith("Registration Failed."));

        // the backend has not seen the mobile: it takes it now
        register("Later Owner", "9000000404", null, null);
    }
}
