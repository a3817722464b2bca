/*
 * Runs the sign-in screen's flows on UserActivity: signing in by mobile, refusing empty or unknown
 * numbers, and signing up as a donor or as a plain user. Each test starts from the @Before step,
 * which opens UserActivity through the sign-in button of DonorActivity. Success is judged by the
 * "Profile" fragment becoming visible, and failure by an error on a field or a toast plus a null
 * client in SocketClient. Create-new-account swaps in the registration fields on the same screen,
 * and ticking cbUserAgreed is what makes the sign-up a donor one.
 */
package com.telvenex.manusham.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvenex.manusham.AppTest;
import com.telvenex.manusham.R;
import com.telvenex.manusham.activities.DonorActivity;
import com.telvenex.manusham.activities.UserActivity;
import com.telvenex.sockets.SocketClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInFragmentTest extends AppTest {
    private UserActivity screen;

    /**
     * Runs before every test, so each one starts on a fresh UserActivity with no client signed in.
     */
    @Before
    public void openSignIn() {
        DonorActivity donors = launch(DonorActivity.class);
        donors.findViewById(R.id.signin).performClick();
        screen = next(donors, UserActivity.class);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * Both conditions are needed: the fragment can exist under its tag before it is shown.
     */
    private Fragment waitForProfile() {
        waitFor("the profile", () -> screen.getSupportFragmentManager().findFragmentByTag("Profile") != null
                && screen.getSupportFragmentManager().findFragmentByTag("Profile").isVisible());
        return screen.getSupportFragmentManager().findFragmentByTag("Profile");
    }

    @Test
    public void signInByMobileOpensTheProfile() {
        // An account already held by the backend; it is not registered in this test.
        type(R.id.etSignInPhone, "9847000002");
        view(R.id.btnSignIn).performClick();

        View profile = waitForProfile().getView();
        assertEquals("Bindu Nair", ((TextView) profile.findViewById(R.id.tvFullName)).getText().toString());
        assertEquals("9847000002", ((TextView) profile.findViewById(R.id.tvMobile)).getText().toString());
    }

    @Test
    public void anEmptyOrUnknownMobileDoesNotSignIn() {
        view(R.id.btnSignIn).performClick();
        // An empty number is refused on the device before any request goes out.
        assertEquals("Please enter Mobile No.", ((EditText) view(R.id.etSignInPhone)).getError().toString());

        type(R.id.etSignInPhone, "9111111111");
        view(R.id.btnSignIn).performClick();

        waitFor("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your authentication is failed. Please check the number you have entered and try again. ",
                ShadowToast.getTextOfLatestToast());
        // After the refusal no client has been set in SocketClient.
        assertEquals(null, SocketClient.getInstance().getClient());
    }

    @Test
    public void signUpAsADonorRegistersSignsInAndOpensTheProfile() {
        view(R.id.btnCreateNewAccount).performClick();
        type(R.id.txtFullname, "New Donor");
        type(R.id.txtMobileNumber, "9000000301");
        // Ticking the box makes this a donor sign-up; the plain-user test leaves it unticked.
        view(R.id.cbUserAgreed).performClick();
        choose(view(R.id.llRegister), R.id.spinner1, "B+");
        choose(view(R.id.llRegister), R.id.spinner2, "Female");
        // Typing "medical" resolves to the "Medical College" area checked below.
        pickArea(screen, view(R.id.tvarea), "medical");
        type(R.id.txtAge, "25");
        view(R.id.btnSubmit).performClick();

        View profile = waitForProfile().getView();
        assertEquals("New Donor", ((TextView) profile.findViewById(R.id.tvFullName)).getText().toString());
        assertEquals("B+", SocketClient.getInstance().getClient().bloodgroup);
        assertEquals("Medical College", SocketClient.getInstance().getClient().area);
        // The blood-group block is shown only for a donor; a plain user gets GONE.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.bdgroupCon).getVisibility());
    }

    @Test
    public void signUpChecksNameAndMobileThenRegistersAPlainUser() {
        view(R.id.btnCreateNewAccount).performClick();
        EditText name = (EditText) view(R.id.txtFullname);
        EditText mobile = (EditText) view(R.id.txtMobileNumber);

        // The checks run in this order: name, then mobile present, then mobile length.
        view(R.id.btnSubmit).performClick();
        assertEquals("Please enter name", name.getError().toString());
        type(R.id.txtFullname, "Plain User");
        view(R.id.btnSubmit).performClick();
        assertEquals("Please enter mobile number", mobile.getError().toString());
        // Nine digits, so the length check refuses it.
        type(R.id.txtMobileNumber, "900000030");
        view(R.id.btnSubmit).performClick();
        assertEquals("Please enter valid mobile number", mobile.getError().toString());

        // A mobile the backend already holds is refused, and submit is enabled again for a retry.
        type(R.id.txtMobileNumber, "9847000001");
        view(R.id.btnSubmit).performClick();
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your authentication is failed. Please check the number you have entered and try again. ",
                ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.btnSubmit).isEnabled());

        type(R.id.txtMobileNumber, "9000000302");
        view(R.id.btnSubmit).performClick();

        View profile = waitForProfile().getView();
        assertEquals("Plain User", ((TextView) profile.findViewById(R.id.tvFullName)).getText().toString());
        assertEquals(View.GONE, profile.findViewById(R.id.bdgroupCon).getVisibility());
    }
}
