package com.telvenex.manusham.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Distances between points, and the search box of the chosen range around a point.
 */
public class Location {
    private static final double EARTH_RADIUS_KM = 6371.0;
    private static Location ourInstance = new Location();

    // Width of the search box in km, set from the range spinner
    private double currentDiameter = 2;

    public static Location getInstance() {
        return ourInstance;
    }

    private Location() {
    }

    public void setCurrentDiameter(double km) {
        currentDiameter = km;
    }

    /**
     * Great-circle distance in miles, or in unit "K" (km) or "N" (nautical miles).
     */
    public double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
        dist = Math.toDegrees(Math.acos(Math.min(1.0, dist)));
        dist = dist * 60 * 1.1515;
        if (unit.equals("K")) {
            dist = dist * 1.609344;
        } else if (unit.equals("N")) {
            dist = dist * 0.8684;
        }
        return dist;
    }

    /**
     * A box currentDiameter km wide and high, centred on the point.
     */
    public JSONObject getLocationBoaundary(double latitude, double longitude) throws JSONException {
        double half = currentDiameter / 2;
        double latDelta = Math.toDegrees(half / EARTH_RADIUS_KM);
        double lonDelta = Math.toDegrees(half / (EARTH_RADIUS_KM * Math.cos(Math.toRadians(latitude))));

        JSONObject latBounding = new JSONObject();
        latBounding.put("latmin", latitude - latDelta);
        latBounding.put("latmax", latitude + latDelta);
        JSONObject lonBounding = new JSONObject();
        lonBounding.put("lonmin", longitude - lonDelta);
        lonBounding.put("lonmax", longitude + lonDelta);

        JSONObject boundary = new JSONObject();
        boundary.put("lat_bounding", latBounding);
        boundary.put("lon_bounding", lonBounding);
        return boundary;
    }
}
