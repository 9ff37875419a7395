/*
 * Mutable record for one bus stop: id, name and coordinates, set one by one through setters after
 * the default constructor.
 */
package com.ixvavex.busdriver.model;

public class StopDetails {
    private String fld_bus_stop_Id;
    private String fld_bus_stop_name;
    /**
     * Coordinates are boxed Double, so they may be null; unboxing a null one into a double throws
     * NullPointerException.
     */
    private Double fld_latitude;
    private Double fld_longitude;

    public String getFld_bus_stop_Id() {
        return fld_bus_stop_Id;
    }

    public String getFld_bus_stop_name() {
        return fld_bus_stop_name;
    }

    public Double getFld_latitude() {
        return fld_latitude;
    }

    public Double getFld_longitude() {
        return fld_longitude;
    }

    public void setFld_bus_stop_Id(String fld_bus_stop_Id) {
        this.fld_bus_stop_Id = fld_bus_stop_Id;
    }

    public void setFld_bus_stop_name(String fld_bus_stop_name) {
        this.fld_bus_stop_name = fld_bus_stop_name;
    }

    public void setFld_latitude(Double fld_latitude) {
        this.fld_latitude = fld_latitude;
    }

    public void setFld_longitude(Double fld_longitude) {
        this.fld_longitude = fld_longitude;
    }
}
