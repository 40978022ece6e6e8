/*
 * Stand-in for Google Maps' SupportMapFragment. The real map renderer lives in Google Play
 * services, which can't run here; this fragment holds one GoogleMap stand-in that keeps what the
 * app draws.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns an empty layout, whereas Google Maps puts its map view here.
        return new FrameLayout(inflater.getContext());
    }

    /** Answers later on the main thread, never inside the call, as the real one does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
