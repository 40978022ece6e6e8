/*
 * Shows a map of bus stations, route lines and live bus markers built from JSON arrays that Volley
 * fetches over HTTP, and keeps the buses and the chosen station's arrival estimates current.
 * onCreate checks location permission, wires the buttons and rows that open other screens, starts
 * location updates, and requests stations and routes. onMapReady runs later, once getMapAsync
 * delivers the map; it stores the map and requests stations and routes again. Each finished
 * station request schedules a repeating Timer task. That task hops to the UI thread and runs
 * schedulerTask, which animates existing bus markers and then replaces the bus and ETA queues and
 * sends their requests. The callbacks share mMap, listBus and stationCode, while isStopped and the
 * Timer's cancellation decide whether a tick does any work.
 */
package app.track.gps.gpstrackapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.track.gps.gpstrackapp.module.LatLngInterpolator;
import app.track.gps.gpstrackapp.module.common.TransitionUtils;
import app.track.gps.gpstrackapp.module.model.Bus;
import app.track.gps.gpstrackapp.module.model.BusLocation;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Map screen that draws bus stations, routes and live buses fetched over HTTP, then polls bus
 * positions and the chosen station's ETA every 2000 ms once the first station load finishes,
 * while the screen is started.
 */
public class MainActivity extends AppCompatActivity implements
        OnMapReadyCallback, LocationListener {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult before the screen is
     * recreated.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Null until onMapReady stores it; parse callbacks that run before then fail on their first
     * map call and draw nothing.
     */
    private GoogleMap mMap;

    /**
     * Returns the list of routes; loadRoute then fetches each listed code from a per-route URL
     * held in a local variable of the same name.
     */
    String urlRoute = "http://203.0.113.10/api/v1/route/all";
    /**
     * Color.parseColor reads this string in drawRoute for every route polyline, so it must stay a
     * valid hex colour string.
     */
    String lineRouteColor = "#9c27b0"; //warna ungu

    private List<MarkerOptions> listMarkerBusStation;
    private LocationManager locationManager;
    ImageView recenterIV;
    private CoordinatorLayout coordinatorLayout;
    /**
     * The current bus-position queue. It first points at the station queue when a station request
     * finishes, and schedulerTask then swaps it for a new queue on every tick.
     */
    private RequestQueue antrianRequest;
    private RequestQueue antrianRequestHalte;
    private RequestQueue antrianRequestRoute;
    /**
     * Null until schedulerTask first runs. There the stop and clear of the old queue sit in their
     * own try block, so the null case is caught and a new queue is still built.
     */
    private RequestQueue antrianRequestETA;
    private ScheduledExecutorService scheduleTaskExecutor;
    TextView etaTV;
    LinearLayout nearLL, routeLL;
    LinearLayout stopLL;
    /**
     * Null until the first bus response. parseBus uses the null to choose between creating markers
     * and moving existing ones, and schedulerTask skips animation while it is null.
     */
    List<Bus> listBus;

    private FloatingActionButton fab, fabInfo, fabBusStop, fabCheckPoint;
    /**
     * True while the info and bus-stop buttons are shown and clickable; only the main button's
     * click flips it.
     */
    boolean isOpen = false;
    Animation fab_close, fab_open, rotate_clockwise, rotate_anticlock;

    /**
     * Every repeating poll task is scheduled on this one Timer. It is cancelled on the back key
     * and in onDestroy, and scheduling on a cancelled Timer throws IllegalStateException, which
     * the finish listener avoids by returning early on a closing screen.
     */
    final Timer time = new Timer();
    /**
     * Set in onStop and cleared in onStart. Timer ticks keep firing while it is set; they just
     * skip schedulerTask.
     */
    boolean isStopped = false;

    /**
     * Last known fix from the fused client, or null if none arrived. onMapReady reads it to place
     * the user marker when the fix came before the map.
     */
    Location userLocation;
    private FusedLocationProviderClient mFusedLocationClient;

    private Double[] lastLocation;


    /**
     * requestPermissions returns at once and the grant arrives later, so on a run without
     * permission the permission block below is skipped in this call and no location updates,
     * queues or loads are set up; onRequestPermissionsResult starts the screen again once it is
     * granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Are we allowed to receive GPS or network information?
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ){
            // Asks for fine and coarse together under one request code; onRequestPermissionsResult
            // recreates the screen if any entry is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        }
        super.onCreate(savedInstanceState);

        listMarkerBusStation = new ArrayList<MarkerOptions>();

        setContentView(R.layout.activity_maps);

        SupportMapFragment mapFragment =(SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady on the UI thread, after this method has returned.
        mapFragment.getMapAsync(this);
        getSupportActionBar().hide();

        // The "codes" extra, when the launching intent has one, is the station code whose ETA is
        // polled and whose info window opens once stations are parsed; otherwise it is null.
        stationCode = getIntent().getStringExtra("codes");

        recenterIV = findViewById(R.id.recenterIV);
        fab = findViewById(R.id.fab);

        nearLL = findViewById(R.id.nearLL);
        stopLL = findViewById(R.id.stopLL);
        routeLL = findViewById(R.id.routeLL);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // This task can finish before or after onMapReady. The user marker is drawn here only if
        // the map already exists, and onMapReady draws it if the location came first, so either
        // order yields one marker.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            userLocation = location;

                            MarkerOptions item = new MarkerOptions();

                            if (mMap != null) {
                                LatLng pointLatLng = new LatLng(userLocation.getLatitude(),
                                        userLocation.getLongitude());
                                item.position(pointLatLng);
                                item.title("Posisi Anda");
                                item.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin));
                                item.anchor(0.5f, 0.5f);
                                item.rotation(0);
                                mMap.addMarker(item);
                            }
                        }
                    }
                });

        etaTV = findViewById(R.id.etaTV);


        fabInfo = findViewById(R.id.fabInfo);
        fabBusStop = findViewById(R.id.fabBusStop);
        fabCheckPoint = findViewById(R.id.fabCheckPoint);

        fab_open = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fab_close = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        rotate_clockwise = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_clockwise);
        rotate_anticlock = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_anticlock);

        coordinatorLayout = findViewById(R.id.main_layout);

        // Toggles the info and bus-stop buttons. Clickability changes with each animation so the
        // buttons respond only while they are shown.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpen){
                    fab.startAnimation(rotate_anticlock);
                    fabInfo.startAnimation(fab_close);
                    fabBusStop.startAnimation(fab_close);

                    fabInfo.setClickable(false);
                    fabBusStop.setClickable(false);

                    isOpen = false;
                } else {
                    fab.startAnimation(rotate_clockwise);
                    fabInfo.startAnimation(fab_open);
                    fabBusStop.startAnimation(fab_open);

                    fabInfo.setClickable(true);
                    fabBusStop.setClickable(true);

                    isOpen = true;
                }
            }
        });

        fabInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, RouteActivity.class);
                startActivity(intent);
            }
        });

        fabBusStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, BusStationActivity.class);
                startActivity(intent);
            }
        });

        routeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, NewRouteActivity.class);
                startActivity(intent);
            }
        });
        stopLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, BusStationActivity.class);
                // BusStationActivity gets type 2 from this row, type 1 from nearLL and no type
                // extra from fabBusStop.
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        });
        nearLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, BusStationActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Either permission is enough to enter this block. Location updates, the recenter handler,
        // the queues and the first station and route loads are all set up only inside it.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ){

            // Recentring goes to the same fixed point and zoom 12 that onMapReady uses, not to the
            // user's position. The empty catch covers a tap before the map exists, when mMap is
            // still null.
            recenterIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LatLng pointLatLng = null;
                    try {
                            pointLatLng = new LatLng(-6.272797, 106.698839);
                            mMap.moveCamera(CameraUpdateFactory.newLatLng(pointLatLng));
                            mMap.animateCamera(CameraUpdateFactory.zoomTo(12));
                    }catch (Exception ex){

                    }

                }
            });

            // Both providers report every 1000 ms or 10 m to this activity until onDestroy, and
            // onLocationChanged leaves those fixes unused. The GPS provider needs the fine
            // permission; a user may grant only the coarse one.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    1000,
                    10, this);

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        1000,
                        10, this);
            }



            // Stations get their own queue because only this queue carries the finish listener
            // that starts polling; route requests on the other queue never start it.
            antrianRequestHalte = Volley.newRequestQueue(getApplicationContext());
            antrianRequestRoute = Volley.newRequestQueue(getApplicationContext());

            // Fires for every request that finishes on this queue, success or error, and each call
            // adds another repeating task to the shared Timer, unless the screen is already
            // closing and the Timer cancelled.
            antrianRequestHalte.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                @Override
                public void onRequestFinished(Request<Object> request) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    // The first schedulerTask run treats this as the previous bus queue: it stops
                    // the station queue and then moves on to a fresh one.
                    antrianRequest = antrianRequestHalte;

                    // A delay of 0 runs the first tick at once, and later ticks follow every 2000
                    // ms on the Timer's background thread.
                    time.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Marker updates and queue creation are moved to the UI thread because
                            // the Timer thread must not touch the map; ticks while the screen is
                            // stopped are skipped.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isStopped) {
                                        schedulerTask();
                                    }
                                }
                            });

                        }
                    }, 0, 2000);
                }
            });

            loadBusStation();
            loadRoutes();

        }

    }

    //Function untuk mendapatkan koordinat bus terbaru
    private void schedulerTask() {

        // Each bus marker is animated for 700 ms with linear interpolation toward the location
        // saved by the most recent parsed bus response.
        if (listBus != null) {
            for(Bus bus : listBus) {
                    TransitionUtils.animateMarkerToICS(bus.getMarker(), new LatLng(bus.getBusLocation().getLatitude(), bus.getBusLocation().getLongitude()), new LatLngInterpolator.Linear(), 700);
            }
        }


        // Each tick creates a new Volley queue with its own dispatcher threads, so the previous
        // one is stopped and its cache cleared first. Any exception here is ignored, so the new
        // queue is still built.
        try {
            antrianRequest.stop();
            antrianRequest.getCache().clear();
        } catch (Exception e) {
            //handle if not working
        }

        antrianRequest = Volley.newRequestQueue(getApplicationContext());
        loadBus(antrianRequest);


        // Same replacement for the ETA queue; on the first tick it is still null and the catch
        // absorbs that.
        try {
            antrianRequestETA.stop();
            antrianRequestETA.getCache().clear();
        } catch (Exception e) {
            //handle if not working
        }

        antrianRequestETA = Volley.newRequestQueue(getApplicationContext());
        // With no station chosen, stationCode is null and string concatenation makes the ETA URL
        // end in the text null.
        loadETA(antrianRequestETA);


    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Every later marker and polyline call uses this stored map.
        mMap = googleMap;
        LatLng pointLatLng;
            // The camera always starts at this fixed point and zoom 12, whatever the permission or
            // user location.
            pointLatLng = new LatLng(-6.272797, 106.698839);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(pointLatLng));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(12));


        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ){

            mMap.getUiSettings().setScrollGesturesEnabled(true);
            mMap.getUiSettings().setZoomGesturesEnabled(true);

            // Stations and routes are requested again here. Responses to onCreate's requests that
            // were parsed while mMap was still null drew nothing.
            loadBusStation();
            loadRoutes();

            MarkerOptions item = new MarkerOptions();

            if (userLocation != null) {
                LatLng pointLatLng2 = new LatLng(userLocation.getLatitude(),
                        userLocation.getLongitude());
                item.position(pointLatLng2);
                item.title("Posisi Anda");
                item.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin));
                item.anchor(0.5f, 0.5f);
                item.rotation(0);

                // zIndex 2 keeps the user marker above buses (1) and stations (0).
                item.zIndex(2);

                mMap.addMarker(item);

            }
        }




    }

    /**
     * Adds the options to the map and returns the new marker; mMap must already be set.
     */
    protected Marker createbusstationmarker(MarkerOptions item) {
        return mMap.addMarker(item);
    }

    private void loadRoutes(){

        // The route list response goes to parseRoute, which sends one more request per route on
        // the same queue.
        JsonArrayRequest getRequest = new JsonArrayRequest(urlRoute,
                new Response.Listener<JSONArray>()
                {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            VolleyLog.v("Response:%n %s", response.toString(4));
                            parseRoute(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener()
                {
                    // Errors are dropped. After the retry policy gives up, the map is left without
                    // routes until onMapReady's own request.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );


        int socketTimeout = 10000;

        // Timeout 10000 ms with one retry; DefaultRetryPolicy grows the timeout by itself times
        // the backoff multiplier, so with its default of 1 the retry gets 10000 + 10000 × 1 =
        // 20000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        getRequest.setRetryPolicy(policy);

        // add it to the RequestQueue
        antrianRequestRoute.add(getRequest);
    }

    private void loadAllComponent(){
        loadBusStation();
    }

    /**
     * Fetches all stations and hands them to parseBusStation.
     */
    private void loadBusStation(){

        String urlBusStation = "http://203.0.113.10/api/v1/bus-station/all";

        // The finish listener on antrianRequestHalte fires whether this request succeeds or fails,
        // so polling starts even when stations cannot be loaded.
        JsonArrayRequest getRequest = new JsonArrayRequest(urlBusStation,
                new Response.Listener<JSONArray>()
                {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            VolleyLog.v("Response:%n %s", response.toString(4));
                            parseBusStation(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );



        int socketTimeout = 10000;

        // Same 10000 ms timeout and single retry as the route list.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        getRequest.setRetryPolicy(policy);

        // add it to the RequestQueue
        antrianRequestHalte.add(getRequest);

    }

    /**
     * The queue comes in as a parameter because schedulerTask creates a new one on every tick.
     */
    private void loadBus(RequestQueue antrianRequest){

        String urlBus = "http://203.0.113.10/api/v1/vehicle/all";

        JsonArrayRequest getRequest = new JsonArrayRequest(urlBus,
                new Response.Listener<JSONArray>()
                {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            VolleyLog.v("Response:%n %s", response.toString(4));
                            parseBus(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );

        // One retry with the timeout doubling to 60000 ms; both values exceed the 2000 ms poll
        // period, after which the next tick stops this queue.
        int socketTimeout = 30000;//30 seconds - change to what you want

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        getRequest.setRetryPolicy(policy);

        // add it to the RequestQueue
        antrianRequest.add(getRequest);

    }

    /**
     * Adds one marker per station, tagged with its code for the tap handler, and opens the info
     * window for the station named by stationCode. A missing key or a null mMap ends the loop at
     * that entry, and markers already added stay on the map.
     */
    private void parseBusStation(JSONArray result){

        try {

            for (int i = 0; i < result.length(); i++) {

                JSONObject busStation = result.getJSONObject(i);

                // Store each json item in variable
                String code = busStation.getString("code");

                String name = busStation.getString("name");
                double lat = busStation.getDouble("latitude");
                double lng = busStation.getDouble("longitude");

                MarkerOptions item = new MarkerOptions();

                LatLng pointLatLng = new LatLng(lat, lng);
                item.position(pointLatLng);
                item.title(name);
                item.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_halte));

                item.zIndex(0);


                // The tag carries the station code that the click handler reads back into
                // stationCode.
                Marker mMarker = mMap.addMarker(item);
                mMarker.setTag(code);
                // The same listener is set again for each station, and it handles taps on every
                // marker, buses and the user marker included. Those markers have no tag, so
                // getTag().toString() throws and the catch skips the ETA switch.
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    public boolean onMarkerClick(final Marker marker) {
                        try{
                            // Later ETA polls read stationCode, so this switches all following polls
                            // to the tapped station.
                            stationCode = marker.getTag().toString();
                            etaTV.setVisibility(View.VISIBLE);

                            // If no tick has run yet the ETA queue is null, stop throws, and the
                            // catch skips this immediate load; the next tick still polls the new
                            // station.
                            antrianRequestETA.stop();
                            antrianRequestETA.getCache().clear();

                            antrianRequestETA = Volley.newRequestQueue(getApplicationContext());
                            loadETA(antrianRequestETA);


                        }catch (Exception ex){

                        }
                        // Returning false leaves the map's default tap handling in place, which
                        // shows the marker's title and moves the camera to it.
                        return false;
                    }
                });


                // When stationCode is null, equals returns false for every station, so no info
                // window opens and the ETA label stays as laid out.
                if(code.equals(stationCode)){
                    mMarker.showInfoWindow();
                    etaTV.setVisibility(View.VISIBLE);
                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){

        }
    }

    /**
     * Builds one label text from all vehicles listed for the chosen station. For example, entries
     * with codes A and B and eta values 3 and 7 give the prefix followed by " A : 3 menit B : 7
     * menit", with each entry preceded by a space.
     */
    private void parseETA(JSONArray result) {

        try {

            etaTV.setVisibility(View.VISIBLE);
            String eta = "Estimasi Waktu Kedatangan: ";


            try {

                // An empty array leaves only the prefix, which still replaces the previous text.
                for (int i = 0; i < result.length(); i++) {

                    JSONObject vehicle = result.getJSONObject(i);

                    // Store each json item in variable
                    String code = vehicle.getString("code");

                    String name = vehicle.getString("name");
                    String minutes = vehicle.getString("eta");
                    eta = eta + " " + code + " : " + minutes + " menit";


                }
                // The text is set only after the whole array is read, so a missing code, name or
                // eta in any entry keeps the previous text on screen.
                etaTV.setText(eta);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }catch (Exception e)
        {

        }

    }

    /**
     * The first response creates a marker and a Bus for each vehicle. Later responses only move
     * markers whose stored code matches, ignoring case, so a vehicle absent from the first
     * response never appears.
     */
    private void parseBus(JSONArray result){
        try {

            if (listBus != null){
                for (int i = 0; i < result.length() ; i++) {
                    JSONObject vehicle = result.getJSONObject(i);

                    // Store each json item in variable
                    String code = vehicle.getString("code");

                    String name = vehicle.getString("name");
                    double lat = vehicle.getDouble("latitude");
                    double lng = vehicle.getDouble("longitude");
                    // Falls back to 10 when the speed key is missing; speed is used only in the
                    // marker title.
                    String speed = "10";
                    try {
                        speed = vehicle.getString("speed");
                    } catch(Exception e){

                    }

                    // A missing status key throws and ends this update at that vehicle; vehicles
                    // before it keep their new positions.
                    String status = vehicle.getString("status");

                    for(Bus bus: listBus){
                        if(code.equalsIgnoreCase(bus.getCode())){
                            LatLng pointLatLng = new LatLng(lat, lng);
                            Marker marker = bus.getMarker();
                            marker.setPosition(pointLatLng);
                            marker.setTitle(name + ", Speed : " + speed);

                            if(status.equalsIgnoreCase("offline") || status == null){
                                marker.setVisible(true);
                            } else{
                                marker.setVisible(true);
                            }

                            bus.setMarker(marker);
                            // The constructor takes longitude first, then latitude, here and in
                            // the first-pass branch; schedulerTask reads this location for its
                            // next animation.
                            bus.setBusLocation(new BusLocation(lng, lat));

                        }
                    }
                }
            } else {

                // listBus is assigned before the loop. A parse error partway through therefore
                // leaves a non-null partial list, and every later response takes the update
                // branch.
                listBus = new ArrayList<Bus>();

                for (int i = 0; i < result.length(); i++) {

                    JSONObject vehicle = result.getJSONObject(i);

                    // Store each json item in variable
                    String code = vehicle.getString("code");

                    String name = vehicle.getString("name");
                    double lat = vehicle.getDouble("latitude");
                    double lng = vehicle.getDouble("longitude");
                    String speed = "10";
                    try {
                        speed = vehicle.getString("speed");
                    } catch(Exception e){

                    }

                    String status = vehicle.getString("status");

                    MarkerOptions item = new MarkerOptions();

                    LatLng pointLatLng = new LatLng(lat, lng);
                    item.position(pointLatLng);
                    item.title(name + ", Speed : " + speed);
                    item.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_new_bus));
                    item.zIndex(1);
                    item.anchor(0.5f, 0.5f);
                    item.rotation(0);

                    Marker marker = mMap.addMarker(item);

                    if(status.equalsIgnoreCase("offline") || status == null){
                        marker.setVisible(true);
                    } else{
                        marker.setVisible(true);
                    }

                    Bus bus = new Bus();
                    bus.setCode(code);
                    bus.setBusLocation(new BusLocation(lng, lat));
                    bus.setMarker(marker);


                    listBus.add(bus);
                }
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Station whose ETA is polled. It comes from the intent extra, is replaced by marker taps and
     * is read each time loadETA builds a URL.
     */
    String stationCode;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Cancelling the Timer before finish stops further ticks from creating queues while the
        // screen closes; onDestroy cancels it again, which Timer permits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            time.cancel();
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int result : grantResults) {
            if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && result == PackageManager.PERMISSION_GRANTED) {
                // recreate runs onCreate again, which now finds a permission and sets up updates,
                // queues and loads. Any granted entry triggers it, so coarse alone is enough.
                recreate();
                return;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    protected void onStop(){
        super.onStop();
        // Only stops the Timer's ticks from doing work; responses to requests already sent still
        // arrive and update the map.
        isStopped = true;
    }

    @Override
    protected void onStart(){
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Stops polling and detaches this listener from both providers registered in onCreate.
        time.cancel();
        locationManager.removeUpdates(this);
    }

    /**
     * Sends one request per listed route code. A missing code ends the loop, and routes already
     * requested still get drawn.
     */
    private void parseRoute(JSONArray result){
        try {

            for(int i = 0; i < result.length(); i++){

                JSONObject route = result.getJSONObject(i);

                // Store each json item in variable
                String routeCode = route.getString("code");

                loadRoute(routeCode, i);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadRoute(String routeCode, int ind){
        // Spaces in the code are escaped as %20 below; other characters go into the URL unchanged.
        String urlRoute = "http://203.0.113.10/api/v1/route/" + routeCode;

        JsonObjectRequest getRequest = new JsonObjectRequest(urlRoute.replace(" ", "%20"), null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            VolleyLog.v("Response:%n %s", response.toString(4));
                            drawRoute(response, ind);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );


        int socketTimeout = 30000;//30 seconds - change to what you want

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        getRequest.setRetryPolicy(policy);

        // add it to the RequestQueue; all routes share the route list's queue
        antrianRequestRoute.add(getRequest);

    }

    /**
     * Draws one polyline through the route's direction points in list order, with all routes
     * sharing one colour and width 7. An entry missing a coordinate aborts that route before
     * anything is added to the map.
     */
    private void drawRoute(JSONObject result, int ind){

        List<Polyline> polylinePaths = new ArrayList<>();

        try {

            JSONArray routeArray = result.getJSONArray("direction");


            // Geodesic segments follow the earth's curvature instead of straight lines on the
            // projected map.
            PolylineOptions options = new PolylineOptions().geodesic(true)
                    .color(Color.parseColor(lineRouteColor))
                    .width(7);

            for (int z = 0; z < routeArray.length(); z++) {
                JSONObject routeObject = routeArray.getJSONObject(z);

                double lon = routeObject.getDouble("longitude");
                double lat = routeObject.getDouble("latitude");


                LatLng intLatLng = new LatLng(lat, lon);

                options.add(intLatLng);

            }
            polylinePaths.add(mMap.addPolyline(options));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the fresh queue built by schedulerTask or by the marker tap. The response's
     * vehicles array goes to parseETA, and a missing key leaves the label as it was.
     */
    private void loadETA(RequestQueue antrianRequestETA){

        // stationCode is read when the request is built, so a tap changes only later requests.
        String urlBus = "http://203.0.113.10/api/v1/vehicle/bus-station/"+stationCode;

        JsonObjectRequest getRequest = new JsonObjectRequest(urlBus, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            VolleyLog.v("Response:%n %s", response.toString(4));
                            parseETA(response.getJSONArray("vehicles"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );

        // Timeout 30000 ms with one retry at 60000 ms, as for bus positions.
        int socketTimeout = 30000;//30 seconds - change to what you want

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        getRequest.setRetryPolicy(policy);

        // add it to the RequestQueue
        antrianRequestETA.add(getRequest);

    }

}
