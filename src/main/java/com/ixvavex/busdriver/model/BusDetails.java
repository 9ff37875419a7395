/*
 * Holds one bus's id and number, plus a route id and a route list that the constructor leaves
 * null. toString gives only the bus number, so anything that renders a BusDetails through toString
 * shows that number.
 */
package com.ixvavex.busdriver.model;

import java.util.ArrayList;

/**
 *Class- Bus Details.
 */
public class BusDetails {

    private String fld_bus_id;

    private String fld_bus_no;

    private String fld_route_id;

    private ArrayList<BusRoute> routeDetails;


    public String getFld_bus_id() {
        return fld_bus_id;
    }

    public String getFld_bus_no() {
        return fld_bus_no;
    }

    public String getFld_route_id() {
        return fld_route_id;
    }

    public ArrayList<BusRoute> getRouteDetails() {
        return routeDetails;
    }

    public BusDetails(String fld_bus_id, String fld_bus_no) {
        this.fld_bus_id = fld_bus_id;
        this.fld_bus_no = fld_bus_no;
    }

    @Override
    public String toString() {
        return  fld_bus_no;
    }
}
