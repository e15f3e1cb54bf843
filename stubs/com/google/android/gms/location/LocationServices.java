// Stand-in for Google Play services location (com.google.android.gms.location), which these
// machines lack: only what RInfraMapSetup calls.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
