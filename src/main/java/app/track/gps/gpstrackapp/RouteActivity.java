/*
 * Shows route names in a plain ListView, filled from one JSON array request sent from onCreate.
 * The response listener appends each element's "name" in served order. There is no click handling
 * and no state beyond the adapter.
 */
package app.track.gps.gpstrackapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The route list from route/all, by name.
 */
public class RouteActivity extends AppCompatActivity {

    /**
     * Set in onCreate before loadRoutes is called, so the response listener, which runs later on
     * the main thread, always finds it.
     */
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView routeLV = new ListView(this);
        setContentView(routeLV);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        routeLV.setAdapter(adapter);

        loadRoutes();
    }

    private void loadRoutes() {

        String urlRoute = "http://203.0.113.10/api/v1/route/all";

        JsonArrayRequest getRequest = new JsonArrayRequest(urlRoute,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Names are added one at a time, so a JSONException partway through
                            // leaves the earlier rows on screen. ScreensTest expects two routes in
                            // served order.
                            for (int i = 0; i < response.length(); i++) {
                                adapter.add(response.getJSONObject(i).getString("name"));
                            }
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

        // The same policy as the station list: 10 s for the first attempt and one retry, which
        // times out after 20 s with the default multiplier of 1.
        int socketTimeout = 10000;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        getRequest.setRetryPolicy(policy);

        Volley.newRequestQueue(getApplicationContext()).add(getRequest);
    }
}
