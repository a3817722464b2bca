/*
 * Checks that a GPS location fed to a signed-in donor's screen through Robolectric's shadow
 * LocationManager ends up as a location that the donor-search API reports. Each test searches a
 * small box around that location for online donors. The first waits until the donor shows up there
 * with the expected area. The second stores a location row whose coordinates are words and checks
 * that the box stays empty.
 */
package com.telvenex.manusham;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.telvenex.manusham.activities.DonorActivity;
import com.telvenex.services.SERVICE_CONSTANTS;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest extends AppTest {

    /**
     * The box spans latitude 8.56–8.58 and longitude 76.86–76.88, so the simulated locations below
     * (8.5701, 76.8702) fall inside it.
     */
    private static JSONArray onlineNearKazhakkoottam(String bloodGroup) throws Exception {
        return post(SERVICE_CONSTANTS.SEARCH_DONORS_API_PATH, new JSONObject().put("bloodgroup", bloodGroup)
                .put("latmin", 8.56).put("latmax", 8.58).put("lonmin", 76.86).put("lonmax", 76.88))
                .getJSONObject("result").getJSONArray("online");
    }

    @Test
    public void aSignedInDonorsNewFixPostsTheNearestStoredLocation() throws Exception {
        register("Moving Donor", "9000000801", "AB+", "Pattom");
        DonorActivity screen = signedIn("9000000801");
        assertEquals(0, onlineNearKazhakkoottam("AB+").length());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(8.5701);
        fix.setLongitude(76.8702);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // The post happens asynchronously, so the search is polled; its checked exception is
        // rethrown unchecked so it fits the lambda.
        waitFor("the donor found at Kazhakkoottam", () -> {
            try {
                return onlineNearKazhakkoottam("AB+").length() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("Kazhakkoottam", onlineNearKazhakkoottam("AB+").getJSONObject(0).getString("area"));
    }

    @Test
    public void aMalformedStoredLocationPostsNothing() throws Exception {
        register("Still Donor", "9000000802", "AB-", "Pattom");
        DonorActivity screen = signedIn("9000000802");
        addRow(900301, "location", new JSONObject().put("id", 93).put("district", 1).put("area", 5)
                .put("latitude", "north").put("longitude", "east"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(8.5701);
        fix.setLongitude(76.8702);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // There is no positive event to wait for, so six seconds of looper time let any scheduled
        // post run before the empty result is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(0, onlineNearKazhakkoottam("AB-").length());
    }
}
