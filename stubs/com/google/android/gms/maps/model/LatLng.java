// Stand-in for Google Play services maps (com.google.android.gms.maps), which these machines
// lack: a point in degrees. Latitude is kept within -90..90 and longitude within -180..180.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        double lng = (longitude + 180) % 360;
        this.longitude = (lng < 0 ? lng + 360 : lng) - 180;
    }
}
