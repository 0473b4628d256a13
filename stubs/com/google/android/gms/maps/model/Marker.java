// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model): a marker added to a map.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
    }
}
