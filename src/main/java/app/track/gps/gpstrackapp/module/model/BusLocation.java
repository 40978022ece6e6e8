/*
 * An immutable pair of coordinates, read back through the named getters, so only the constructor's
 * argument order needs care.
 */
package app.track.gps.gpstrackapp.module.model;

/**
 * A bus position; the constructor takes longitude first, then latitude.
 */
public class BusLocation {

    private final double longitude;
    private final double latitude;

    public BusLocation(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
