package com.aldelio.amulet.service;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Gives the device's last known location for one provider. It is created with new and used on
 * the spot, not started as a service.
 */
public class AppLocationService implements LocationListener {

    protected LocationManager locationManager;
    Location location;

    public AppLocationService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns null when the provider is off or has no fix yet. An enabled provider is also asked
     * for one fresh fix, so a later call finds a last known location.
     */
    public Location getLocation(String provider) {
        if (locationManager.isProviderEnabled(provider)) {
            locationManager.requestSingleUpdate(provider, this, null);
            location = locationManager.getLastKnownLocation(provider);
            return location;
        }
        return null;
    }

    /**
     * Names a place "City, Country", or the country alone when there is no locality, as
     * SplashActivity does.
     */
    public static String placeName(Address address) {
        return address.getLocality() == null ? address.getCountryName()
                : address.getLocality() + ", " + address.getCountryName();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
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
}
