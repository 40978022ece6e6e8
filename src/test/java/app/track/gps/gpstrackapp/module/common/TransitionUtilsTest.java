/*
 * Checks that TransitionUtils.animateMarkerToICS moves a marker along the straight line its linear
 * interpolator gives, and that the marker ends exactly on the target once the 700 ms are over.
 * Robolectric's main looper is stepped in 10 ms slices to drive the animation.
 */
package app.track.gps.gpstrackapp.module.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.track.gps.gpstrackapp.module.LatLngInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class TransitionUtilsTest {

    @Test
    public void markerGlidesInAStraightLineAndEndsAtTheTarget() {
        ShadowChoreographer.setPaused(true);
        Marker marker = new GoogleMap().addMarker(new MarkerOptions().position(new LatLng(-6.3, 106.6)));
        LatLng target = new LatLng(-6.1, 106.8);
        TransitionUtils.animateMarkerToICS(marker, target, new LatLngInterpolator.Linear(), 700);
        for (int ms = 0; ms < 350; ms += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // on the straight line from start to target, about halfway (a frame or two behind)
        double along = marker.getPosition().latitude + 6.3;
        // Both coordinates change by 0.2°, so every point on the line has equal offsets from the
        // start. At 350 of 700 ms the offset is about 0.1.
        assertEquals(along, marker.getPosition().longitude - 106.6, 1e-9);
        assertEquals(0.1, along, 0.02);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A delta of 0 requires the last frame to set the target itself, not a nearby interpolated
        // value. Together the two waits pass 750 ms, beyond the 700 ms duration.
        assertEquals(target.latitude, marker.getPosition().latitude, 0);
        assertEquals(target.longitude, marker.getPosition().longitude, 0);
    }
}
