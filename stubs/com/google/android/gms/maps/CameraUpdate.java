// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps): a zoom level or a target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final Float zoom;
    final LatLng target;

    CameraUpdate(Float zoom, LatLng target) {
        this.zoom = zoom;
        this.target = target;
    }
}
