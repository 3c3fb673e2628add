package com.cyritor.nuvitv;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class AppLocationService {
    private final LocationManager locationManager;

    public AppLocationService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known location of the first enabled provider that has one, or null. */
    public Location getLocation() {
        // Only enabled providers are asked. The first one with any cached fix wins, even if
        // another provider's fix is newer.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null)
                return location;
        }
        return null;
    }
}
