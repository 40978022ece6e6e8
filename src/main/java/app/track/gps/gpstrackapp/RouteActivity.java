package app.track.gps.gpstrackapp;

import android.support.v7.app.AppCompatActivity;

public class RouteActivity extends AppCompatActivity {
}
