/*
 * Checks the shared ButtonGroups bar, which keeps a list of screen names as the user moves through
 * screens. Going forward appends a name and back removes the last one, and back from the first
 * screen finishes it. Each screen is also checked for having loaded an ad request into its AdView.
 */
package com.telvenex.manusham.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.AdView;
import com.telvenex.manusham.AppTest;
import com.telvenex.manusham.BaseActivity;
import com.telvenex.manusham.R;
import com.telvenex.manusham.activities.DonorActivity;
import com.telvenex.manusham.activities.HistoryActivity;
import com.telvenex.manusham.activities.UserActivity;
import com.telvenex.manusham.fragments.DonorFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonGroupsTest extends AppTest {

    private static ButtonGroups group(BaseActivity screen) {
        // Every screen includes the bar under the same id, so this works for any of them.
        return (ButtonGroups) screen.findViewById(R.id.btnGroup);
    }

    @Test
    public void theButtonsSwitchScreensWithTheirStackAndBackWalksIt() {
        DonorActivity donors = launch(DonorActivity.class);
        donors.findViewById(R.id.signin).performClick();
        UserActivity user = next(donors, UserActivity.class);
        user.findViewById(R.id.history).performClick();
        HistoryActivity history = next(user, HistoryActivity.class);
        assertEquals(Arrays.asList("donor", "user", "history"), group(history).listActivity);
        for (BaseActivity screen : new BaseActivity[]{donors, user, history}) {
            // The AdView only remembers the request it was given, so a non-null request shows that
            // each screen called loadAd.
            assertNotNull(((AdView) screen.findViewById(R.id.adView)).getLoadedRequest());
        }

        history.onBackPressed();
        // Back reopens the previous screen, and its bar has the last name removed.
        user = next(history, UserActivity.class);
        assertEquals(Arrays.asList("donor", "user"), group(user).listActivity);
        user.onBackPressed();
        donors = next(user, DonorActivity.class);
        assertEquals(Arrays.asList("donor"), group(donors).listActivity);
        // Back on the last remaining screen finishes it instead of opening another.
        donors.onBackPressed();

        assertTrue(donors.isFinishing());
        // leaving, the screen keeps its donor form in the frame
        assertTrue(donors.getSupportFragmentManager().findFragmentById(R.id.donorsearch) instanceof DonorFragment);
    }
}
