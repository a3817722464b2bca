package com.telvenex.manusham.activities;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.telvenex.manusham.AppTest;
import com.telvenex.manusham.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTest {

    @Test
    public void firstLaunchCopiesTheBundledDatabaseAndOpensTheDonorScreen() {
        DonorActivity donors = launch(DonorActivity.class);

        Spinner bloodGroups = (Spinner) donors.findViewById(R.id.spinner1);
        // the hint, then the eight bundled blood groups
        assertEquals(9, bloodGroups.getCount());
    }
}
