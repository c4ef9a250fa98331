// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap: nothing is drawn; it keeps its
// markers and camera target so tests can read them, and its location layer hands the device's
// last known location to the listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final SupportMapFragment fragment;
    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng cameraTarget;
    private OnMyLocationChangeListener myLocationChangeListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options.getPosition());
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /**
     * Enabling hands the last known location (GPS provider, else network provider) to the listener
     * set at that moment on the main thread; with no known location nothing is handed on.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (!enabled) {
            return;
        }
        LocationManager lm = (LocationManager) fragment.getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            return;
        }
        final Location last = location;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (myLocationChangeListener != null) {
                    myLocationChangeListener.onMyLocationChange(last);
                }
            }
        });
    }

    // For tests: the markers now on the map, oldest first.
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    // For tests: where the camera was last moved, or null.
    public LatLng getCameraTarget() {
        return cameraTarget;
    }
}
