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

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest extends AppTest {

    /** Opens Register with a tap on the word of the action bar's sign button and submits a donor with that mobile. */
    private String registerThroughTheForm(String mobile) {
        DonorActivity donors = launch(DonorActivity.class);
        tapWord(donors.getSupportActionBar().getCustomView().findViewById(R.id.ibMultiSign));
        RegisterActivity screen = next(donors, RegisterActivity.class);
        View form = screen.findViewById(R.id.registerFrame);
        ((EditText) form.findViewById(R.id.txtFullname)).setText("Registered Donor");
        ((EditText) form.findViewById(R.id.txtMobileNumber)).setText(mobile);
        choose(form, R.id.spinner1, "A-");
        choose(form, R.id.spinner2, "Male");
        pickArea(screen, form.findViewById(R.id.tvarea1), "thamp");
        ((EditText) form.findViewById(R.id.txtAge)).setText("41");
        form.findViewById(R.id.btnSubmit).performClick();

        waitFor("the registration toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theFormRegistersADonor() throws Exception {
        assertEquals("Registration Completed. ", registerThroughTheForm("9000000401"));
        assertEquals("9000000401", post(SERVICE_CONSTANTS.SEARCH_DONORS_API_PATH, new JSONObject().put("bloodgroup", "A-")
                .put("latmin", 8.48).put("latmax", 8.49).put("lonmin", 76.95).put("lonmax", 76.96))
                .getJSONObject("result").getJSONArray("offline").getJSONObject(0).getString("mobile"));
    }

    @Test
    public void aMobileAlreadyRegisteredIsRefused() throws Exception {
        register("First Owner", "9000000402", null, null);

        assertTrue(registerThroughTheForm("9000000402").startsWith("Registration Failed."));
    }
}
