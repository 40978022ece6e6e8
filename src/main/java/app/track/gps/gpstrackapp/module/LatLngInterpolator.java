/*
 * Computes a point between two map positions; TransitionUtils uses the straight-line
 * implementation to produce each frame of a marker animation.
 */
package app.track.gps.gpstrackapp.module;

import com.google.android.gms.maps.model.LatLng;

/**
 * Gives the point at a fraction of the way from a to b.
 */
public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * A straight line in latitude and longitude; fraction 0 gives a and 1 gives b exactly.
     */
    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // Takes a weighted mean of each coordinate; for example, fraction 0.25 from (0, 0) to
            // (4, 8) gives (1, 2).
            return new LatLng(a.latitude * (1 - fraction) + b.latitude * fraction,
                    a.longitude * (1 - fraction) + b.longitude * fraction);
        }
    }
}
