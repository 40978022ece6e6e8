package app.track.gps.gpstrackapp;

import android.support.v7.app.AppCompatActivity;

public class BusStationActivity extends AppCompatActivity {
}
