package org.valtebex.event;

/**
 * Closes the alert-sending screens when the address is empty; otherwise carries the chosen loss
 * address and its point.
 */
public class CloseSendEvent {
    String address;
    double lat;
    double lon;

    public CloseSendEvent(String address) {
        this.address = address;
    }

    public CloseSendEvent(String address, double lat, double lon) {
        this.address = address;
        this.lat = lat;
        this.lon = lon;
    }

    public String getAddress() {
        return address;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
