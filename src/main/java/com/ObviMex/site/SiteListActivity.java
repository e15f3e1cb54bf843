/*
 * The launcher screen. onCreate configures the RappManager singleton with the package and this
 * Activity, then lists the DvrSiteList names in a ListView. A tap opens the site through
 * gotoDvrSite, and a long press offers edit or monitor. The two add buttons start SiteAddActivity
 * either empty or prefilled from a scanned QR code. onActivityResult rebuilds the names when the
 * form returns code 1 and hands a scan's text to the QR form.
 */
package com.ObviMex.site;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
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
 * The launcher: sets the package and context of RappManager, lists the stored sites, and opens
 * the viewer, the monitor or the site form.
 */
public class SiteListActivity extends Activity {
    /**
     * Request codes that let onActivityResult tell the form's result from the scanner's.
     */
    private static final int REQUEST_SITE_ADD = 1;
    private static final int REQUEST_QR_SCAN = 2;

    private RappManager mRappManager;
    private DvrSiteList mDvrSiteList;
    private ArrayAdapter<String> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRappManager = RappManager.getInstance();
        mRappManager.setPackage(RappManager.PACKAGE_SMARTEYES_PRO, this);
        // An Activity, because gotoDvrMonitorSite starts without FLAG_ACTIVITY_NEW_TASK
        mRappManager.setContext(this);

        setContentView(R.layout.site_list);
        mDvrSiteList = DvrSiteList.getInstance(this);

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.site_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works only while adapter order equals DvrSiteList order; refreshList keeps that
                // by adding names in index order.
                mRappManager.gotoDvrSite(mDvrSiteList.GetDVR(position), null);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Item 0 edits the site and item 1 opens the monitor; the which check below relies
                // on this order.
                CharSequence[] items = {getText(R.string.site_edit), getText(R.string.site_monitor)};
                RappManager.makeAlert(SiteListActivity.this).setTitle(mDvrSiteList.GetDVR(position).m_strName)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    startSiteAdd(position);
                                } else {
                                    mRappManager.gotoDvrMonitorSite(mDvrSiteList.GetDVR(position));
                                }
                            }
                        }).show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSiteAdd(-1);
            }
        });
        // The code's text comes from a barcode scanner app, through its standard scan intent.
        findViewById(R.id.btn_add_qr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_QR_SCAN);
                } catch (ActivityNotFoundException e) {
                    // Thrown when no installed app answers the scan action; the user gets a
                    // warning dialog instead.
                    warn(R.string.qr_no_scanner);
                }
            }
        });

        // The list is filled once here; later changes appear only through onActivityResult.
        refreshList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // activityStart is where the PasswdActivity lock can open; activityStop in onStop pairs
        // with it.
        RappManager.activityStart(this, false);
    }

    @Override
    public void onStop() {
        RappManager.activityStop(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The form signals a change with result code 1, not RESULT_OK (-1); any other result
        // leaves the list untouched.
        if (requestCode == REQUEST_SITE_ADD && resultCode == 1) {
            refreshList();
        } else if (requestCode == REQUEST_QR_SCAN && resultCode == RESULT_OK) {
            startQrSiteAdd(data.getStringExtra("SCAN_RESULT"));
        }
    }

    // index -1 adds a site
    private void startSiteAdd(int index) {
        Intent intent = new Intent(this, SiteAddActivity.class);
        intent.putExtra("index", index);
        startActivityForResult(intent, REQUEST_SITE_ADD);
    }

    // The form's QR branch: the code's first address, its port and ID; the form puts the default
    // password, since neither QR format carries one
    private void startQrSiteAdd(String text) {
        // A null result means the text was not recognised, so the user is warned and no form
        // opens.
        QrcodeManager.QrcodeData qr = new QrcodeManager().qrcodeDecryption(text);
        if (qr == null) {
            warn(R.string.qr_unknown);
            return;
        }
        // Adds the ".p2p" suffix to a non-empty P2P name only once. For example, "cam1" becomes
        // "cam1.p2p", "cam1.p2p" stays as it is, and "" stays empty.
        String p2p = qr.p2pUrl.isEmpty() || qr.p2pUrl.endsWith(".p2p") ? qr.p2pUrl : qr.p2pUrl + ".p2p";
        String ip = !qr.publicIP.isEmpty() ? qr.publicIP : !qr.domainUrl.isEmpty() ? qr.domainUrl
                : !qr.privateIP.isEmpty() ? qr.privateIP : p2p;
        Intent intent = new Intent(this, SiteAddActivity.class);
        intent.putExtra("index", -1);
        intent.putExtra("QRCODE", 1);
        intent.putExtra("IP", ip);
        intent.putExtra("PORT", qr.port);
        intent.putExtra("ID", qr.userID);
        startActivityForResult(intent, REQUEST_SITE_ADD);
    }

    private void warn(int message) {
        RappManager.makeAlert(this).setTitle(R.string.warning).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    private void refreshList() {
        // Rebuilds the adapter from scratch, so adapter positions stay equal to DvrSiteList
        // indexes after any add or edit.
        mAdapter.clear();
        for (int i = 0; i < mDvrSiteList.GetCount(); i++) {
            mAdapter.add(mDvrSiteList.GetDVR(i).m_strName);
        }
    }
}
