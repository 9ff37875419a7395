/*
 * Gives the device's last known latitude and longitude from LocationManager, preferring the GPS
 * provider and falling back to the network provider. canGetLocation is fixed at construction from
 * whether either provider was enabled then, while each getter reads a fresh last-known fix.
 */
package com.ixvavex.busdriver.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's location from Android's LocationManager: GPS, else network. It asks for no
 * updates, so it works on a thread without a Looper.
 */
public class GPSTracker {
    public boolean canGetLocation;
    private LocationManager locationManager;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        canGetLocation = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private Location getLocation() {
        try {
            Location location = null;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            // Network is tried only when GPS gave no fix, either because GPS is off or because it
            // has no cached location.
            if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (SecurityException e) {
            return null;
        }
    }

    public double getLatitude() {
        Location location = getLocation();
        // With no fix, latitude and longitude both read as 0.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        Location location = getLocation();
        return location == null ? 0 : location.getLongitude();
    }
}
