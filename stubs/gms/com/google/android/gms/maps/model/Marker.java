// Stand-in for Google Maps (stubs/gms): only the members the app calls.
package com.google.android.gms.maps.model;

/** A marker on the map: its title and a position that a drag moves. */
public final class Marker {
    private LatLng position;
    private final String title;

    public Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }
}
