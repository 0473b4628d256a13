// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps) and its OnMapClickListener: keeps
// the markers, camera moves and settings it is given; nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<CameraUpdate> cameraUpdates = new ArrayList<CameraUpdate>();
    private boolean myLocationEnabled;
    private OnMapClickListener onMapClickListener;

    /**
     * Only stored here; a real map throws SecurityException when location permission is missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * Never called here; a real map calls it when tapped.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }
}
