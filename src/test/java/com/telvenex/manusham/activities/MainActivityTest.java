/*
 * Checks that MainActivity's tabbed fragments and a few other views inflate and hold the expected
 * fragments. Each test launches the donor screen, builds MainActivity, and switches
 * FragmentTabHost tabs by tag, reading back the fragment each tag attaches.
 */
package com.telvenex.manusham.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;

import com.telvenex.manusham.AppTest;
import com.telvenex.manusham.R;
import com.telvenex.manusham.fragments.DonorFragment;
import com.telvenex.manusham.fragments.HistoryTabFragment;
import com.telvenex.manusham.fragments.SentItemExpandedFragment;
import com.telvenex.manusham.fragments.SignInFragment;
import com.telvenex.manusham.view.Footer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /**
     * Asserts that the tag has a tab spec before switching, so a wrong tag fails with its name
     * instead of a null fragment; the looper is idled because the tab switch commits its fragment
     * transaction asynchronously.
     */
    private static Fragment tab(Fragment tabbed, String tag) {
        FragmentTabHost tabs = (FragmentTabHost) tabbed.getView().findViewById(R.id.fragmentTabHost);
        assertNotNull(tag, shadowOf(tabs).getSpecByTag(tag));
        tabs.setCurrentTabByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        return tabbed.getChildFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void theMainScreenShowsTheDonorsAndSignInTabs() {
        launch(DonorActivity.class);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Fragment screen = main.getSupportFragmentManager().findFragmentByTag("main");
        assertTrue(screen.isVisible());
        assertTrue(tab(screen, "DONOR_TAB1") instanceof DonorFragment);
        assertTrue(tab(screen, "SIGN_IN_TAB2") instanceof SignInFragment);
    }

    @Test
    public void theHistoryTabsTheFooterAndTheExpandedSentItemInflate() {
        launch(DonorActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // executePendingTransactions applies the replace at once, so the history fragment has a
        // view before its tabs are read; the test relies on getInstance returning the fragment
        // just committed.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, HistoryTabFragment.getInstance(), "tabs").commit();
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment history = HistoryTabFragment.getInstance();
        assertNotNull(tab(history, "RECIEVED"));
        assertNotNull(tab(history, "SENT"));
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, SentItemExpandedFragment.getInstance()).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(SentItemExpandedFragment.getInstance().getView());
        // A Footer built directly with a null attribute set must keep the activity as its context.
        assertEquals(main, new Footer(main, null).getContext());
    }
}
