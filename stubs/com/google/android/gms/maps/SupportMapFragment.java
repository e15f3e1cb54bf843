// Stand-in for Google Play services maps (com.google.android.gms.maps), which these machines
// lack: a fragment whose view is a plain placeholder panel for the stand-in GoogleMap.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;
    private final ArrayList<OnMapReadyCallback> mWaiting = new ArrayList<OnMapReadyCallback>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView panel = new TextView(inflater.getContext());
        panel.setBackgroundColor(Color.rgb(0xCF, 0xE3, 0xC8));
        panel.setTextColor(Color.BLACK);
        panel.setGravity(Gravity.CENTER);
        mMap = new GoogleMap(panel);
        deliver();
        return panel;
    }

    /**
     * onMapReady comes later on the main thread, once the panel exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mWaiting.add(callback);
        if (mMap != null) {
            deliver();
        }
    }

    private void deliver() {
        final GoogleMap map = mMap;
        final ArrayList<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(mWaiting);
        mWaiting.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
