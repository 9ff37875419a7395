/*
 * Reply holding a status, a bus tracker id and a refresh time; it has no setters, only getters.
 */
package com.ixvavex.busdriver.model;

public class StartBusResponse {
    private String status;

    private String busTrackerId;

    private int refreshTime;

    public String getStatus() {
        return status;
    }

    public String getBusTrackerId() {
        return busTrackerId;
    }

    public int getRefreshTime() {
        return refreshTime;
    }
}
