package com.ixvavex.busdriver.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * The device's location through the fused location API. It asks for no updates, so it works on a
 * thread without a Looper, and with a null Activity.
 */
public class GetLocationUsingGoogleApi {
    private LocationManager locationManager;
    private GoogleApiClient googleApiClient;

    public GetLocationUsingGoogleApi(Context context, Activity activity) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        googleApiClient.connect();
    }

    public boolean canGetLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** The last known location, or null while none is known. */
    public Location getLocation() {
        return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    }

    /** True when GPS is on; otherwise the caller asks the driver to turn it on. */
    public boolean enableGps(Activity activity, int requestCode) {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
