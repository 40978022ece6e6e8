/*
 * Stand-in for Google Maps' Marker (Google Play services can't run here): a marker on the
 * GoogleMap stand-in, with its options, tag, title, position, visibility and info window.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final MarkerOptions options;
    private Object tag;
    private boolean visible = true;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng position) {
        // Writes into the MarkerOptions given to addMarker, so markers that share those options
        // move together, unlike in Google Maps.
        options.position = position;
    }

    public String getTitle() {
        return options.title;
    }

    public void setTitle(String title) {
        options.title = title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Only one info window is open on a map at a time. */
    public void showInfoWindow() {
        for (Marker marker : map.getMarkers()) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
