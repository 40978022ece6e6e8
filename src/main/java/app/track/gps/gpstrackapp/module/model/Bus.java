/*
 * A mutable holder that ties a bus code to its map marker and its latest reported location. Every
 * field starts null and is filled only through the setters, so readers must expect null.
 */
package app.track.gps.gpstrackapp.module.model;

import com.google.android.gms.maps.model.Marker;

/**
 * A live bus on the map: its code, the marker that shows it and the last location the server gave.
 */
public class Bus {

    private String code;
    private Marker marker;
    private BusLocation busLocation;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public BusLocation getBusLocation() {
        return busLocation;
    }

    public void setBusLocation(BusLocation busLocation) {
        this.busLocation = busLocation;
    }
}
