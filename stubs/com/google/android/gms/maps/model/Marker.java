// Stand-in for Google Play services maps (com.google.android.gms.maps), which these machines
// lack: a marker of the stand-in map. Each change is reported to the map, which redraws its panel.
package com.google.android.gms.maps.model;

import java.util.Locale;

public final class Marker {
    private final Runnable mOnChange;
    private String mTitle;
    private String mSnippet;
    private LatLng mPosition;
    private boolean mInfoShown;

    public Marker(MarkerOptions options, Runnable onChange) {
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
        mPosition = options.mPosition;
        mOnChange = onChange;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOnChange.run();
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
        mOnChange.run();
    }

    public void showInfoWindow() {
        mInfoShown = true;
        mOnChange.run();
    }

    /**
     * The line the map panel shows for this marker: title and snippet once the info window is
     * shown, else the position.
     */
    @Override
    public String toString() {
        if (mInfoShown) {
            return mTitle + ": " + mSnippet;
        }
        return String.format(Locale.US, "marker %.5f, %.5f", mPosition.latitude, mPosition.longitude);
    }
}
