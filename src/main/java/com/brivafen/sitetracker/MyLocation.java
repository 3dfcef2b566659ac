/*
 * Requests location updates from whichever of the GPS and network providers are enabled, all into
 * one listener on the main looper. The first fix from either provider cancels every request of
 * that listener and goes to the stored LocationResult, so the caller hears once. getLocation must
 * run before any fix arrives, since it stores the manager and the result that the listener reads.
 */
package com.brivafen.sitetracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Asks the location manager for one fix from each enabled provider and hands the first that
 * arrives to the caller's LocationResult.
 */
public class MyLocation {

    LocationManager lm;
    LocationResult locationResult;

    LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Removing this listener ends the requests on both providers, so a later fix from the
            // other provider is not delivered.
            lm.removeUpdates(this);
            locationResult.gotLocation(location);
        }
    };

    @SuppressLint("MissingPermission")
    public void getLocation(Context context, LocationResult result) {
        locationResult = result;
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // When neither provider is enabled, or the SecurityException below is caught, no
                // request is made and gotLocation is never called.
                if (lm.isProviderEnabled(provider)) {
                    lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public abstract static class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
