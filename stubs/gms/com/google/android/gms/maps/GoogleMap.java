// Stand-in for Google Maps (stubs/gms): only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * No map renderer runs here: nothing is drawn, the camera has nothing to move and no finger drags
 * a marker. The markers it hands out keep their title and position, which setPosition moves.
 */
public class GoogleMap {
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public void moveCamera(CameraUpdate update) {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options.getPosition(), options.getTitle());
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }
}
