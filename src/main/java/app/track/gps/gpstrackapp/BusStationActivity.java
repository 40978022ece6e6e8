/*
 * Lists bus stations fetched as a JSON array and opens a station's map when a row is tapped.
 * onCreate builds a bare ListView with a string adapter. With "type" 1 it asks the fused location
 * client for the last location and loads once that answers; otherwise it loads at once.
 * loadBusStation sends one Volley GET, and parseBusStation fills listBusStation and then the
 * adapter from it, so list positions and adapter rows line up. userLocation is the only state the
 * sort reads, and the location callback sets it before the request is sent.
 */
package app.track.gps.gpstrackapp;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station list from bus-station/all. Opened with "type" 1 (near) it puts the stations nearest
 * to the device's last known location first; otherwise, or without a location, it keeps the
 * served order. A tap opens the station's map.
 */
public class BusStationActivity extends AppCompatActivity {

    /**
     * Holds the parsed station objects in display order. The item click reads it by the clicked
     * position, so it must be sorted before the names go into the adapter.
     */
    private final List<JSONObject> listBusStation = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Null unless the screen was opened as the near list and the fused client returned a location;
     * while it is null the served order is kept.
     */
    private Location userLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView busStationLV = new ListView(this);
        setContentView(busStationLV);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        busStationLV.setAdapter(adapter);

        busStationLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // optString does not throw on a missing key, unlike the getString call in
                // parseBusStation.
                JSONObject busStation = listBusStation.get(position);
                Intent intent = new Intent(BusStationActivity.this, BusStationMapsActivity.class);
                intent.putExtra("codes", busStation.optString("code"));
                intent.putExtra("name", busStation.optString("name"));
                startActivity(intent);
            }
        });

        // A missing "type" reads as 0, so only an explicit 1 waits for a location;
        // MainActivityTest shows that stopLL sends 2, which takes the plain path.
        if (getIntent().getIntExtra("type", 0) == 1) {
            // getLastLocation needs the location permission already granted, which is why
            // ScreensTest grants it first. The listener is bound to this activity, so it is
            // removed when the activity stops.
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // location is null when the device has no last fix; the load still
                            // runs, and parseBusStation then skips the sort.
                            userLocation = location;
                            loadBusStation();
                        }
                    });
        } else {
            loadBusStation();
        }
    }

    private void loadBusStation() {

        String urlBusStation = "http://203.0.113.10/api/v1/bus-station/all";

        JsonArrayRequest getRequest = new JsonArrayRequest(urlBusStation,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            parseBusStation(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );

        // Each attempt waits 10000 ms and one retry is allowed. With DEFAULT_BACKOFF_MULT of 1,
        // Volley doubles the timeout for the second attempt to 20000 ms.
        int socketTimeout = 10000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        getRequest.setRetryPolicy(policy);

        // A new queue is made per load; Volley delivers the answer on the main thread, so
        // parseBusStation may touch the adapter directly.
        Volley.newRequestQueue(getApplicationContext()).add(getRequest);
    }

    private void parseBusStation(JSONArray result) throws JSONException {
        // getJSONObject throws JSONException on an element that is not an object; onResponse
        // catches it, and the adapter then stays empty because names are added only after this
        // loop.
        for (int i = 0; i < result.length(); i++) {
            listBusStation.add(result.getJSONObject(i));
        }

        if (userLocation != null) {
            // Sorts ascending by metres from userLocation, so the nearest station becomes row 0,
            // and Collections.sort is stable for equal distances. In ScreensTest, from -6.21 the
            // station at -6.2 moves ahead of the one at -6.3.
            Collections.sort(listBusStation, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Float.compare(distance(a), distance(b));
                }
            });
        }

        for (JSONObject busStation : listBusStation) {
            // getString throws on a station without a name, which ends the listing at that row.
            adapter.add(busStation.getString("name"));
        }
    }

    /** Metres from the device's last known location to the station. */
    private float distance(JSONObject busStation) {
        // A one-slot array is enough: distanceBetween writes the distance in metres to index 0 and
        // fills bearings only into longer arrays.
        float[] result = new float[1];
        Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(),
                busStation.optDouble("latitude"), busStation.optDouble("longitude"), result);
        return result[0];
    }
}
