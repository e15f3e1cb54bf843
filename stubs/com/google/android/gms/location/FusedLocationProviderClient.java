// Stand-in for Google Play services location (com.google.android.gms.location), which these
// machines lack: the last location comes from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context mContext;

    FusedLocationProviderClient(Context context) {
        mContext = context;
    }

    /**
     * The newest last known location of the enabled providers, or null when none has one. Without
     * the location permission the task fails.
     */
    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return new Task<Location>(best, null);
        } catch (SecurityException e) {
            return new Task<Location>(null, e);
        }
    }
}
