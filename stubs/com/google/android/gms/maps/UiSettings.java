// Stand-in for Google Play services maps (com.google.android.gms.maps), which these machines
// lack: the map's control switches, kept only (the stand-in panel draws no controls).
package com.google.android.gms.maps;

public final class UiSettings {
    boolean mZoomControlsEnabled;
    boolean mMyLocationButtonEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
