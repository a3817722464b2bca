/*
 * One process-wide holder that forwards location reads, the settings prompt and stopping to a
 * LocationService built for the context last passed to initialize.
 */
package com.telvenex.manusham.service;

import android.content.Context;

import com.telvenex.services.LocationService;

/**
 * The app-wide fix: each screen initializes it with itself, and it reads the device through a
 * LocationService.
 */
public class LocationUpdateService {
    private static LocationUpdateService ourInstance = new LocationUpdateService();

    private LocationService locationService;

    public static LocationUpdateService getInstance() {
        return ourInstance;
    }

    private LocationUpdateService() {
    }

    /**
     * initialize must run before any other method here, as the service is null until then; each
     * call builds a new service for the given context.
     */
    public void initialize(Context context) {
        locationService = new LocationService(context);
    }

    public boolean canGetLocation() {
        return locationService.canGetLocation();
    }

    public double getLatitude() {
        return locationService.getLatitude();
    }

    public double getLongitude() {
        return locationService.getLongitude();
    }

    public void showSettingsAlert() {
        locationService.showSettingsAlert();
    }

    public void stopUsingGPS() {
        locationService.stopUsingGPS();
    }
}
