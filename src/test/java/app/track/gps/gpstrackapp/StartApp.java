/*
 * Runs the app once end to end under Robolectric and prints what a user would see instead of
 * asserting. It loads served data from a file, sets a last location, starts the activity the
 * launcher names and answers its permission request as granted. It then advances the main looper
 * and transit.clock together in 20 ms steps. Between the two runs it prints visible texts,
 * markers, route lines and the camera. At the end it presses back and calls transit.after()
 * itself, since no rule manages the Transit here.
 */
package app.track.gps.gpstrackapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as Android would, with Robolectric as its host: the transit stand-in on its data
 * file (-Dtransit.data=FILE for another), a last known location, the launcher's activity, the
 * location permission allowed by the user, the main looper in real time; prints what the screen
 * shows after the first load and again a few polls later, then stops. Not part of the tests:
 * mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Transit transit = new Transit();
        // Reads the whole file as UTF-8; the default path is relative to the working directory, so
        // the run must start from the project root.
        transit.serve(new String(Files.readAllBytes(Paths.get(System.getProperty("transit.data", "stubs/transit/data.json"))), "UTF-8"));

        // Set before the activity starts so the first load can use it.
        Transit.lastLocation(-6.2745, 106.7005);
        Context context = RuntimeEnvironment.getApplication();

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Resolves the class from the launcher intent instead of naming MainActivity, so it
        // follows whichever activity the manifest marks as the launcher.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        // Read before granting: the permission is still missing at setup, so the activity has
        // asked, and that request's code and permissions are echoed back.
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // Granted in the shadow before the result is delivered, so any permission check made while
        // handling the result passes.
        Transit.grantLocation();
        // Supplies one PERMISSION_GRANTED per requested permission, so the result array matches
        // the request in length.
        int[] allowed = new int[asked.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, allowed);

        // Three seconds cover the first load, and six more let several polls land before the
        // second print.
        runFor(transit, 3);
        print("after the first load", controller.get());
        runFor(transit, 6);
        print("a few polls later", controller.get());

        // the back key, as a user would press it, stops the polling and closes the screen
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        transit.after();
    }

    /** Runs the main looper, and the stand-in's clock, in real time. */
    private static void runFor(Transit transit, int seconds) throws InterruptedException {
        // Each step idles the looper 20 ms, moves the clock by the same 20 ms and sleeps 20 ms so
        // network threads keep real pace; three seconds make 150 steps.
        for (int ms = 0; ms < seconds * 1000; ms += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            transit.clock.addAndGet(20);
            Thread.sleep(20);
        }
    }

    private static void print(String when, Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ", " + when + " ==");
        printTexts(activity.getWindow().getDecorView());
        // The cast relies on the launcher's activity being a FragmentActivity, which Transit.map
        // takes.
        GoogleMap map = Transit.map((FragmentActivity) activity);
        for (Marker marker : map.getMarkers()) {
            System.out.println("marker: " + marker.getTitle() + " " + marker.getPosition()
                    + (marker.isInfoWindowShown() ? " (info window open)" : ""));
        }
        for (Polyline line : map.getPolylines()) {
            // The mask drops the alpha byte so the colour prints as six hex digits, for example
            // #9c27b0 for the route purple.
            System.out.println("route: " + line.getPoints() + String.format(" colour #%06x", line.getColor() & 0xffffff));
        }
        System.out.println("camera: " + map.getCameraTarget() + " zoom " + map.getCameraZoom());
    }

    private static void printTexts(View view) {
        // Only visible, non-empty TextViews are printed; the walk is depth-first in child order,
        // so texts appear in layout order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
