/*
 * Shows one bus station and the buses reported for it on a Google map, refreshing bus positions
 * every three seconds. onCreate reads the station code and name from the launching Intent and
 * wires a floating-button menu. Only when a location permission is held does it request location
 * updates and fetch the station with Volley. When that station request finishes, a Timer starts;
 * each tick hops to the UI thread and, unless the screen is stopped, calls schedulerTask, which
 * animates the known bus markers and fetches fresh positions on a new queue. parseBusStation and
 * parseBus add markers to the map held in mMap, and listBus carries the bus markers from one
 * response to the next, while onStop, onStart and onDestroy pause, resume and end the polling.
 */
package app.track.gps.gpstrackapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the LocationListener for both providers, so it has to be
 * unregistered in onDestroy.
 */
public class BusStationMapsActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener  {

    /**
     * Set only in onMapReady; both parse methods add markers to it, so they rely on the map being
     * ready first.
     */
    private GoogleMap mMap;
    /**
     * Station code from the Intent extra "codes"; it is appended to both API URLs and handed back
     * to MainActivity.
     */
    private String codes;
    TextView nameTV;
    private LocationManager locationManager;
    /**
     * Null until the first bus response; parseBus treats null as create markers and non-null as
     * move the existing ones.
     */
    private List<Bus> listBus;
    /**
     * Queue for bus requests; it starts as the station queue, and schedulerTask replaces it with a
     * new queue on every tick.
     */
    private RequestQueue antrianRequest;
    /**
     * Station queue whose finished listener starts polling, so it must exist before loadBusStation
     * adds to it.
     */
    private RequestQueue antrianRequestHalte;
    private LatLng latLngBusStation;
    private FloatingActionButton fabb;
    TextView etaTV;
    private CoordinatorLayout coordinatorLayout;
    Animation fab_open, fab_close, rotate_clockwise, rotate_anticlock;
    private FloatingActionButton  fabMain,
            fabInfo, fabBusStop;
    /**
     * Whether the button menu is expanded; each click on fabb flips it.
     */
    boolean isOpen = false;
    /**
     * One Timer for the activity's whole life; once cancelled in onDestroy it cannot schedule
     * again.
     */
    final Timer time = new Timer();
    /**
     * Written in onStop and onStart and read in the Runnable the Timer posts, all on the UI
     * thread.
     */
    boolean isStopped = false;
    /**
     * Set to the station position by parseBusStation; parseBus only tests it for null.
     */
    LatLng latLngBus=null;
    String name;
    private FloatingActionButton fabCheckPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_bus_station_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        getSupportActionBar().hide();


        // The launching Intent must carry extras, since getExtras returns null otherwise; a
        // missing key yields a null string.
        Bundle newBundle = getIntent().getExtras();
        codes   = newBundle.getString("codes");
        name   = newBundle.getString("name");

        fabb = findViewById(R.id.fabb);
        etaTV = findViewById(R.id.etaTV);
        nameTV = findViewById(R.id.nameTV);
        etaTV.setText("Estimasi Waktu Kedatangan Bus:\n6 menit");
        nameTV.setText(name);

        fabMain = findViewById(R.id.fabMain);
        fabInfo = findViewById(R.id.fabInfo);
        fabBusStop = findViewById(R.id.fabBusStop);

        fabCheckPoint = findViewById(R.id.fabCheckPoint);

        fab_open = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fab_close = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        rotate_clockwise = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_clockwise);
        rotate_anticlock = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_anticlock);

       coordinatorLayout = findViewById(R.id.main_layout);

        // Toggles the small buttons: opening rotates fabb clockwise, shows the three buttons and
        // makes info and stop clickable, and closing reverses each step.
        fabb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpen) {
                    fabb.startAnimation(rotate_anticlock);
                    fabMain.startAnimation(fab_close);
                    fabInfo.startAnimation(fab_close);
                    fabBusStop.startAnimation(fab_close);
                    fabInfo.setClickable(false);
                    fabBusStop.setClickable(false);
                    isOpen = false;
                } else {
                    fabb.startAnimation(rotate_clockwise);
                    fabMain.startAnimation(fab_open);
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
                Intent intent = new Intent(BusStationMapsActivity.this, RouteActivity.class);
                startActivity(intent);
            }
        });
        fabBusStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BusStationMapsActivity.this, BusStationActivity.class);
                startActivity(intent);
            }
        });
        fabMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BusStationMapsActivity.this, MainActivity.class);
                // The main map opens on this station, with its arrival times.
                intent.putExtra("codes", codes);
                // Together the two flags start MainActivity in a fresh task with the back stack
                // cleared.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            // HAVE PERMISSION; updates run until onDestroy, and the GPS provider needs the fine one.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, this);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);
            }
            // Created before the listener and before loadBusStation, which adds its request to
            // this queue.
            antrianRequestHalte = Volley.newRequestQueue(this.getApplicationContext());


            // Once the bus station request finishes, poll the buses every 3 seconds
            antrianRequestHalte.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {

                @Override
                public void onRequestFinished(Request<Object> request) {
                    // Volley reports a finished request on success and on error alike. Once the
                    // screen is destroyed the Timer is cancelled, and scheduling on a cancelled
                    // Timer throws IllegalStateException.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // The first tick's schedulerTask stops this queue, so it must not be null when
                    // the Timer starts.
                    antrianRequest = antrianRequestHalte;
                    // No delay, then every 3000 ms. TimerTask runs on the Timer's own thread, so
                    // the work is posted to the UI thread, where map markers must be changed; ticks
                    // while the screen is stopped are skipped.
                    time.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isStopped) {
                                        schedulerTask(codes);
                                    }
                                }
                            });
                        }
                    }, 0, 3000);

                }});

            // LOAD BUS STATION
            loadBusStation(codes);

        }



    }



    /**
     * Per tick, slides each known bus marker over 500 ms in a straight line to the position saved
     * by the last parseBus, then fetches new positions. The animation is skipped until the first
     * bus response has filled listBus.
     */
    private void schedulerTask(String codes) {
        if (listBus != null) {
            for(Bus bus: listBus) {
                //marker memindahkan
                TransitionUtils.animateMarkerToICS(bus.getMarker(), new LatLng(bus.getBusLocation().getLatitude(),bus.getBusLocation().getLongitude()), new LatLngInterpolator.Linear(), 500);
            }

        }
        // The old queue is stopped and its cache cleared so the next request is not answered from
        // a stored response; on the first tick this stops the station queue as well.
        antrianRequest.stop();
        antrianRequest.getCache().clear();
        // A new queue is made for each tick, and loadBus adds the bus request to it.
        antrianRequest = Volley.newRequestQueue(this.getApplicationContext());
        loadBus(antrianRequest, codes);


    }


    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * If location permission is granted, the camera is moved to a fixed position,
     * the my-location layer is enabled and scrolling is disabled.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;

        // setMyLocationEnabled needs a location permission, so the camera and layer setup run only
        // when one is held; otherwise the map keeps its default view.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
        LatLng pondokKelapa = new LatLng(-6.276735, 106.713551);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(pondokKelapa));
        // The move is instant, and the zoom to level 14 then animates around that centre.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(14));

        mMap.setMyLocationEnabled(true);

        mMap.getUiSettings().setScrollGesturesEnabled(false);
    }
    }

    /**
     * Fetches the station again; antrianRequestHalte must already exist, which is only the case
     * after the permission branch of onCreate has run.
     */
    private void loadAllComponent() {
        loadBusStation(codes);
    }



    /**
     * Loads one station by code and, on success, adds its marker via parseBusStation. The JSON
     * body is null, so Volley sends a GET; errors are dropped, but the queue's finished listener
     * still fires.
     */
    private void loadBusStation(String code) {

        String urlBusStation = "http://203.0.113.10/api/v1/bus-station/" + code;

        // Spaces in the code are escaped so the URL stays valid; other characters are sent as
        // given.
        JsonObjectRequest request = new JsonObjectRequest(urlBusStation.replace(" ", "%20"), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // toString(4) can throw JSONException, which is why the logging sits
                            // inside the try.
                            VolleyLog.v("Response:%n %s", response.toString(4));

                            parseBusStation(response);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are ignored.
            }
        });

        int socketTimeout = 10000;//10 seconds
        // One retry with the default backoff multiplier of 1: the first attempt waits 10 s and the
        // retry 10 + 10 × 1 = 20 s.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        antrianRequestHalte.add(request);
    }


    /**
     * Same request pattern as loadBusStation, but it asks for the vehicles at the station,
     * parseBus handles the reply, and the caller chooses the queue.
     */
    private void loadBus(RequestQueue antrianRequest, String code) {

        String urlBus = "http://203.0.113.10/api/v1/vehicle/bus-station/" + code;

        JsonObjectRequest request = new JsonObjectRequest(urlBus.replace(" ", "%20"), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            VolleyLog.v("Response:%n %s", response.toString(4));

                            parseBus(response);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are ignored.
            }
        });

        int socketTimeout = 30000;//30 seconds
        // With the default multiplier of 1, the single retry waits 30 + 30 = 60 s.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        antrianRequest.add(request);
    }


    /**
     * Builds a listener with the same handling as the inline one in loadBusStation: log the
     * response, then call parseBusStation.
     */
    public Response.Listener<JSONObject> listener() {


        Response.Listener<JSONObject> listener =new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    VolleyLog.v("Response:%n %s", result.toString(4));

                    parseBusStation(result);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        return listener;
    }

    /**
     * Counterpart for bus responses, ending in parseBus.
     */
    public Response.Listener<JSONObject> listenerBus() {


        Response.Listener<JSONObject> listener =new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    VolleyLog.v("Response:%n %s", result.toString(4));

                    parseBus(result);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        return listener;
    }

    /**
     * Reads code, name, latitude, longitude and description; getString and getDouble throw on a
     * missing key, so a reply lacking any of the five adds no marker. On success the station
     * marker is added and its position is stored in latLngBus and latLngBusStation.
     */
    private void parseBusStation(JSONObject result) {
        try {
                String code	 = result.getString("code");
                String name = result.getString("name");
                double latitude = result.getDouble("latitude");
                double longitude = result.getDouble("longitude");
                String description = result.getString("description");

                MarkerOptions markerOptions = new MarkerOptions();
                LatLng latLng = new LatLng(latitude,longitude);
                latLngBus = latLng;
                markerOptions.position(latLng);
                markerOptions.title(name);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_bus_stop));

                mMap.addMarker(markerOptions);
                latLngBusStation = latLng;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a reply holding a "vehicles" array; each vehicle needs code, plateNumber, name,
     * latitude, longitude, speed and status, or parsing stops at that vehicle.
     */
    private void parseBus(JSONObject result) {
        try {

            JSONArray jsonArray = result.getJSONArray("vehicles");

            // After the first reply, vehicles are matched to known buses by code, ignoring case; a
            // code not in listBus is skipped, and a known bus missing from the reply keeps its
            // last position.
            if (listBus != null ) {


                for(int i = 0; i< jsonArray.length(); i++) {

                    JSONObject vehicle = jsonArray.getJSONObject(i);
                    String code	 = vehicle.getString("code");
                    String plateNumber = vehicle.getString("plateNumber");
                    String name = vehicle.getString("name");
                    double latitude = vehicle.getDouble("latitude");
                    double longitude = vehicle.getDouble("longitude");
                    String speed = vehicle.getString("speed");
                    String status = vehicle.getString("status");

                    for(Bus bus: listBus) {
                        if (code.equalsIgnoreCase(bus.getCode())) {
                            LatLng latLng = new LatLng(latitude,longitude);
                            Marker marker = bus.getMarker();
                            marker.setPosition(latLng);
                            // For example, name "Bus 1" with speed "40" gives the title "Bus 1,
                            // Speed : 40".
                            marker.setTitle(name +", Speed : "+speed);

                            if (latLngBus != null) {


                            }


                            // Both branches leave the marker visible, whatever the status.
                            if ((status.equalsIgnoreCase("offline") || status == null)) {
                                marker.setVisible(true);
                            } else {
                                marker.setVisible(true);
                            }

                            bus.setMarker(marker);
                            // Stored for schedulerTask, which reads it back through getLatitude
                            // and getLongitude.
                            bus.setBusLocation(new BusLocation(longitude, latitude));



                        }
                    }




                }

            } else {

                // First reply: one marker and one Bus per vehicle. If a vehicle fails to parse,
                // listBus keeps those added before it, and later replies only update them.
                listBus = new ArrayList<>();

                for(int i = 0; i< jsonArray.length(); i++) {

                    JSONObject vehicle = jsonArray.getJSONObject(i);
                    String code	 = vehicle.getString("code");
                    String plateNumber = vehicle.getString("plateNumber");
                    String name = vehicle.getString("name");
                    double latitude = vehicle.getDouble("latitude");
                    double longitude = vehicle.getDouble("longitude");
                    String speed = vehicle.getString("speed");
                    String status = vehicle.getString("status");

                    MarkerOptions markerOptions = new MarkerOptions();
                    LatLng latLng = new LatLng(latitude,longitude);
                    markerOptions.position(latLng);
                    markerOptions.title(name +", Speed : "+speed);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_intrans));
                    // Centres the bus icon on its position instead of the default bottom-centre
                    // anchor.
                    markerOptions.anchor(0.5f, 0.5f);
                    markerOptions.rotation(0.0f);


                    Marker marker = mMap.addMarker(markerOptions);


                    if ((status.equalsIgnoreCase("offline") || status == null)) {
                        marker.setVisible(true);
                    } else {
                        marker.setVisible(true);
                    }

                    Bus bus = new Bus();
                    bus.setCode(code);

                    bus.setBusLocation(new BusLocation (longitude, latitude));
                    bus.setMarker(marker);

                    listBus.add(bus);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    /**
     * Location updates registered in onCreate arrive here and are not acted on.
     */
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
    protected void onStop () {
        super.onStop();
        // Polling pauses until onStart; the Timer is cancelled in onDestroy.
        isStopped = true;
        // Only logs; no request is cancelled here.
        if (antrianRequest != null) {

            Log.i("INFO STOP","STOP REQUEST....");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Ticks call schedulerTask again from the next one on, within three seconds, with no
        // immediate fetch.
        isStopped = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops future ticks; the location updates are removed because this activity is their
        // listener.
        time.cancel();
        locationManager.removeUpdates(this);
    }

    /**
     * Haversine great-circle distance in kilometres on a sphere of radius 6371 km. Example: two
     * points 0.01° of latitude apart on one meridian give dLat ≈ 0.0001745 rad, c ≈ 0.0001745 and
     * a result of about 1.11 km.
     */
    public double CalculationByDistance(LatLng StartP, LatLng EndP) {
        int Radius=6371;//radius of earth in Km
        double lat1 = StartP.latitude;
        double lat2 = EndP.latitude;
        double lon1 = StartP.longitude;
        double lon2 = EndP.longitude;
        double dLat = Math.toRadians(lat2-lat1);
        double dLon = Math.toRadians(lon2-lon1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double valueResult= Radius*c;
        double km=valueResult/1;
        // The pattern has no fraction digits, so format rounds half-even to a whole number, for
        // example 1.11 to "1"; these values only feed the log line.
        DecimalFormat newFormat = new DecimalFormat("####");
        int kmInDec =  Integer.valueOf(newFormat.format(km));
        // The remainder of the kilometre value modulo 1000, so for any distance under 1000 km it
        // equals the distance itself.
        double meter=valueResult%1000;
        int  meterInDec= Integer.valueOf(newFormat.format(meter));
        Log.i("Radius Value",""+valueResult+"   KM  "+kmInDec+" Meter   "+meterInDec);

        // Returns the unrounded distance; the formatting above does not change it.
        return Radius * c;
    }
}
