/*
 * Pairs a Google Maps Marker with a bus stop id so the two travel together. Both are set in the
 * constructor and can be swapped later through setters.
 */
package com.ixvavex.busdriver.model;

import com.google.android.gms.maps.model.Marker;

public class MarkerObject {
    private Marker marker;
    private String fld_bus_stop_Id;

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public String getFld_bus_stop_Id() {
        return fld_bus_stop_Id;
    }

    public void setFld_bus_stop_Id(String fld_bus_stop_Id) {
        this.fld_bus_stop_Id = fld_bus_stop_Id;
    }

    public MarkerObject(Marker marker, String fld_bus_stop_Id) {
        this.marker = marker;
        this.fld_bus_stop_Id = fld_bus_stop_Id;
    }
}
