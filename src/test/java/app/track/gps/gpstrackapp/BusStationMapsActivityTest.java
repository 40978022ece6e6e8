package app.track.gps.gpstrackapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BusStationMapsActivityTest {

    private ActivityController<BusStationMapsActivity> controller;

    private BusStationMapsActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusStationMapsActivity.class)
                .putExtra("codes", "S2").putExtra("name", "Halte Dua");
        controller = Robolectric.buildActivity(BusStationMapsActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void fabMenuOpensTheOtherScreens() {
        BusStationMapsActivity activity = start();
        assertEquals("Halte Dua", ((TextView) activity.findViewById(R.id.nameTV)).getText().toString());
        activity.findViewById(R.id.fabb).performClick();
        assertTrue(activity.findViewById(R.id.fabInfo).isClickable());
        assertTrue(activity.findViewById(R.id.fabBusStop).isClickable());
        activity.findViewById(R.id.fabb).performClick();
        assertFalse(activity.findViewById(R.id.fabInfo).isClickable());
        assertFalse(activity.findViewById(R.id.fabBusStop).isClickable());

        activity.findViewById(R.id.fabInfo).performClick();
        assertEquals(RouteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.fabBusStop).performClick();
        assertEquals(BusStationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.fabMain).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void distanceIsHaversineKilometres() {
        double km = start().CalculationByDistance(new LatLng(-6, 106.7), new LatLng(-7, 106.7));
        assertEquals(111.19, km, 0.01);
    }
}
