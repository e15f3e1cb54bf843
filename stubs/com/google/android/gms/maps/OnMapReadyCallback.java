// Stand-in for Google Play services maps (com.google.android.gms.maps), which these machines
// lack: only what RInfraMapSetup calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
