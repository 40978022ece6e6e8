/*
 * Robolectric tests for the single-station map screen, opened with station code "S2" and name
 * "Halte Dua". Each test starts the screen through start(), which keeps the controller so the
 * @After hook can tear it down. Tests that read the map grant location first, then use waitFor
 * until asynchronous answers place markers. Bus movement is checked by advancing transit.clock and
 * waiting until a marker passes a latitude.
 */
package app.track.gps.gpstrackapp;

import static app.track.gps.gpstrackapp.Transit.grantLocation;
import static app.track.gps.gpstrackapp.Transit.idleFor;
import static app.track.gps.gpstrackapp.Transit.locationUpdates;
import static app.track.gps.gpstrackapp.Transit.map;
import static app.track.gps.gpstrackapp.Transit.marker;
import static app.track.gps.gpstrackapp.Transit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BusStationMapsActivityTest {

    @Rule
    public final Transit transit = new Transit();

    private ActivityController<BusStationMapsActivity> controller;

    /**
     * Every test calls this, and stop() relies on it because it reads controller.
     */
    private BusStationMapsActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusStationMapsActivity.class)
                .putExtra("codes", "S2").putExtra("name", "Halte Dua");
        controller = Robolectric.buildActivity(BusStationMapsActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void stop() {
        // pollingWaitsWhileStoppedAndLocationEndsWithTheScreen destroys the screen itself, so
        // teardown drives the lifecycle only when the screen is still alive.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void showsTheStation() throws InterruptedException {
        grantLocation();
        GoogleMap map = map(start());
        // The station marker appears only after an asynchronous answer, so it is awaited before
        // its position is read; the camera target asserted next is not the station's position.
        waitFor(() -> marker(map, "Halte Dua") != null);
        assertEquals(-6.2, marker(map, "Halte Dua").getPosition().latitude, 1e-9);
        assertEquals(-6.276735, map.getCameraTarget().latitude, 1e-9);
        assertEquals(106.713551, map.getCameraTarget().longitude, 1e-9);
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void busesOfTheStationMove() throws InterruptedException {
        grantLocation();
        GoogleMap map = map(start());
        // Waiting for Bus 2 ensures the poll answer has arrived. Bus 1's title carries its speed
        // of 60, it starts at -6.3, and after six minutes on the clock it must be north of -6.25.
        waitFor(() -> marker(map, "Bus 2, Speed : 30") != null);
        Marker bus = marker(map, "Bus 1, Speed : 60");
        assertEquals(-6.3, bus.getPosition().latitude, 1e-9);
        transit.clock.addAndGet(6 * 60_000);
        waitFor(() -> bus.getPosition().latitude > -6.25);
        // Three markers means the station plus two buses, so a move updates an existing bus marker
        // rather than adding one.
        assertEquals(3, map.getMarkers().size());
    }

    @Test
    public void standingBusIsDrawn() throws Exception {
        // Bus 2's speed is set to zero; Bus 1 is awaited by title prefix because the title ends
        // with the speed.
        transit.serve(Transit.DATA.replace("\"speed\":\"30\"", "\"speed\":\"0\""));
        grantLocation();
        GoogleMap map = map(start());
        waitFor(() -> marker(map, "Bus 1") != null);
        transit.clock.addAndGet(6 * 60_000);
        waitFor(() -> marker(map, "Bus 1").getPosition().latitude > -6.25);
        // The expected latitude is 8 km north of -6.3. At 111.19 km per degree, 8 / 111.19 ≈
        // 0.072, which gives about -6.228 within 0.001.
        assertEquals(-6.3 + 8 / 111.19, marker(map, "Bus 2, Speed : 0").getPosition().latitude, 1e-3);
    }

    @Test
    public void pollingWaitsWhileStoppedAndLocationEndsWithTheScreen() throws InterruptedException {
        grantLocation();
        start();
        // left at once, mostly before the station's answer arrives; a poll already sent may answer
        controller.pause().stop();
        GoogleMap map = map(controller.get());
        // The station answer still arrives while the screen is stopped, so the map has content for
        // the checks below.
        waitFor(() -> marker(map, "Halte Dua") != null);
        // Half a second lets an answer already in flight land. Six minutes of clock then pass with
        // 3.5 s of real idling, and Bus 1 must be absent or still near -6.3, which shows no new
        // poll moved it.
        idleFor(500);
        transit.clock.addAndGet(6 * 60_000);
        idleFor(3500);
        Marker bus = marker(map, "Bus 1");
        assertTrue(bus == null || bus.getPosition().latitude < -6.29);
        // After restart, polling must resume so that Bus 1 appears and passes -6.25. Location
        // updates stay on until destroy turns them off.
        controller.restart().resume();
        waitFor(() -> marker(map, "Bus 1") != null && marker(map, "Bus 1").getPosition().latitude > -6.25);
        assertTrue(locationUpdates());
        controller.pause().stop().destroy();
        assertFalse(locationUpdates());
    }

    @Test
    public void fabMenuOpensTheOtherScreens() {
        BusStationMapsActivity activity = start();
        // nameTV shows the "name" extra from the intent.
        assertEquals("Halte Dua", ((TextView) activity.findViewById(R.id.nameTV)).getText().toString());
        // fabb toggles the menu: the first click makes both sub-buttons clickable, and the second
        // makes them unclickable again.
        activity.findViewById(R.id.fabb).performClick();
        assertTrue(activity.findViewById(R.id.fabInfo).isClickable());
        assertTrue(activity.findViewById(R.id.fabBusStop).isClickable());
        activity.findViewById(R.id.fabb).performClick();
        assertFalse(activity.findViewById(R.id.fabInfo).isClickable());
        assertFalse(activity.findViewById(R.id.fabBusStop).isClickable());

        // performClick calls the listener whether or not the view is clickable, so the sub-buttons
        // can still be exercised with the menu closed.
        activity.findViewById(R.id.fabInfo).performClick();
        assertEquals(RouteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.fabBusStop).performClick();
        assertEquals(BusStationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // fabMain goes back to MainActivity in a fresh task, carrying this station's code, and
        // finishes this screen.
        activity.findViewById(R.id.fabMain).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertEquals("S2", main.getStringExtra("codes"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void distanceIsHaversineKilometres() {
        // One degree along a meridian is 6371 km × π / 180 ≈ 111.19 km, so the method returns
        // kilometres.
        double km = start().CalculationByDistance(new LatLng(-6, 106.7), new LatLng(-7, 106.7));
        assertEquals(111.19, km, 0.01);
    }
}
