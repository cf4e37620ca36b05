// Stand-in for Google Maps' Marker: a marker on the map, as its options made it.
package com.google.android.gms.maps.model;

public class Marker {

    private final LatLng position;
    private final String title;

    /** Stand-in only: GoogleMap.addMarker makes markers with this. */
    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
