/*
 * Shows a map centred on a latitude and longitude given as arguments, with a marker at that point
 * and the my-location layer on. Map clicks go to another fragment, found by the int id passed in
 * the arguments. setUpMapIfNeeded is called from onCreateView, onViewCreated and onResume, and
 * only does work on the first call that gets a non-null map. onResume first checks Google Play
 * services and shows the error dialog instead when they are unavailable.
 */
package com.aldelio.amulet.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.aldelio.amulet.R;

public class DisplayMapFragment extends MapFragment {
    private String LOG_TAG = DisplayMapFragment.class.getSimpleName();
    private static final String EXTRA_ARG_LATITUDE = "latitude";
    private static final String EXTRA_ARG_LONGITUDE = "longitude";
    /**
     * This key stores the int id of the fragment that should receive map clicks.
     */
    private static final String EXTRA_ARG_MAP_CLICK_LISTENER = "mapClicklistener";

    private GoogleMap mMap;
    private Marker myLocationMarker;
    private Double latitude;
    private Double longitude;
    private GoogleMap.OnMapClickListener mapClickListener;
    private int comingFrom;

    public static DisplayMapFragment newInstance(Double latitude, Double longitude, int comingFrom) {
        DisplayMapFragment fragment = new DisplayMapFragment();
        Bundle bdl = new Bundle(3);
        // putDouble unboxes, so a null coordinate throws NullPointerException.
        bdl.putDouble(EXTRA_ARG_LATITUDE, latitude);
        bdl.putDouble(EXTRA_ARG_LONGITUDE, longitude);
        bdl.putInt(EXTRA_ARG_MAP_CLICK_LISTENER, comingFrom);
        fragment.setArguments(bdl);
        return fragment;
    }

    public DisplayMapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("ANDROCID ","DisplayMapFragment");
        latitude = getArguments().getDouble(EXTRA_ARG_LATITUDE);
        longitude = getArguments().getDouble(EXTRA_ARG_LONGITUDE);
        comingFrom = getArguments().getInt(EXTRA_ARG_MAP_CLICK_LISTENER);
        // The fragment with that id must implement OnMapClickListener or the cast fails; if none
        // is found, the listener is null and map clicks reach no handler.
        mapClickListener = (GoogleMap.OnMapClickListener) getActivity().getFragmentManager().findFragmentById(comingFrom);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setUpMapIfNeeded();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpMapIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the check fails, the error dialog is shown with request code 1001 and the map is
        // not touched.
        if (checkPlayServices()) {
            setUpMapIfNeeded();
            mMap.setMyLocationEnabled(true);
            mMap.setOnMapClickListener(mapClickListener);
        }
    }

    private boolean checkPlayServices() {
        boolean isAvailable = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 1001);
            dialog.show();
            isAvailable = false;

        }
        return isAvailable;
    }

    /**
     * Static, so every instance of this fragment shares one descriptor, reassigned each time a map
     * is set up.
     */
    private static BitmapDescriptor markerIconBitmapDescriptor;

    private void setUpMapIfNeeded() {
        // Guards against repeated setup: the marker and camera moves happen once per fragment
        // instance, even though three lifecycle methods call this.
        if (mMap == null) {
            mMap = getMap();
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
                markerIconBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_marker);
                myLocationMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(latitude,longitude)).title("current location"));
                // The zoom is applied first, and the following move keeps zoom level 15 while it
                // centres on the given point.
                mMap.moveCamera(CameraUpdateFactory.zoomTo(15));
                mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude,longitude)));

            }

        }
    }

}
