// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: remove() takes it off the
// map's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mapMarkers;
    private final LatLng position;

    public Marker(List<Marker> mapMarkers, LatLng position) {
        this.mapMarkers = mapMarkers;
        this.position = position;
    }

    public void remove() {
        mapMarkers.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }
}
