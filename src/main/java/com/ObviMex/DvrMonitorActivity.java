/*
 * Shows a DVR's own screen and forwards touches to it as mouse clicks and moves. onStart opens a
 * connection for the site that RappManager holds. The SDK listener posts every message to
 * mHandler, and MonitorCallback then drives the session: after a connect it registers the monitor,
 * after registration it drops the progress dialog, and it draws each channel-0 frame. mIsConnected
 * is the state these paths share: it gates frames, touches, the unregister call and the disconnect
 * notice. Every exit (stop, back, destroy, dialog cancel, alert OK) goes through leaveMonitor.
 */
package com.ObviMex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ObviMex.site.DvrSite;
import com.valroro.sdk.DvrManager;
import com.valroro.sdk.Rfnet;

/**
 * Monitor mode: shows the DVR's own screen (channel 0 after requestRegisterMonitor) and sends
 * touches to it as mouse events in DVR screen coordinates. The session is opened on start and
 * closed on leaving.
 */
public class DvrMonitorActivity extends Activity {
    // button codes of requestMonitorMouseEvent
    public static final int MOUSE_MOVE = 0;
    public static final int MOUSE_LEFT_DOWN = 1;
    public static final int MOUSE_LEFT_UP = 2;

    private RappManager mRappManager;
    private DvrManager mDvrManager;
    private DvrSite mDvrConnectSite;
    private DVRView mView;
    /**
     * The latest channel-0 frame; sendMouseEvent reads its source size from here. It is null until
     * the first frame arrives, so touches made before then are dropped.
     */
    private DvrManager.DvrImage mDvrImage;
    private ProgressDialog m_ProgressDialog;
    /**
     * Set on DVRMSG_CONNECT_SUCCESS and cleared by leaveMonitor or DVRMSG_DISCONNECTED, so the
     * unregister request is sent at most once per connection.
     */
    private boolean mIsConnected = false;
    /**
     * Built while the activity is constructed on the main thread, so this Handler is bound to the
     * main looper.
     */
    private Handler mHandler = new Handler(new MonitorCallback());

    private DvrManager.DvrManagerListener mDvrManagerListener = new DvrManager.DvrManagerListener() {
        // Called on the Rfnet thread; handled on the main looper.
        @Override
        public void onDvrMessage(int what, Object obj) {
            // The SDK message code becomes msg.what and its payload msg.obj, which MonitorCallback
            // casts by code.
            mHandler.sendMessage(Message.obtain(mHandler, what, obj));
        }

        @Override
        public void onDvrAudioData(Rfnet.DvrStream dvrStream) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitor);

        mRappManager = RappManager.getInstance();
        mDvrManager = DvrManager.getInstance();
        mDvrConnectSite = mRappManager.mDvrConnectSite;
        // Finishing here returns before the listener and the view are set, which is why onDestroy
        // tests mView.
        if (mDvrConnectSite == null || mDvrConnectSite.m_strIP == null) {
            finish();
            return;
        }
        // A session already open on the shared DvrManager is stopped before this screen installs
        // its listener and starts its own.
        if (mDvrManager.getDvrHandle() >= 0) {
            mDvrManager.stopDvr();
        }
        mDvrManager.setDvrManagerListener(mDvrManagerListener);

        mView = new DVRView(this);
        ((FrameLayout) findViewById(R.id.monitor_canvas)).addView(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sendMouseEvent(v, event);
                // Returning true consumes the DOWN event, so the MOVE and UP events of the same
                // gesture keep arriving.
                return true;
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // No connect while the app lock is shown
        if (!RappManager.activityStart(this, false)) {
            startMonitor();
        }
    }

    @Override
    public void onStop() {
        stopProgress();
        leaveMonitor();
        RappManager.activityStop(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        leaveMonitor();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Only an instance that set its listener; one closed for lack of a site leaves the session alone
        if (mView != null) {
            mDvrManager.setDvrManagerListener(null);
            leaveMonitor();
        }
        super.onDestroy();
    }

    private void startMonitor() {
        // The same site fields as the viewer
        Rfnet.DvrSite dvrSite = new Rfnet.DvrSite();
        dvrSite.dvr_url = mDvrConnectSite.m_strIP;
        dvrSite.dvr_port = mDvrConnectSite.m_iPort;
        dvrSite.dvr_id = mDvrConnectSite.m_strID;
        dvrSite.dvr_pw = mDvrConnectSite.m_strPW;
        dvrSite.is_sha256str = mDvrConnectSite.m_sha256pw ? 1 : 0;

        int handle;
        // Infra sites connect through startDvrRinfra with the site's policy; other sites connect
        // directly.
        if (mDvrConnectSite.rinfra_enable) {
            handle = mDvrManager.startDvrRinfra(dvrSite, mDvrConnectSite.rinfra_policy);
        } else {
            handle = mDvrManager.startDvr(dvrSite);
        }
        // A negative handle means the start was refused and no message will follow, so the failure
        // alert is shown directly.
        if (handle < 0) {
            showFinishAlert(R.string.warning, getString(R.string.connect_fail));
            return;
        }
        // The dialog can be cancelled with back but not by touching outside it.
        m_ProgressDialog = ProgressDialog.show(this, mDvrConnectSite.m_strName, getString(R.string.connecting), true, true);
        m_ProgressDialog.setCanceledOnTouchOutside(false);
        m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cleared first so a later stopProgress does not dismiss the dialog again.
                m_ProgressDialog = null;
                leaveMonitor();
                finish();
            }
        });
    }

    private void leaveMonitor() {
        if (mIsConnected) {
            mIsConnected = false;
            mDvrManager.requestUnregisterMonitor();
        }
        if (mDvrManager.getDvrHandle() >= 0) {
            mDvrManager.stopDvr();
        }
    }

    private void stopProgress() {
        if (m_ProgressDialog != null) {
            m_ProgressDialog.dismiss();
            m_ProgressDialog = null;
        }
    }

    // OK closes the session and the screen
    private void showFinishAlert(int titleId, String msg) {
        // Not cancelable, so OK is the only way out and it always closes the session.
        RappManager.makeAlert(this).setTitle(titleId).setMessage(msg).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        leaveMonitor();
                        finish();
                    }
                }).show();
    }

    // View position -> DVR screen position; the frame is stretched over the whole view
    private void sendMouseEvent(View v, MotionEvent event) {
        DvrManager.DvrImage image = mDvrImage;
        // A frame size of zero would leave no valid pixel to clamp to, so such frames are skipped
        // as well.
        if (!mIsConnected || image == null || image.srcWidth <= 0 || image.srcHeight <= 0) {
            return;
        }
        int button;
        // The masked action ignores the extra pointers of a multi-touch; CANCEL is sent as a
        // release so the DVR is not left with the button held.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                button = MOUSE_LEFT_DOWN;
                break;
            case MotionEvent.ACTION_MOVE:
                button = MOUSE_MOVE;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                button = MOUSE_LEFT_UP;
                break;
            default:
                return;
        }
        // The scaling is done in float. For example, with a 1080x720 view, a 1920x1080 frame and a
        // touch at (540,360): x = 540*1920/1080 = 960 and y = 360*1080/720 = 540.
        int x = (int) (event.getX() * image.srcWidth / v.getWidth());
        int y = (int) (event.getY() * image.srcHeight / v.getHeight());
        // A touch on the right edge (x=1080) maps to 1920 and is clamped to 1919. A drag past the
        // view gives negative values, which are clamped to 0.
        x = Math.max(0, Math.min(image.srcWidth - 1, x));
        y = Math.max(0, Math.min(image.srcHeight - 1, y));
        mDvrManager.requestMonitorMouseEvent(x, y, button);
    }

    private class MonitorCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case DvrManager.DVRMSG_CONNECT_FAIL:
                    stopProgress();
                    showFinishAlert(R.string.warning, getString(R.string.connect_fail) + "\nCode : " + (String) msg.obj);
                    break;
                case DvrManager.DVRMSG_CONNECT_SUCCESS:
                    // Registration is requested only once the connection is up;
                    // DVRMSG_MONITORREGISTERED or its failure ends the wait.
                    mIsConnected = true;
                    mDvrManager.requestRegisterMonitor();
                    break;
                case DvrManager.DVRMSG_MONITORREGISTERED:
                    stopProgress();
                    break;
                case DvrManager.DVRMSG_MONITORREGISTERED_FAIL:
                    stopProgress();
                    showFinishAlert(R.string.warning, getString(R.string.connect_fail) + "\nCode : " + (String) msg.obj);
                    break;
                case DvrManager.DVRMSG_DISCONNECTED:
                    // Only a session that was up; leaving closes it without a notice
                    if (mIsConnected) {
                        mIsConnected = false;
                        stopProgress();
                        showFinishAlert(R.string.notice, getString(R.string.network_disconnected));
                    }
                    break;
                case DvrManager.DVRMSG_UPDATE_CHANNEL: {
                    DvrManager.DvrImage image = (DvrManager.DvrImage) msg.obj;
                    // Frames of other channels, and frames that arrive after leaving, are ignored.
                    if (mIsConnected && image.channel == 0) {
                        mDvrImage = image;
                        mView.setDvrImage(image);
                        mView.invalidate();
                    }
                    break;
                }
            }
            // Returning false lets Handler.handleMessage run too, which does nothing for a plain
            // Handler.
            return false;
        }
    }
}
