/*
 * Robolectric tests for the main map screen, opened by start() with station code "S2" unless a
 * test builds its own intent. Most tests grant location, then use polling() to wait until stations
 * are drawn and bus polling has begun. They advance the shared transit.clock to make buses move
 * and arrival times change. Markers are matched by title prefix because bus titles end with a
 * speed. stopPolling cancels the activity's timer after each test so that no poll outlives it.
 */
package app.track.gps.gpstrackapp;

import static app.track.gps.gpstrackapp.Transit.grantLocation;
import static app.track.gps.gpstrackapp.Transit.idleFor;
import static app.track.gps.gpstrackapp.Transit.locationUpdates;
import static app.track.gps.gpstrackapp.Transit.lastLocation;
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
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final Transit transit = new Transit();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Sets both fields; stopPolling reads activity, so tests that build the screen themselves
     * assign it too.
     */
    private MainActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("codes", "S2");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Live Volley threads: each request queue runs five until it is stopped. */
    private static long volleyThreads() {
        // Counts threads by class name, so it finds Volley's dispatchers whichever queue made
        // them; eachRouteIsAPurpleLine compares the result with a count taken before start.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith("com.android.volley.")).count();
    }

    /** Waits until the stations' load has started the bus polling, so that none is left in flight. */
    private GoogleMap polling() throws InterruptedException {
        GoogleMap map = map(activity);
        // A bus marker exists only after the stations have loaded and a poll has answered, which
        // is why this waits on Bus 1 rather than on a station.
        waitFor(() -> marker(map, "Bus 1") != null);
        return map;
    }

    private void waitForEta(String eta) throws InterruptedException {
        // The match is exact, so the leading space in each expected eta string matters.
        waitFor(() -> activity.etaTV.getText().toString().equals("Estimasi Waktu Kedatangan: " + eta));
    }

    private static long count(GoogleMap map, String titleStart) {
        // Matches by prefix, so "Bus 1" counts that bus whatever speed its title ends with.
        return map.getMarkers().stream().filter(marker -> marker.getTitle().startsWith(titleStart)).count();
    }

    @After
    public void stopPolling() {
        // Timer.cancel does nothing on a timer that is already cancelled, so tests that cancelled
        // it themselves are unaffected.
        activity.time.cancel();
    }

    @Test
    public void withoutPermissionAsksForLocation() {
        // Without grantLocation the screen asks for fine and coarse location, in that order.
        start();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void fabTogglesItsMenu() {
        start();
        // fab toggles the same two sub-buttons that fabb toggles on the station map.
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
        // These are parallel arrays: the i-th view must start the i-th screen with the i-th
        // "type". A 0 also covers a missing extra, because getIntExtra defaults to 0; nearLL's 1
        // is what makes BusStationActivity sort by distance.
        int[] views = {R.id.fabInfo, R.id.fabBusStop, R.id.routeLL, R.id.stopLL, R.id.nearLL};
        Class<?>[] screens = {RouteActivity.class, BusStationActivity.class, NewRouteActivity.class,
                BusStationActivity.class, BusStationActivity.class};
        int[] types = {0, 0, 0, 2, 1};
        for (int i = 0; i < views.length; i++) {
            activity.findViewById(views[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop step sees only
            // its own click.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(types[i], started.getIntExtra("type", 0));
        }
    }

    @Test
    public void backStopsPollingAndCloses() throws InterruptedException {
        grantLocation();
        // back at once, while the stations load
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // onKeyDown returns true for back, so the screen consumes the key and begins finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        GoogleMap map = map(activity);
        // Waits until two markers titled from "Halte Dua" are drawn after finishing began, so the
        // timer check below comes after the load that would start polling.
        waitFor(() -> count(map, "Halte Dua") == 2);
        try {
            // java.util.Timer throws IllegalStateException when a task is scheduled on a cancelled
            // timer, so reaching the throw means polling was never stopped.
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
    public void stoppedScreenSkipsPollsAndDestroyEndsLocation() throws InterruptedException {
        grantLocation();
        start();
        // Captures the marker object once polling is live, so its position can be compared across
        // the stop.
        Marker bus = marker(polling(), "Bus 1");
        controller.pause().stop();
        // 500 ms lets an answer already sent settle. After six minutes of clock and 2.5 s of
        // idling, Bus 1 must still be at -6.3, so no poll ran while the screen was stopped.
        idleFor(500);
        transit.clock.addAndGet(6 * 60_000);
        idleFor(2500);
        assertEquals(-6.3, bus.getPosition().latitude, 1e-9);
        // After restart the same marker object moves, which shows that buses are updated in place.
        controller.restart().resume();
        waitFor(() -> bus.getPosition().latitude > -6.25);
        // Location updates run while the screen lives and end at destroy.
        assertTrue(locationUpdates());
        controller.pause().stop().destroy();
        assertFalse(locationUpdates());
    }

    @Test
    public void userMarkerAtLastLocation() throws InterruptedException {
        grantLocation();
        // Set before start so the user marker can be placed from this location during the load.
        lastLocation(-6.25, 106.71);
        start();
        int users = 0;
        for (Marker marker : polling().getMarkers()) {
            if (marker.getTitle().equals("Posisi Anda")) {
                users++;
                assertEquals(-6.25, marker.getPosition().latitude, 1e-9);
                assertEquals(106.71, marker.getPosition().longitude, 1e-9);
            }
        }
        // Exactly one "Posisi Anda" marker must exist, so later polls add no duplicates.
        assertEquals(1, users);
    }

    @Test
    public void recenterReturnsToTheFixedCentre() throws InterruptedException {
        grantLocation();
        start();
        GoogleMap map = polling();
        // Moves and zooms away first so the recenter click has something to undo; the expected
        // target is a fixed point, not the chosen station's -6.2.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(1, 2)));
        map.animateCamera(CameraUpdateFactory.zoomTo(5));
        activity.findViewById(R.id.recenterIV).performClick();
        assertEquals(-6.272797, map.getCameraTarget().latitude, 1e-9);
        assertEquals(106.698839, map.getCameraTarget().longitude, 1e-9);
        assertEquals(12, map.getCameraZoom(), 0);
    }

    @Test
    public void stationsAreMarkersAndTheChosenOneIsOpen() throws InterruptedException {
        grantLocation();
        start();
        GoogleMap map = polling();
        // Station markers carry their code as the tag. With "codes" set to S2, only Halte Dua's
        // info window is open and the arrival-time label is visible.
        assertEquals("S1", marker(map, "Halte Satu").getTag());
        assertEquals(-6.3, marker(map, "Halte Satu").getPosition().latitude, 1e-9);
        assertEquals("S2", marker(map, "Halte Dua").getTag());
        assertTrue(map.getMarkers().stream().anyMatch(marker -> "S2".equals(marker.getTag()) && marker.isInfoWindowShown()));
        assertFalse(map.getMarkers().stream().anyMatch(marker -> "S1".equals(marker.getTag()) && marker.isInfoWindowShown()));
        assertEquals(View.VISIBLE, activity.etaTV.getVisibility());
    }

    @Test
    public void eachRouteIsAPurpleLine() throws InterruptedException {
        // Taken before start so that only the threads of this test's queues are counted.
        long threads = volleyThreads();
        grantLocation();
        start();
        GoogleMap map = polling();
        // Waits until both route shapes are drawn: one line of three points and one of two.
        waitFor(() -> map.getPolylines().stream().anyMatch(line -> line.getPoints().size() == 2)
                && map.getPolylines().stream().anyMatch(line -> line.getPoints().size() == 3));
        // the routes share one queue; the polls leave at most three more, five threads each
        activity.time.cancel();
        // Stopped queues end their threads asynchronously, so the count is awaited. The limit is
        // 20 because one route queue plus up to three poll queues makes 4 × 5 threads.
        waitFor(() -> volleyThreads() - threads <= 20);
        for (Polyline line : map.getPolylines()) {
            // Every route is drawn in the same purple, #9c27b0.
            assertEquals(Color.parseColor("#9c27b0"), line.getColor());
            List<LatLng> points = line.getPoints();
            // R 1 runs north and back, R2 east
            double[] expected = points.size() == 3 ? new double[]{-6.3, 106.7, -6.2, 106.7, -6.3, 106.7}
                    : new double[]{-6.2, 106.7, -6.2, 106.8};
            // Points are checked in order, so a route's direction matters and not only its set of
            // points.
            for (int i = 0; i < points.size(); i++) {
                assertEquals(expected[2 * i], points.get(i).latitude, 1e-9);
                assertEquals(expected[2 * i + 1], points.get(i).longitude, 1e-9);
            }
        }
    }

    @Test
    public void busesAreMarkersThatMove() throws InterruptedException {
        grantLocation();
        start();
        GoogleMap map = polling();
        // Bus 1 starts at -6.3 and passes -6.25 after six minutes. Each bus keeps a single marker,
        // counted by prefix so a change of speed in the title still counts once.
        Marker bus = marker(map, "Bus 1, Speed : 60");
        assertEquals(-6.3, bus.getPosition().latitude, 1e-9);
        transit.clock.addAndGet(6 * 60_000);
        waitFor(() -> bus.getPosition().latitude > -6.25);
        assertEquals(1, count(map, "Bus 1"));
        assertEquals(1, count(map, "Bus 2"));
    }

    @Test
    public void etaOfTheChosenStation() throws InterruptedException {
        grantLocation();
        start();
        // With the default data and station S2, B1 is 11 minutes away and B2 is 6.
        waitForEta(" B1 : 11 menit B2 : 6 menit");
    }

    @Test
    public void tappingAStationSwitchesTheEta() throws InterruptedException {
        grantLocation();
        start();
        GoogleMap map = polling();
        waitForEta(" B1 : 11 menit B2 : 6 menit");
        // Tapping Halte Satu makes it the chosen station, and the label switches to its times: B1
        // at 0 and B2 at 28 minutes.
        map.tap(marker(map, "Halte Satu"));
        waitForEta(" B1 : 0 menit B2 : 28 menit");
    }

    @Test
    public void pollingRules() throws Exception {
        // Bus 2 comes without a speed
        transit.serve(Transit.DATA.replace("\"speed\":\"30\",", ""));
        grantLocation();
        start();
        GoogleMap map = polling();
        // A bus without a speed is titled with speed 10, and its arrival reads -1 minutes.
        assertEquals(1, count(map, "Bus 2, Speed : 10"));
        waitForEta(" B1 : 11 menit B2 : -1 menit");

        // a bus first seen in a later answer gets no marker; the arrival time falls as a bus nears
        transit.serve(Transit.DATA.replace("\"code\":\"B2\"", "\"code\":\"B3\""));
        // Five minutes on the clock cut B1 from 11 to 6. B3 appears in the label, but being new in
        // a later answer it gets no marker.
        transit.clock.addAndGet(5 * 60_000);
        waitForEta(" B1 : 6 menit B3 : 1 menit");
        waitFor(() -> marker(map, "Bus 1").getPosition().latitude > -6.26);
        assertEquals(0, count(map, "Bus 3"));
    }

    @Test
    public void launcherStartDrawsStationsAndPollsBuses() throws InterruptedException {
        grantLocation();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher opens MainActivity without a "codes" extra, so stations and buses are
        // drawn, no station is chosen, and the label stays hidden.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        GoogleMap map = polling();
        assertEquals("S1", marker(map, "Halte Satu").getTag());
        assertEquals("S2", marker(map, "Halte Dua").getTag());
        assertEquals(View.GONE, activity.etaTV.getVisibility());
    }

    @Test
    public void grantAfterTheFirstStartLoadsTheMap() throws InterruptedException {
        // Built without the permission, so the first start only asks; granting afterwards and
        // reporting the result must load the map.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        grantLocation();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Runs the work the result handler posted to the main thread before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        assertEquals("Halte Dua", marker(polling(), "Halte Dua").getTitle());
    }
}
