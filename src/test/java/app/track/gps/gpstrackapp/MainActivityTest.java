package app.track.gps.gpstrackapp;

import static app.track.gps.gpstrackapp.Transit.grantLocation;
import static app.track.gps.gpstrackapp.Transit.map;
import static app.track.gps.gpstrackapp.Transit.marker;
import static app.track.gps.gpstrackapp.Transit.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.TimerTask;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final Transit transit = new Transit();

    private MainActivity activity;

    private MainActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("codes", "S2");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    /** Waits until the stations' load has started the bus polling, so that none is left in flight. */
    private GoogleMap polling() throws InterruptedException {
        GoogleMap map = map(activity);
        waitFor(() -> marker(map, "Bus 1") != null);
        return map;
    }

    @After
    public void stopPolling() {
        activity.time.cancel();
    }

    @Test
    public void withoutPermissionAsksForLocation() {
        start();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void fabTogglesItsMenu() {
        start();
        activity.findViewById(R.id.fab).performClick();
        assertTrue(activity.findViewById(R.id.fabInfo).isClickable());
        assertTrue(activity.findViewById(R.id.fabBusStop).isClickable());
        activity.findViewById(R.id.fab).performClick();
        assertFalse(activity.findViewById(R.id.fabInfo).isClickable());
        assertFalse(activity.findViewById(R.id.fabBusStop).isClickable());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        start();
        int[] views = {R.id.fabInfo, R.id.fabBusStop, R.id.routeLL, R.id.stopLL, R.id.nearLL};
        Class<?>[] screens = {RouteActivity.class, BusStationActivity.class, NewRouteActivity.class,
                BusStationActivity.class, BusStationActivity.class};
        int[] types = {0, 0, 0, 2, 1};
        for (int i = 0; i < views.length; i++) {
            activity.findViewById(views[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(types[i], started.getIntExtra("type", 0));
        }
    }

    @Test
    public void backStopsPollingAndCloses() {
        start();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        try {
            activity.time.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            throw new AssertionError("the timer still polls");
        } catch (IllegalStateException cancelled) {
            // the polling timer is cancelled
        }
    }

    @Test
    public void userMarkerAtLastLocation() throws InterruptedException {
        grantLocation();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-6.25);
        location.setLongitude(106.71);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        start();
        int users = 0;
        for (Marker marker : polling().getMarkers()) {
            if (marker.getTitle().equals("Posisi Anda")) {
                users++;
                assertEquals(-6.25, marker.getPosition().latitude, 1e-9);
                assertEquals(106.71, marker.getPosition().longitude, 1e-9);
            }
        }
        assertEquals(1, users);
    }

    @Test
    public void recenterReturnsToTheFixedCentre() throws InterruptedException {
        grantLocation();
        start();
        GoogleMap map = polling();
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(1, 2)));
        map.animateCamera(CameraUpdateFactory.zoomTo(5));
        activity.findViewById(R.id.recenterIV).performClick();
        assertEquals(-6.272797, map.getCameraTarget().latitude, 1e-9);
        assertEquals(106.698839, map.getCameraTarget().longitude, 1e-9);
        assertEquals(12, map.getCameraZoom(), 0);
    }
}
