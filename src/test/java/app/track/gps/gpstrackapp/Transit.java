/*
 * Runs a TransitServer over the test data on a free loopback port for each test, with the JVM's
 * HTTP proxy properties pointing at it, then clears them and stops it afterwards. Tests move the
 * buses by setting the shared clock, and may call serve to swap in other data partway through. The
 * static helpers grant location permissions, seed the shadow LocationManager with a fix, drive
 * Robolectric's main looper until a condition holds or time passes, and fetch the map and its
 * markers from the map fragment.
 */
package app.track.gps.gpstrackapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import transit.TransitServer;

/**
 * The transit stand-in on the test's own data, with the HTTP proxy setting pointed at it, so that
 * the app's requests to its fixed address are answered here; the clock moves only when a test says.
 */
public class Transit extends ExternalResource {

    /**
     * Two stations and two buses on route "R 1", which runs 0.1 degree (11.12 km) north and back;
     * route R2 has no bus. Bus 1 (60 km/h) starts at Halte Satu, Bus 2 (30 km/h) 8 km along.
     */
    static final String DATA = "{\"stations\":["
            + "{\"code\":\"S1\",\"name\":\"Halte Satu\",\"latitude\":-6.3,\"longitude\":106.7,\"description\":\"a\"},"
            + "{\"code\":\"S2\",\"name\":\"Halte Dua\",\"latitude\":-6.2,\"longitude\":106.7,\"description\":\"b\"}],"
            + "\"routes\":[{\"code\":\"R 1\",\"name\":\"Rute Satu\",\"stations\":[\"S1\",\"S2\"],\"direction\":["
            + "{\"latitude\":-6.3,\"longitude\":106.7},{\"latitude\":-6.2,\"longitude\":106.7},{\"latitude\":-6.3,\"longitude\":106.7}]},"
            + "{\"code\":\"R2\",\"name\":\"Rute Dua\",\"stations\":[\"S2\"],\"direction\":["
            + "{\"latitude\":-6.2,\"longitude\":106.7},{\"latitude\":-6.2,\"longitude\":106.8}]}],"
            + "\"buses\":[{\"code\":\"B1\",\"route\":\"R 1\",\"plateNumber\":\"B 1\",\"name\":\"Bus 1\",\"speed\":\"60\",\"status\":\"online\",\"start\":0},"
            + "{\"code\":\"B2\",\"route\":\"R 1\",\"plateNumber\":\"B 2\",\"name\":\"Bus 2\",\"speed\":\"30\",\"status\":\"online\",\"start\":8}]}";

    /** The stand-in's clock in ms; the buses move only when a test moves it. */
    final AtomicLong clock = new AtomicLong();
    /**
     * The running server. It is null only until before runs; serve replaces it and after stops it.
     */
    private TransitServer server;

    @Override
    protected void before() throws Throwable {
        serve(DATA);
    }

    /** Serves the given data from now on, on a new server. */
    void serve(String data) throws Exception {
        // The old server is stopped first so that only one server answers. The new server reads
        // its start time from the clock's current value, so every bus begins again at its start
        // km, even though the clock is shared.
        if (server != null) {
            server.stop();
        }
        server = new TransitServer(data, clock::get);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 0 lets the system pick a free port, and start returns the one it bound, so runs
        // never collide on a fixed port. Only the http.* properties are set, so only plain HTTP
        // requests go through this proxy.
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    }

    @Override
    protected void after() {
        // Both properties are cleared so that requests from code run after this rule no longer go
        // to the stopped server's port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /**
     * Grants both fine and coarse location. FusedLocationProviderClient.getLastLocation checks for
     * either one before it reads a fix, and returns null without them.
     */
    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Gives the device a last known (GPS) location. */
    static void lastLocation(double latitude, double longitude) {
        // Only the GPS provider is seeded, and getLastLocation tries GPS first, so this fix is
        // returned ahead of any network one.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is on the wall clock (10 s is 10_000_000_000 ns), not the looper's clock. A
        // condition that never holds therefore fails with "timed out" instead of hanging.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // The condition is checked before the first idle, so one that already holds returns at
            // once. After each idle, the 20 ms sleep lets other threads, such as the server's,
            // make progress before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time. */
    static void idleFor(long millis) throws InterruptedException {
        // Reuses waitFor, so millis must stay under its 10 s cap or the wait fails as timed out.
        // For example, idleFor(500) runs about 25 rounds of 20 ms.
        long end = System.nanoTime() + millis * 1_000_000;
        waitFor(() -> System.nanoTime() > end);
    }

    /** Whether a location provider still reports to a listener. */
    static boolean locationUpdates() {
        // True while any request is registered on GPS or network. Requests on other providers are
        // not counted.
        ShadowLocationManager manager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        return !manager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()
                || !manager.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty();
    }

    /**
     * The one-element array lets the lambda store a result that a local variable couldn't hold.
     * Idling once runs the callback that getMapAsync posts, so the map is set on return. The
     * activity must hold a SupportMapFragment with id map.
     */
    static GoogleMap map(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * Returns the first marker, in the order they were added, whose title starts with titleStart,
     * or null if there is none. A marker with no title throws a NullPointerException here.
     */
    static Marker marker(GoogleMap map, String titleStart) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().startsWith(titleStart)) {
                return marker;
            }
        }
        return null;
    }
}
