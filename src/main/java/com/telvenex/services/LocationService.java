/*
 * Registers itself with the location manager for each enabled provider among GPS and network,
 * seeds the fix from the first last-known location found, then replaces it with each update
 * delivered to onLocationChanged. Readers poll canGetLocation and the coordinates, and
 * stopUsingGPS ends the updates for this listener.
 */
package com.telvenex.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/*
* The device's fix from the GPS or network provider, kept up to date while the service listens
* */
public class LocationService implements LocationListener
{
    /**
     * Updates arrive no more often than every 5000 ms and only after a move of at least 10 metres.
     */
    private static final long MIN_TIME_BW_UPDATES = 5000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final Context context;
    private LocationManager locationManager;
    private Location location;
    private boolean canGetLocation = false;

    public LocationService(Context context)
    {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        // GPS is tried first, so when both providers have a last-known fix the GPS one is kept.
        for (String provider : providers)
        {
            if (locationManager.isProviderEnabled(provider))
            {
                // Set before the request, so it stays true even when the permission check below
                // throws a SecurityException.
                canGetLocation = true;
                try
                {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Location lastKnown = locationManager.getLastKnownLocation(provider);
                    if (location == null && lastKnown != null)
                    {
                        location = lastKnown;
                    }
                }
                catch (SecurityException e)
                {
                    Log.d("LocationService", "" + e.getMessage());
                }
            }
        }
    }

    public boolean canGetLocation()
    {
        return canGetLocation;
    }

    public double getLatitude()
    {
        // Returns 0 when no fix is known yet; canGetLocation only says a provider is enabled, not
        // that a fix exists.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude()
    {
        return location != null ? location.getLongitude() : 0;
    }

    // Offers the location settings when no provider is on
    public void showSettingsAlert()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Location settings");
        alertDialog.setMessage("Location is not enabled. Do you want to go to the settings?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Opens the system screen where the user can switch location providers on.
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    public void stopUsingGPS()
    {
        // removeUpdates drops this listener for every provider it was registered with, so both
        // providers stop at once.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Any provider's update wins, so the fix is whichever reading arrived last, GPS or
        // network.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }
}
