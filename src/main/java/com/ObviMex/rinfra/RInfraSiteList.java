package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ObviMex.R;
import com.ObviMex.RappManager;

import java.util.ArrayList;

/**
 * The start of an infra user (levels 5 to 7): the devices of the login, by name. A tap opens the
 * viewer for one. Right after the login the manual notices are shown one after the other, each
 * closing with "ManualNoticeClose", and then the newest notice.
 */
public class RInfraSiteList extends Activity {
    static final int REQUEST_MANUAL_NOTICE = 1;
    static final String[] MANUAL_NOTICE_KEYS = {"manual_alert_msg_user", "manual_alert_msg_group",
            "MANUAL_ALERT_MSG_USER", "MANUAL_ALERT_MSG_GROUP"};

    private ArrayList<RInfraCommon.RspManualNoticeItem> mManualNotices = new ArrayList<RInfraCommon.RspManualNoticeItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rinfra_device_list);

        final RInfraCommon.RspLogin loginData = RInfraCommon.getInstance(this).getLoginData();
        if (loginData == null) {
            finish();
            return;
        }
        setTitle(loginData.user_name);

        ArrayList<String> names = new ArrayList<String>();
        for (RInfraCommon.RspDeviceItem item : loginData.devices) {
            names.add(item.device_name);
        }
        ListView list = findViewById(R.id.rinfra_list);
        list.setEmptyView(findViewById(R.id.rinfra_list_empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RappManager.getInstance().gotoDvrSite(loginData.devices.get(position).toDvrSite(), null);
            }
        });

        // Only right after the login, not when the screen is made again.
        if (savedInstanceState == null) {
            RInfraCommon.getInstance().requestSyncPush(this);

            // An entry carrying several keys is stored under each of them, but shown once.
            for (String key : MANUAL_NOTICE_KEYS) {
                RInfraCommon.RspManualNoticeItem item = loginData.manualNotice.get(key);
                if (item != null && !mManualNotices.contains(item)) {
                    mManualNotices.add(item);
                }
            }
            showNextNotice();
        }
    }

    /**
     * The next manual notice, or once they are all closed, the newest notice (the list is sorted
     * by notice_no, highest first).
     */
    void showNextNotice() {
        if (mManualNotices.size() > 0) {
            RInfraCommon.RspManualNoticeItem item = mManualNotices.remove(0);
            Intent intent = new Intent(this, RInfraManualNotice.class);
            intent.putExtra("notice_name", item.notice_name);
            intent.putExtra("noti_url", item.body_url);
            intent.putExtra("btn_url", item.btn_url);
            intent.putExtra("btn_name", item.btn_name);
            startActivityForResult(intent, REQUEST_MANUAL_NOTICE);
            return;
        }

        RInfraCommon.RspLogin loginData = RInfraCommon.getInstance().getLoginData();
        if (loginData != null && loginData.notice.size() > 0) {
            RInfraCommon.RspNoticeItem item = loginData.notice.get(0);
            Intent intent = new Intent(this, RInfraNotice.class);
            intent.putExtra("noti_url", item.body_url);
            intent.putExtra("btn_url", item.btn_url);
            intent.putExtra("btn_name", item.btn_name);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MANUAL_NOTICE && data != null
                && "ManualNoticeClose".equals(data.getStringExtra("returnData"))) {
            showNextNotice();
        }
    }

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
