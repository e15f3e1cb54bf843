/*
 * Lists the devices an infra manager can reach and opens them. onCreate gives up unless
 * RInfraCommon holds a login, then asks the server for the device list. The callback checks the
 * result code and returnValue, stores the devices back into RInfraCommon and rebuilds mNames in
 * the same order. Taps and long presses then fetch the device by list position from
 * getLoginData().devices, so the names must stay aligned with that list.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ObviMex.R;
import com.ObviMex.RappManager;

import java.util.ArrayList;

/**
 * The start of an infra manager (levels 2 to 4): the devices the server lists for the manager. A
 * tap opens the viewer for one; a long press opens RInfraMapSetup to place it on the map.
 */
public class RInfraManaMain extends Activity {
    /**
     * Built with this as a field; the dialogs themselves are made only later.
     */
    public RInfraAlert mAlert = new RInfraAlert(this);

    private ArrayList<String> mNames = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rinfra_device_list);

        // The context form of getInstance is called first; later calls use the no-argument form.
        if (RInfraCommon.getInstance(this).getLoginData() == null) {
            finish();
            return;
        }
        setTitle(RInfraCommon.getInstance().getLoginData().user_name);

        ListView list = findViewById(R.id.rinfra_list);
        list.setEmptyView(findViewById(R.id.rinfra_list_empty));
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNames);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is an index into the login's device list; mNames is filled in the
                // order of rspData.devices.
                RInfraCommon.RspDeviceItem item = RInfraCommon.getInstance().getLoginData().devices.get(position);
                RappManager.getInstance().gotoDvrSite(item.toDvrSite(), null);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                RInfraCommon.RspDeviceItem item = RInfraCommon.getInstance().getLoginData().devices.get(position);
                Intent intent = new Intent(RInfraManaMain.this, RInfraMapSetup.class);
                // Only the MAC is passed; RInfraMapSetup looks the device up by it.
                intent.putExtra(RInfraMapSetup.DEVICEMAC, item.mac_address);
                startActivity(intent);
                return true;
            }
        });

        // The answer comes later through the callback; until then the list is empty and the empty
        // view shows.
        RInfraCommon.getInstance().requestGetDeviceList(mDeviceListCallback);
    }

    /**
     * The devices replace those of the login, so RInfraMapSetup finds them by MAC.
     */
    private Handler.Callback mDeviceListCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            RInfraCommon.RspDeviceList rspData = (RInfraCommon.RspDeviceList) msg.obj;

            // A nonzero result leaves the old list on screen and shows only the server warning.
            if (rspData.result != 0) {
                mAlert.warningAlert(getString(R.string.rinfra_server_warning));
                return false;
            }
            // Any returnValue other than "success" is shown to the user after the generic text.
            if (!rspData.returnValue.equals("success")) {
                mAlert.noticeAlert(getString(R.string.rinfra_known) + "\n" + rspData.returnValue);
                return false;
            }

            RInfraCommon.getInstance().setManagerDevices(rspData.devices);
            mNames.clear();
            for (RInfraCommon.RspDeviceItem item : rspData.devices) {
                // With mana_tag "A" and device_name "Cam1" the entry is "A_Cam1"; with a null or
                // empty tag it is just "Cam1".
                if (item.mana_tag != null && item.mana_tag.length() > 0) {
                    mNames.add(item.mana_tag + "_" + item.device_name);
                } else {
                    mNames.add(item.device_name);
                }
            }
            mAdapter.notifyDataSetChanged();
            return false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        RappManager.activityStart(this, false);
    }

    @Override
    public void onStop() {
        RappManager.activityStop(this);
        super.onStop();
    }
}
