/*
 * Lets the user place a device on a Google map and send that position to the server. onCreate
 * looks up the device by the MAC address passed in the Intent and closes if the device is not in
 * the login data. onMapReady then centres the map on the device's stored position, or on the last
 * known location when no marker exists yet. Map taps, marker drags and address searches all go
 * through setMarker or refresh the marker's snippet, which holds the position in position2String
 * format. The setup button sends that snippet through RInfraCommon, and mSetDevicePositionCallback
 * stores it on the device when the server answers "success".
 */
package com.ObviMex.rinfra;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class RInfraMapSetup extends AppCompatActivity implements OnMapReadyCallback,
                                GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener
{
    public final static String              DEVICEMAC = "DEVICEMAC";

    private ProgressDialog                  mProgressDialog = null;
    private GoogleMap                       mMap;
    private Geocoder                        mGeocoder;
    private Marker                          mMarker;
    /**
     * The item taken from RInfraCommon's login device list by reference, so setting its position
     * in the callback changes the shared login data.
     */
    RInfraCommon.RspDeviceItem              mDevice;
    public RInfraAlert                      mAlert = new RInfraAlert(this);

    /**
     * Set in onPause and cleared in onResume or onRequestPermissionsResult, so onResume re-checks
     * location only after a pause, not on the first resume.
     */
    private boolean                         isPause = false;

    /**
     * Uses 5 decimals with the grouping flag, in US format whatever the device's locale. For
     * example, 37.5665 and 126.978 give "37.56650,126.97800". onMapReady reads a stored position back by splitting on ",", expecting
     * exactly two numbers.
     */
    String position2String(LatLng pos)
    {
        return String.format(Locale.US, "%,.5f,%,.5f", pos.latitude, pos.longitude );
    }

    /**
     * Creates the marker on the first call and only moves it afterwards, so at most one marker
     * exists. The snippet is refreshed each time because the setup button sends the snippet, not
     * the marker's position.
     */
    void setMarker(LatLng position)
    {
        String positionString = position2String(position);

        if (mMarker == null)
        {
            MarkerOptions markerOptions = new MarkerOptions();

            // A non-empty mana_tag prefixes the title: tag "A1" and name "Pump" give "A1_Pump".
            if (mDevice.mana_tag != null && mDevice.mana_tag.length() > 0)
            {
                markerOptions.title(mDevice.mana_tag + "_" + mDevice.device_name);
            }
            else
            {
                markerOptions.title(mDevice.device_name);
            }

            markerOptions.snippet(positionString);
            markerOptions.position(position);
            markerOptions.draggable(true);
            mMarker = mMap.addMarker(markerOptions);
        }
        else
        {
            mMarker.setSnippet(positionString);
            mMarker.setPosition(position);
        }

        // Showing the info window makes the new coordinates visible at once.
        mMarker.showInfoWindow();
    }

    @Override
    public void onMapClick(LatLng pos)
    {
        setMarker(pos);
    }

    /**
     * All three drag callbacks rewrite the snippet from the marker's current position, so a drag
     * never leaves a stale string for the setup button to send.
     */
    @Override
    public void onMarkerDrag(Marker marker)
    {
        mMarker.setSnippet(position2String(mMarker.getPosition()));
        mMarker.showInfoWindow();
    }

    @Override
    public void onMarkerDragEnd(Marker marker)
    {
        mMarker.setSnippet(position2String(mMarker.getPosition()));
        mMarker.showInfoWindow();
    }

    @Override
    public void onMarkerDragStart(Marker marker)
    {
        mMarker.setSnippet(position2String(mMarker.getPosition()));
        mMarker.showInfoWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rinfra_map_setup);

        Intent  intent = getIntent();
        String  macAddress = intent.getStringExtra(DEVICEMAC);

        if (RInfraCommon.getInstance().getLoginData() != null)
        {
            for (RInfraCommon.RspDeviceItem item : RInfraCommon.getInstance().getLoginData().devices)
            {
                // The first device whose MAC matches is used; a missing MAC extra matches nothing,
                // because equals(null) is false.
                if (item.mac_address.equals(macAddress))
                {
                    mDevice = item;
                    break;
                }
            }
        }

        // setMarker and onMapReady read mDevice without null checks, so the screen closes when no
        // device matched or there is no login data.
        if (mDevice == null)
        {
            finish();
            return;
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady; until then mMap and mGeocoder are null.
        mapFragment.getMapAsync(this);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        findViewById(R.id.btn_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Nothing is sent before a position has been chosen.
                if (mMarker == null) return;

                int ret = RInfraCommon.getInstance().requestSetDevicePositon(mMarker.getSnippet(), mDevice.mac_address, mSetDevicePositionCallback);

                // The progress dialog is shown only when the request call returns 0;
                // mSetDevicePositionCallback dismisses it.
                if (ret == 0)
                {
                    mProgressDialog = ProgressDialog.show(RInfraMapSetup.this, null, getString(R.string.rinfra_waiting), true, false);
                }
            }
        });

        EditText edt = findViewById(R.id.search_text);
        edt.clearFocus();

        edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {

                // A hardware Enter key delivers both a down and an up event; ignoring all but
                // ACTION_DOWN keeps one key press from searching twice.
                if ((event != null) && (event.getAction() != KeyEvent.ACTION_DOWN))
                {
                    return false;
                }

                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
                {
                    // The geocoder and the map come with onMapReady; until then a search does nothing.
                    if (v.getText().toString().length() == 0 || mGeocoder == null) return false;

                    String location = v.getText().toString();
                    List<Address> addressList = null;

                    // Up to 10 matches are requested but only the first is used; an IOException
                    // leaves addressList null, so the map does not move.
                    try
                    {
                        addressList = mGeocoder.getFromLocationName(location, 10); // 0번 실패시는 동작하지 않음
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    if ((addressList != null) && (addressList.size() > 0))
                    {
                        Address address = addressList.get(0);

                        // A first result without coordinates is skipped; the remaining matches are
                        // not tried.
                        if (address.hasLongitude() && address.hasLatitude()) {

                            LatLng position = new LatLng(address.getLatitude(), address.getLongitude());

                            moveToLatitude(position);
                        }
                    }
                }
                // Returning false in every case lets the default editor-action handling run as
                // well.
                return false;
            }

        });


    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (isPause == true)
        {
           checkMyLocation();
           isPause = false;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onPause()
    {
        // The my-location layer is turned off while the screen is paused; onResume turns it back
        // on through checkMyLocation.
        disableMyLocation();
        isPause = true;
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        disableMyLocation();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mGeocoder = new Geocoder(this);

        mMap = googleMap;

        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerDragListener(this);

        mMap.getUiSettings().setZoomControlsEnabled(true);

        // A stored position such as "37.56650,126.97800" splits into two parts and becomes the
        // marker, so the checkMyLocation call below leaves it in place.
        if (mDevice.position != null && mDevice.position.length() > 0)
        {
            String[] positions = mDevice.position.split(",");

            if (positions.length == 2)
            {
                LatLng position = new LatLng(Double.valueOf(positions[0]), Double.valueOf(positions[1]));
                moveToLatitude(position);
            }
        }

        // Runs after the stored position is applied, so the mMarker check in enableMyLocation
        // keeps that position instead of jumping to the current location.
        checkMyLocation();
    }

    /**
     * Empty: when the permission is denied or no last location is known, the map is left as it is.
     */
    void moveToNone()
    {
    }

    void moveToLatitude(LatLng position)
    {
        // The camera moves straight to zoom level 15 at the position, then setMarker places or
        // moves the single marker, so mMap must already be set.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
        setMarker(position);
    }

    private Handler.Callback    mSetDevicePositionCallback = new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Dismisses the dialog shown by the setup button before reading the reply.
            mProgressDialog.dismiss();

            RInfraCommon.RspData rspData = (RInfraCommon.RspData) msg.obj;

            // A non-zero result gets the generic server warning; the server's own text is shown
            // only in the non-success branch below.
            if (rspData.result != 0)
            {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
                return false;
            }

            if (rspData.returnValue.equals("success"))
            {
                // Only a "success" reply stores the sent snippet on the shared device item, so
                // reopening this screen starts from the new position.
                mDevice.position = mMarker.getSnippet();
                mAlert.noticeAlertWithFinish(getString(R.string.rinfra_device_set_success));
            }
            else
            {
                mAlert.noticeAlert(getString(R.string.rinfra_known) + "\n" + rspData.returnValue);
            }

            return false;
        }
    };

    void enableMyLocation()
    {
        // An existing marker, whether from a stored position, a search or a tap, is never replaced
        // by the current location.
        if (mMarker != null) return;

        // setMyLocationEnabled throws SecurityException without location permission; any exception
        // here is swallowed and the map stays as it is.
        try
        {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);

            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // Uses the last cached fix rather than requesting a new one, with a listener scoped to
            // this activity; a null location means no fix is known.
            fusedLocationClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>()
            {
                @Override
                public void onComplete(Task<Location> task)
                {
                    if (task.isSuccessful())
                    {
                        Location location = task.getResult();

                        if (location != null)
                        {
                            LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                            moveToLatitude(myLocation);
                        }
                        else
                        {
                            moveToNone();
                        }
                    }
                    else
                    {
                        moveToNone();
                    }
                }
            });
        }
        catch (Exception e){ }
    }

    void disableMyLocation()
    {
        // 지도가 아직 준비되지 않았으면 처리할 것이 없음
        if (mMap == null) return;

        mMap.setMyLocationEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    void checkMyLocation()
    {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};

        // enableMyLocation runs only when RappManager.appCheckPermission returns false for fine
        // location.
        if (!RappManager.appCheckPermission(this, permissions[0]))
        {
            enableMyLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Clearing isPause stops the onResume that follows the permission dialog from checking
        // location a second time.
        isPause = false;

        if ((grantResults != null) && (grantResults.length != 0))
        {
            // Only the first result is read: a denial leaves the map unchanged, and a grant turns
            // on the location layer and centres the map on the last fix.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                moveToNone();
            }
            else
            {
                enableMyLocation();
            }
        }
    }
}
