/*
 * Exercises the profile screen of a signed-in donor: editing and saving every field, abandoning
 * changes, and the checks that block a save. openProfile must run first because it registers the
 * donor, signs in, opens UserActivity and switches the Profile fragment into edit mode, filling
 * the screen and profile fields. A save is confirmed only through SocketClient's client object,
 * which is replaced when the profile event comes back, so each test waits on its fullname. The
 * camera and gallery are other programs, so their results are handed to the activity with
 * receiveResult.
 */
package com.telvenex.manusham.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvenex.auth.vo.User;
import com.telvenex.manusham.AppTest;
import com.telvenex.manusham.R;
import com.telvenex.manusham.activities.DonorActivity;
import com.telvenex.manusham.activities.UserActivity;
import com.telvenex.sockets.SocketClient;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest extends AppTest {
    /**
     * Set by openProfile, as is profile; they are null until it has run.
     */
    private UserActivity screen;
    private View profile;

    /** A signed-in donor opens Sign in, which shows the profile. */
    private void openProfile(String mobile) throws Exception {
        // No age is given, so the 30 checked later is whatever age the register helper stores.
        register("Profile Donor", mobile, "O-", "Pattom");
        DonorActivity donors = signedIn(mobile);
        // For a signed-in donor the sign-in button opens UserActivity on the Profile fragment.
        donors.findViewById(R.id.signin).performClick();
        screen = next(donors, UserActivity.class);
        profile = screen.getSupportFragmentManager().findFragmentByTag("Profile").getView();
        // The edit button turns the profile fields editable; clicking it a second time turns
        // editing off again.
        profile.findViewById(R.id.iveditBtn).performClick();
    }

    private EditText field(int id) {
        return (EditText) profile.findViewById(id);
    }

    @Test
    public void savePostsTheChangesAndTheProfileEventRefreshesTheClient() throws Exception {
        openProfile("9000000501");
        assertEquals("Profile Donor", field(R.id.tvFullName).getText().toString());
        assertEquals("30", field(R.id.tvAge).getText().toString());

        field(R.id.tvFullName).setText("Changed Donor");
        field(R.id.tvAge).setText("45");
        choose(profile, R.id.spinnerBloodGroup, "A+");
        // Typing "kowd" in the area picker resolves to Kowdiar, as checked below.
        pickArea(screen, profile.findViewById(R.id.tvArea), "kowd");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Calendar.MONTH is zero-based and is passed through as it stands; the expected text adds
        // 1, so MONTH 2 shows as "03" in a dd/MM/yyyy string.
        pickDate(field(R.id.etLastDate), lastMonth.get(Calendar.YEAR), lastMonth.get(Calendar.MONTH), 1);
        // the camera is another program: the host hands its result in
        shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        profile.findViewById(R.id.cameraBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
        // The camera returns its picture as a Bitmap in the "data" extra; this one is 120 wide and
        // 160 high.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888));
        // The result is answered against the intent the activity actually started, which is what
        // reaches its onActivityResult.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, photo);
        profile.findViewById(R.id.savebutton).performClick();

        waitFor("the refreshed client", () -> "Changed Donor".equals(SocketClient.getInstance().getClient().fullname));
        User client = SocketClient.getInstance().getClient();
        assertEquals(45, (int) client.age);
        assertEquals("A+", client.bloodgroup);
        assertEquals("Kowdiar", client.area);
        assertEquals("01/" + String.format("%02d/%d", lastMonth.get(Calendar.MONTH) + 1, lastMonth.get(Calendar.YEAR)),
                client.getLastDonatedDate());
        assertTrue(client.haveProfilePic());
        // The stored picture is 100 wide, not 120, so saving rescales it.
        assertEquals(100, client.profile().getWidth());
    }

    @Test
    public void anAbandonedAreaAndAnUnreadablePhotoAreNotSaved() throws Exception {
        openProfile("9000000503");
        pickArea(screen, profile.findViewById(R.id.tvArea), "kowd");
        // Toggling edit off and on abandons the area picked above, so the client keeps "Pattom".
        profile.findViewById(R.id.iveditBtn).performClick();
        profile.findViewById(R.id.iveditBtn).performClick();

        // a picked image that the host can't resolve to a file
        profile.findViewById(R.id.cameraBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gallery).performClick();
        // A content URI that nothing in the test resolves to a file, so no picture is saved.
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        field(R.id.tvFullName).setText("Stayed Donor");
        profile.findViewById(R.id.savebutton).performClick();

        waitFor("the refreshed client", () -> "Stayed Donor".equals(SocketClient.getInstance().getClient().fullname));
        assertEquals("Pattom", SocketClient.getInstance().getClient().area);
        assertFalse(SocketClient.getInstance().getClient().haveProfilePic());
    }

    @Test
    public void saveChecksTheNameAndTheDonorsAge() throws Exception {
        openProfile("9000000502");
        View save = profile.findViewById(R.id.savebutton);

        field(R.id.tvFullName).setText("");
        save.performClick();
        assertEquals("Please Enter Name", field(R.id.tvFullName).getError().toString());
        field(R.id.tvFullName).setText("Young Donor");
        field(R.id.tvAge).setText("17");
        save.performClick();
        // Age 17 is refused for a donor, after the empty name was refused first.
        assertEquals("Please Enter Valid Age", field(R.id.tvAge).getError().toString());

        // The save button stays visible, so the screen is still in edit mode; the client's name
        // shows nothing was saved.
        assertEquals(View.VISIBLE, save.getVisibility());
        assertNotEquals("Young Donor", SocketClient.getInstance().getClient().fullname);
    }
}
