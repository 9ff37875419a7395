/*
 * Describes one bus route: a name, a description, end stop names, start and end coordinates and an
 * amount, all kept as strings. Only the id and name are set by the constructor. The other fields
 * stay null unless they are filled some other way, and toString returns the name.
 */
package com.ixvavex.busdriver.model;

/**
 *Class- Bus Route.
 */
public class BusRoute {

    private String fld_route_id;

    private String fld_route_name;

    private String fld_route_desc;

    private String fld_from_stop_name;

    private String fld_to_stop_name;

    /**
     * Coordinates are held as strings; parsing them to numbers falls to whoever reads them.
     */
    private String fld_start_latitude;

    private String fld_start_longitude;

    private String fld_end_latitude;

    private String fld_end_longitude;

    private String fld_amount;

    public String getFld_route_id() {
        return fld_route_id;
    }

    public String getFld_route_name() {
        return fld_route_name;
    }

    public String getFld_route_desc() {
        return fld_route_desc;
    }

    public String getFld_from_stop_name() {
        return fld_from_stop_name;
    }

    public String getFld_to_stop_name() {
        return fld_to_stop_name;
    }

    public String getFld_start_latitude() {
        return fld_start_latitude;
    }

    public String getFld_start_longitude() {
        return fld_start_longitude;
    }

    public String getFld_end_latitude() {
        return fld_end_latitude;
    }

    public String getFld_end_longitude() {
        return fld_end_longitude;
    }

    public String getFld_amount() {
        return fld_amount;
    }

    @Override
    public String toString() {
        return fld_route_name;
    }

    public BusRoute(String fld_route_id, String fld_route_name) {
        this.fld_route_id = fld_route_id;
        this.fld_route_name = fld_route_name;
    }
}
