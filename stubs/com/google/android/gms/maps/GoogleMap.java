// Stand-in for Google Play services maps (com.google.android.gms.maps), which these machines
// lack: no tiles, only the state the app sets (camera, markers, UI settings, my-location flag),
// written as text on a plain panel. A tap on the panel becomes onMapClick with the point under it,
// found by a Web Mercator projection around the camera.
package com.google.android.gms.maps;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Locale;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    private final TextView mPanel;
    private final UiSettings mUiSettings = new UiSettings();
    private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
    private OnMapClickListener mMapClickListener;
    private OnMarkerDragListener mMarkerDragListener;
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    private boolean mMyLocationEnabled;
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    GoogleMap(TextView panel) {
        mPanel = panel;
        mPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && mMapClickListener != null) {
                    mMapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
                }
                return true;
            }
        });
        refresh();
    }

    /**
     * The panel's centre is the camera target; at zoom z the world is 256 * 2^z dp wide.
     */
    LatLng fromScreen(float x, float y) {
        double worldPx = 256 * Math.pow(2, mZoom) * mPanel.getResources().getDisplayMetrics().density;
        double sin = Math.sin(Math.toRadians(mTarget.latitude));
        double cx = (mTarget.longitude + 180) / 360;
        double cy = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        double wx = cx + (x - mPanel.getWidth() / 2.0) / worldPx;
        double wy = cy + (y - mPanel.getHeight() / 2.0) / worldPx;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180);
    }

    void refresh() {
        StringBuilder text = new StringBuilder("Map (stand-in)\n");
        text.append(String.format(Locale.US, "%.5f, %.5f  zoom %.0f", mTarget.latitude, mTarget.longitude, mZoom));
        if (mMyLocationEnabled) {
            text.append("\nmy location on");
        }
        for (Marker marker : mMarkers) {
            text.append('\n').append(marker);
        }
        mPanel.setText(text);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    /**
     * Kept only: the panel offers no marker drag.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mRefresh);
        mMarkers.add(marker);
        refresh();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        mTarget = update.mTarget;
        mZoom = update.mZoom;
        refresh();
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        refresh();
    }
}
