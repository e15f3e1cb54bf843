// Stand-in for Google Play services maps (com.google.android.gms.maps), which these machines
// lack: what a new marker starts with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    String mTitle;
    String mSnippet;
    LatLng mPosition = new LatLng(0, 0);
    boolean mDraggable;

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }
}
