// Stand-in for Google Play services (stubs/gms): only the members the app calls.
package com.google.android.gms.location;

/** Location comes from Android's last known locations here, so the priority changes nothing. */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
