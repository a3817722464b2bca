/*
 * Checks that a connectivity broadcast updates the network flag of the fragment the donor screen
 * shows. The test clears the shadow ConnectivityManager's active network, broadcasts
 * CONNECTIVITY_ACTION and idles the looper so the receiver runs. It then restores the saved
 * network and expects the flag to be true again.
 */
package com.telvenex.manusham.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telvenex.manusham.AppTest;
import com.telvenex.manusham.activities.DonorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationFragmentTest extends AppTest {

    @Test
    public void aConnectivityChangeReachesTheVisibleFragment() {
        DonorActivity screen = launch(DonorActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is saved so the second broadcast can restore it.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        ApplicationFragment visible = (ApplicationFragment) screen.getVisibleFragment();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(visible.booNetworkAvailable);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible.booNetworkAvailable);
    }
}
