/*
 * Moves a map marker smoothly to a new position. It drives the marker's "position" property with
 * an ObjectAnimator and hands each intermediate point to a LatLngInterpolator.
 */
package app.track.gps.gpstrackapp.module.common;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.util.Property;

import app.track.gps.gpstrackapp.module.LatLngInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Marker movement on the map.
 */
public class TransitionUtils {

    /**
     * Glides the marker from where it is to finalPosition over duration ms with a property
     * animation on the calling (main) thread, the interpolator giving each point on the way.
     */
    public static void animateMarkerToICS(Marker marker, LatLng finalPosition,
                                          final LatLngInterpolator latLngInterpolator, long duration) {
        // Adapts the interpolator to the animator: the animator supplies the eased fraction and
        // the start and end values, and the interpolator turns them into a point.
        TypeEvaluator<LatLng> evaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };
        // Property.of resolves getPosition and setPosition by reflection. Because only an end
        // value is given, the animator reads the start value from the marker when the animation
        // starts.
        Property<Marker, LatLng> position = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, position, evaluator, finalPosition);
        animator.setDuration(duration);
        animator.start();
    }
}
