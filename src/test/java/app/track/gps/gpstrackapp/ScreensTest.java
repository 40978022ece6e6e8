/*
 * Robolectric tests for the list screens, whose content view is a single ListView. list() takes
 * that ListView as the first child of the content frame. names() waits until the adapter holds the
 * expected count, because rows arrive from an asynchronous answer, and then reads them in order.
 * The tests check the served order of stations and routes, the order of the near list, and the
 * extras a station click passes on.
 */
package app.track.gps.gpstrackapp;

import static app.track.gps.gpstrackapp.Transit.grantLocation;
import static app.track.gps.gpstrackapp.Transit.lastLocation;
import static app.track.gps.gpstrackapp.Transit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Rule
    public final Transit transit = new Transit();

    private static ListView list(Activity activity) {
        // Works only because these screens set a bare ListView as their content view, which makes
        // it child 0 of android.R.id.content.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The names the screen lists, once the given number have come. */
    private static List<String> names(Activity activity, int count) throws InterruptedException {
        // Waits for an exact count, so a load that adds more or fewer rows never satisfies it.
        waitFor(() -> list(activity).getCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add((String) list(activity).getItemAtPosition(i));
        }
        return names;
    }

    @Test
    public void stationListOpensTheStationMap() throws InterruptedException {
        Activity activity = Robolectric.setupActivity(BusStationActivity.class);
        assertEquals(Arrays.asList("Halte Satu", "Halte Dua"), names(activity, 2));
        // Row 1 is Halte Dua in served order, so its code S2 and its name must reach the map
        // screen.
        shadowOf(list(activity)).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusStationMapsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("S2", started.getStringExtra("codes"));
        assertEquals("Halte Dua", started.getStringExtra("name"));
    }

    @Test
    public void nearListPutsTheNearestFirst() throws InterruptedException {
        grantLocation();
        // By latitude, -6.21 is 0.01° from Halte Dua at -6.2 and 0.09° from Halte Satu at -6.3, so
        // the expected order reverses the served one.
        lastLocation(-6.21, 106.7);
        // "type" 1 selects the near list; location is granted first because getLastLocation needs
        // it.
        Intent near = new Intent(RuntimeEnvironment.getApplication(), BusStationActivity.class).putExtra("type", 1);
        Activity activity = Robolectric.buildActivity(BusStationActivity.class, near).setup().get();
        assertEquals(Arrays.asList("Halte Dua", "Halte Satu"), names(activity, 2));
    }

    @Test
    public void routeListShowsTheRoutes() throws InterruptedException {
        assertEquals(Arrays.asList("Rute Satu", "Rute Dua"), names(Robolectric.setupActivity(RouteActivity.class), 2));
    }

    @Test
    public void newRouteScreenShowsTheRoutesToo() throws InterruptedException {
        // NewRouteActivity inherits RouteActivity unchanged, so it must list the same routes.
        assertEquals(Arrays.asList("Rute Satu", "Rute Dua"), names(Robolectric.setupActivity(NewRouteActivity.class), 2));
    }
}
