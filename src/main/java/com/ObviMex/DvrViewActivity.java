/*
 * Connects to one DVR through the shared DvrManager and shows its channels live or in playback, in
 * 1, 4, 9 or 16-tile layouts. The same screen also drives pan/tilt/zoom, guard and smartlock,
 * relays, two-way audio, screenshots and screen recording. DvrManager events arrive on
 * mDvrManagerListener, which forwards every one to mHandler, so DvrViewCallback handles them one
 * at a time on the handler's looper; the connect timeout, guard polling and slider release go
 * through the same queue. Shared state is mConnectSt (none, connecting, live, playback), the tile
 * mode with one start channel per mode, the zoom offsets and mSearchDate. The order is:
 * onStart/onViewResume starts the connection, DVRMSG_CONNECT_SUCCESS calls startLive or startPlay,
 * and the matching REGISTERED message calls dvrEnableCh to attach views and tell the DVR which
 * channels to send.
 */
package com.ObviMex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ObviMex.calendar.SearchDateActivity;
import com.ObviMex.calendar.VideoSearchData;
import com.ObviMex.site.DvrSite;
import com.ObviMex.site.DvrSiteList;
import com.valroro.sdk.DvrManager;
import com.valroro.sdk.Rfnet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Implements the SeekBar listener for the playback time bar. Its 0..3599 range is the seconds
 * inside the hour held in mSearchDate.
 */
public class DvrViewActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "DvrViewActivity";

    private static final int PERMISSION_CODE_SCREENSHOT = 1;
    private static final int PERMISSION_CODE_TWOWAY = 2;
    private static final int PERMISSION_CODE_RECORDING = 3;

    /**
     * A fling counts only when the finger travels more than 120 px along an axis and the speed
     * along that axis is above 200 px/s; anything shorter is ignored by onFling.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * The names are the codes channelModeFling acts on, not the finger direction: a finger moving
     * left sends SWIPE_RIGHT (next group) and a finger moving up sends SWIPE_BOTTOM (previous
     * mode).
     */
    private static final int SWIPE_LEFT = 2;
    private static final int SWIPE_RIGHT = 1;
    private static final int SWIPE_TOP = 3;
    private static final int SWIPE_BOTTOM = 4;

    /**
     * Number of tile slots, dvr_layer_1 to dvr_layer_16, that dvrViwResetting clears on every
     * layout change.
     */
    private static final int DISPLAY_CH_MAX = 16;
    /**
     * Alpha out of 255 set on each playback button background in initView.
     */
    private static final int ALPHA_VALUE = 220;
    /**
     * Each mode value is also its tile count. It is the step used when paging groups, the number
     * of views attached, and its square root is the grid width (sqrt(9) = 3 tiles per row).
     */
    private static final int CH_MODE_1 = 1;
    private static final int CH_MODE_4 = 4;
    private static final int CH_MODE_9 = 9;
    private static final int CH_MODE_16 = 16;
    /**
     * mIsFirst moves to FIRST_FLAG_FINAL before the first connect attempt, so later resumes do not
     * reconnect, unless a pause stopped that attempt before it ended.
     */
    private static final int FIRST_FLAG_FIRST = 0;
    private static final int FIRST_FLAG_FINAL = 2;

    /**
     * mConnectSt holds one of these. It decides what a tap toggles, what onViewPause unregisters
     * and which frames DVRMSG_UPDATE_CHANNEL draws.
     */
    private static final int CONNECT_ST_NONE = 0;
    private static final int CONNECT_ST_CONNECTING = 1;
    private static final int CONNECT_ST_LIVE = 2;
    private static final int CONNECT_ST_PB = 3;

    /**
     * Compared with dvrStatus.enable_selfguard to choose the guard dialog. GUARD_NONE is also the
     * value mGuardEnable starts from before the first guard reply.
     */
    private static final int GUARD_NONE = 0;
    private static final int GUARD_SELF_GUARD = 1;
    private static final int GUARD_SMARTLOCK = 2;
    private static final int GUARD_SELF_GUARD_IPC = 3;
    private static final int GUARD_SELF_GUARD_SD = 4;

    /**
     * These values are indexes into the view array built in setPlayState: reverse fast, reverse
     * play, pause, forward play, forward fast. PLAY_STATUS_MAX is that array's length.
     */
    private static final int PLAY_STATUS_RV_FAST = 0;
    private static final int PLAY_STATUS_RV_PLAY = 1;
    private static final int PLAY_STATUS_PAUSE = 2;
    private static final int PLAY_STATUS_FW_PLAY = 3;
    private static final int PLAY_STATUS_FW_FAST = 4;
    private static final int PLAY_STATUS_MAX = 5;
    /**
     * mIsContinuPlay moves to WAIT_RV or WAIT_FW when the end-of-hour dialog opens, to RVPLAY or
     * FWPLAY after "yes", and back to NONE after "no".
     */
    private static final int CONTINUESPLSY_NONE = 0;
    private static final int CONTINUESPLSY_WAIT_RV = 1;
    private static final int CONTINUESPLSY_WAIT_FW = 2;
    private static final int CONTINUESPLSY_FWPLAY = 3;
    private static final int CONTINUESPLSY_RVPLAY = 4;

    /**
     * Set from the relay-name replies for net and serial I/O. Later relay status and
     * control-failure messages are passed to it, and a disconnect closes its activity.
     */
    DvrNetioActivity.DvrExtIoData mDvrExtIoData;
    /**
     * The request codes for activity results and for permission results arrive in different
     * callbacks, so REQUEST_MEDIA_PROJECTION and PERMISSION_CODE_TWOWAY can share the value 2.
     */
    private final int REQUEST_CODE_SCREEN_RECORD = 11;
    private static final int REQUEST_MEDIA_PROJECTION = 2;
    private static final int REQUESTCODE_SEARCH_DATE = 2567;
    private static final int REQUESTCODE_NETIO_ACTIVITY = 2568;

    private RappManager mRappManager;
    private DvrManager mDvrManager;
    /**
     * One view per possible channel, indexed by channel number, not by tile position. A view is
     * moved between layout slots when the mode or group changes.
     */
    DVRView[] m_View;
    public DvrSite mDvrConnectSite;
    /**
     * When non-null at connect success, playback starts at this time instead of live view.
     */
    public Date mConnectPlayTime;

    /**
     * mChOldMode keeps the last multi-tile mode so a double tap in single mode can return to it.
     * Each mode keeps its own start channel, so leaving and re-entering a mode returns to the same
     * page.
     */
    int mChOldMode;
    int mChMode;
    int mStart01Ch;
    int mStart04Ch;
    int mStart09Ch;
    int mStart16Ch;

    /**
     * True while the DVR reports TransPb state 1. It switches playback buttons, jumps and channel
     * sets to the requestPlayTranspb* calls and removes the per-tile video size limit.
     */
    boolean mIsTransPB;
    /**
     * Current playback position. It is set by startPlay, by search results and by the continue
     * dialog, and min/sec follow the timestamps of incoming playback frames.
     */
    public Rfnet.DvrPlay mSearchDate;
    /**
     * Only used in TransPb mode. Play and pause reset it to x1, and the fast buttons step it
     * through nextTransPbSpeed.
     */
    public Rfnet.DvrTransPbSpeed mTransPBSpeed;
    VideoSearchData mVideoSearchData;

    private FrameLayout mMainView;
    private FrameLayout mFlCanvas;
    private GestureDetector mGesture;
    private ScaleGestureDetector mScale;
    private View mViewTopBar;
    private View mViewPtz;
    private View mViewZoom;
    private View mViewTime;

    private View mPlayCtrl;
    private View mPlayRvFast;
    private View mPlayRvPlay;
    private View mPlayPause;
    private View mPlayFwFast;
    private View mPlayFwPlay;
    private View mPlayMode;
    private View mPlaySearch;
    private View mPlayTransPb;
    private View mPlayGotoLive;
    private TextView mPlaySpeed;

    private View mViewController;
    private SeekBar mPlayTimeBar;
    private ProgressDialog m_ProgressDialog = null;
    /**
     * Created while the activity is constructed, so it runs on that thread's looper (the main
     * thread). All listener messages, timeouts and guard polling are handled there in order.
     */
    private Handler mHandler = new Handler(new DvrViewCallback());
    private Toast mToast;
    private AudioManager mAudioManager;
    /**
     * The existing comment on the FIRST_FLAG constants describes how this moves between them.
     */
    private int mIsFirst = FIRST_FLAG_FIRST;
    private int mConnectSt;
    /**
     * Seconds taken from the last accepted frame timestamp. It feeds the on-screen clock and the
     * screenshot and recording file names.
     */
    private long mTime;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Pixel size of the video area from setVideoGroupSize. Zoom scaling and pan limits are
     * computed against it.
     */
    private int mVideoGroupWidth;
    private int mVideoGroupHeight;
    /**
     * Only a default: initView replaces it with the day, month or year-first pattern from
     * RappManager.mTimeLocale.
     */
    private SimpleDateFormat m_SimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    /**
     * Screen-capture grant kept from onActivityResult, so later recordings can start without
     * asking again until stopScreenRecording clears it on API 29 and above.
     */
    private int mScreenResultCode;
    private Intent mScreenResultIntent;
    private View mBpsText;
    private EditText mEditWebPort;

    private View mBtnEtcClose;
    private View mViewEtc;
    private View[] mBtnEtcRelay;
    private View mBtnEtcTwoWayAudio;
    private Button mBtnGuard;
    private Button mBtnNetioRelay;
    private Button mBtnSerialioRelay;
    private View mPtzSpeedView;
    private Button mBtnPtzSpeed;
    /**
     * Last guard level from DVRMSG_GUARD_GET. It is the preselected item in the guard dialog and
     * the early exit for the confirmation path.
     */
    private int mGuardEnable;

    /**
     * Sub-panel indexes. They match the order of etcSubList in etcWindowStartSub.
     */
    private static final int ETC_SUB_VERSION = 0;
    private static final int ETC_SUB_RELAY = 1;
    private static final int ETC_SUB_TWOWAYAUDIO = 2;
    private static final int ETC_SUB_EMERGENCYCALL = 3;
    private static final int ETC_SUB_MAX = 4;
    private static final int ETC_RELAY_MAX = 4;
    private int mEtcSubCurrent;
    /**
     * One byte per relay output, copied from DVRMSG_RELAY_STATUS. A relay click sends the opposite
     * of the stored byte, and the buttons only change when the next status message arrives.
     */
    byte[] mRelayStatus = new byte[ETC_RELAY_MAX];

    /**
     * Span at pinch start; 0 means no pinch in progress, and onScale then does nothing.
     */
    private float mZoomStartGap;
    /**
     * mZoomScale runs from 1.0 to 4.0. mPrev* hold the scale and offset captured at pinch start,
     * which onScale builds on.
     */
    private float mZoomScale;
    private float mPrevZoomScale;
    private float mPrevZoomPointX = 0;
    private float mPrevZoomPointY = 0;
    /**
     * Offset of the scaled image's top-left corner from the video area, in pixels. resetCanvas
     * keeps it between (area size - scaled size) and 0.
     */
    private float mZoomPointX = 0;
    private float mZoomPointY = 0;
    /**
     * Last drag position while zoomed. 0,0 means no anchor, which a second finger forces so
     * panning does not jump after a pinch.
     */
    private float mTouchStartX;
    private float mTouchStartY;

    /**
     * True when RappManager.activityStart asks for the password screen. onViewResume then does
     * nothing until a later start returns false.
     */
    private Boolean mIsGotoPasswd = false;

    /**
     * Labels for guard levels 0..2. The SD set is chosen at connect when enable_selfguard is
     * GUARD_SELF_GUARD_SD; the button text and the dialog items index into guardStringArray.
     */
    int guardStringArraySD[] = new int[]{R.string.relay_off, R.string.relay_on, R.string.rinfra_guard_part};
    int guardStringArraySTD[] = new int[]{R.string.rinfra_guard_end, R.string.rinfra_guard_start, R.string.rinfra_guard_part};
    int guardStringArray[] = guardStringArraySTD;
    /**
     * Set when the search screen is opened. On return, onViewResume skips its own startPlay and
     * onResume starts playback once with the chosen date, then clears it.
     */
    private boolean requestCalendarDate = false;

    private DvrManager.DvrManagerListener mDvrManagerListener = new DvrManager.DvrManagerListener() {
        // Temperature overlays are updated here directly for PACKAGE_ACATCH2 and
        // PACKAGE_SAFEALLPRO. After that, every message is forwarded to mHandler.
        @Override
        public void onDvrMessage(int what, Object obj) {
            Log.d(TAG, "onDvrMessage: what=" + what + ", obj=" + obj );
            // The temperature overlay handling below runs only for these two package ids; for
            // every other package the message is just forwarded.
            boolean isTh04Use = false;
            if (RappManager.mPackage == RappManager.PACKAGE_ACATCH2 || RappManager.mPackage == RappManager.PACKAGE_SAFEALLPRO) {
                isTh04Use = true;
            }

            // Status is read before the branches because both loops use max_ch. A list shorter
            // than max_ch ends in the catch below, like a failed cast.
            Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();

            // DVRMSG_RAWDATA carries one list per channel. An empty list keeps that channel's
            // previous data. A failed cast is only logged, and the message is still forwarded.
            if (what == DvrManager.DVRMSG_RAWDATA && isTh04Use) {
                try {
                    ArrayList<ArrayList> wattsTempPoint = (ArrayList<ArrayList>) obj;

                    for (int ch = 0; ch < dvrStatus.max_ch; ch++) {
                        if (!wattsTempPoint.get(ch).isEmpty()) m_View[ch].setmTemperatureData(wattsTempPoint.get(ch));
                    }
                } catch (Exception e) {
                    Log.e("rfsdk", "type casting fail for" + e.toString());
                }
            }else if ((what == DvrManager.DVRMSG_PLAYREGISTERED || what == 66) && isTh04Use) {
                // DVRMSG_PLAYREGISTERED and message 66 clear the temperature overlay of every
                // channel below max_ch.
                for (int ch = 0; ch < dvrStatus.max_ch; ch++) {
                    m_View[ch].setmTemperatureData(new ArrayList<>() );
                }
            }

            // Every message, including the two handled above, reaches DvrViewCallback through the
            // handler so UI work runs on the looper thread.
            sendMessageToHandler(what, obj);
        }

        @Override
        public void onDvrAudioData(Rfnet.DvrStream dvrStream) {
            // Audio is played only in single-channel mode and only for the channel shown. Streams
            // for other channels are dropped.
            if (mChMode == CH_MODE_1 && dvrStream.channel == mStart01Ch) {
                mRappManager.audioOutput(dvrStream.data);
            }
        }
    };

    private View.OnTouchListener mDvrPtzTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false without consuming the touch when there is no session, so no PTZ
            // command is sent.
            if (!isDvrConnected())
                return false;

            int ptzcmd;
            // pan/tilt moves stop with command 0, zoom moves with command 9
            int stopcmd = 9;
            int id = v.getId();
            if (id == R.id.ptz_up) {
                ptzcmd = 1;
                stopcmd = 0;
            } else if (id == R.id.ptz_down) {
                ptzcmd = 2;
                stopcmd = 0;
            } else if (id == R.id.ptz_left) {
                ptzcmd = 3;
                stopcmd = 0;
            } else if (id == R.id.ptz_right) {
                ptzcmd = 4;
                stopcmd = 0;
            } else if (id == R.id.ptz_zoom_in)
                ptzcmd = 5;
            else if (id == R.id.ptz_zoom_out)
                ptzcmd = 6;
            else if (id == R.id.btn_ptz_preset) {
                // Preset and speed buttons open their dialogs on release only and consume the
                // whole gesture, so the down/up command pair below never applies to them.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    presetQuickAction();
                return true;
            } else if (id == R.id.btn_ptz_speed) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    alertPtzSpeed();
                return true;
            } else
                return false;

            // Press sends the move command and release sends the matching stop code to the
            // single-view channel. For example, holding ptz_left sends 3 on down and 0 on up.
            // Other actions are not consumed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDvrManager.requestLivePtzControl(mStart01Ch, ptzcmd, 0);
                    break;

                case MotionEvent.ACTION_UP:
                    mDvrManager.requestLivePtzControl(mStart01Ch, stopcmd, 0);
                    break;
                default:
                    return false;
            }
            return true;
        }
    };

    private View.OnClickListener mDvrCtrlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Every control on this listener is ignored while there is no connected session.
            if (!isDvrConnected())
                return;

            if (id == R.id.btn_mode) {
                channelModeFling(SWIPE_BOTTOM);
            } else if (id == R.id.btn_ptz) {
                touchPtzBtn(mViewPtz);
            } else if (id == R.id.btn_pb) {
                // Passing null makes startPlay begin at the start of the current hour.
                startPlay(null);
            } else if (id == R.id.btn_oss) {
                // Opens another installed app through its launcher intent. If there is no launch
                // intent, the null intent throws and the store page is opened instead; a failure
                // there is ignored.
                try {
                    Intent it = getPackageManager().getLaunchIntentForPackage("com.goodflys.iotliving");
                    it.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(it);
                } catch (Exception e) {
                    try {
                        String appId = "com.goodflys.iotliving";
                        startActivity(new Intent(
                                Intent.ACTION_VIEW ,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
                    } catch (Exception ignored) {}
                }
            } else if (id == R.id.btn_guard) {
                final Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
                if (dvrStatus == null)
                    return;

                // For the three self-guard variants the dialog lists two levels. A third level is
                // added only for GUARD_SELF_GUARD, and the current mGuardEnable is preselected.
                if (dvrStatus.enable_selfguard == GUARD_SELF_GUARD || dvrStatus.enable_selfguard == GUARD_SELF_GUARD_IPC || dvrStatus.enable_selfguard == GUARD_SELF_GUARD_SD) {

                    List<String> guardString = new ArrayList<String>();
                    guardString.add(getString(guardStringArray[0]));
                    guardString.add(getString(guardStringArray[1]));
                    if (dvrStatus.enable_selfguard == GUARD_SELF_GUARD) guardString.add(getString(guardStringArray[2]));

                    AlertDialog.Builder alert = makeAlert().setTitle(R.string.rinfra_policy_security);
                    alert.setSingleChoiceItems(guardString.toArray(new String[guardString.size()]), mGuardEnable, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int index) {
                            dialog.dismiss();

                            // For packageKpsGroup, picking item 0 while guard is not already at
                            // level 0 first shows a fixed-text confirmation. Only its positive
                            // button sends the request; other picks go straight to
                            // requestSetupSetGuard.
                            if (RappManager.packageKpsGroup() && index == 0) {

                                if (mGuardEnable == GUARD_NONE) {
                                    return;
                                }

                                AlertDialog.Builder builder = makeAlert();
                                builder.setTitle(R.string.rinfra_guard_end);
                                builder.setMessage("원격으로 방범 상태를 해제하는 경우에는 고객님의 각별한 주의가 요구됩니다. \n본인은 원격 방범상태를 해제하는 것에 동의하고 방범 해제 중 발생하는 침입 및 도난 사고등에 대하여 회사의 책임이 없음을 확인합니다. ");
                                builder.setPositiveButton("동의", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mDvrManager.requestSetupSetGuard(index, mDvrConnectSite.rinfra_user);
                                    }
                                });
                                builder.setNegativeButton("비동의", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.create().show();

                                return;
                            }

                            // The chosen list index is sent as the guard level, with the site's
                            // rinfra user. The result comes back as DVRMSG_GUARD_SET or
                            // DVRMSG_GUARD_SET_FAIL.
                            mDvrManager.requestSetupSetGuard(index, mDvrConnectSite.rinfra_user);
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Canceled.
                        }
                    });
                    alert.create().show();
                } else if (dvrStatus.enable_selfguard == GUARD_SMARTLOCK) {
                    // For smartlock the item index (0, 1 or 2 in this order) is sent to
                    // requestSetupSetSmartlock with no confirmation.
                    final String[] guardString = new String[]{getString(R.string.rinfra_guard_start), getString(R.string.rinfra_guard_end), getString(R.string.rinfra_guard_door_open)};
                    AlertDialog.Builder alert = makeAlert().setTitle(R.string.rinfra_guard_smartlock);
                    alert.setItems(guardString, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int index) {
                            dialog.dismiss();

                            mDvrManager.requestSetupSetSmartlock(index);
                        }
                    });

                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Canceled.
                        }
                    });
                    alert.create().show();
                }
            } else if (id == R.id.btn_setup) {
                // Dialog for opening the DVR web page. The port field starts from the status
                // web_port and can be edited before connecting.
                LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                View dialogLayout = inflater.inflate(R.layout.web_connect, (ViewGroup) findViewById(R.id.layout_root));

                AlertDialog.Builder builder = makeAlert();
                builder.setTitle(R.string.connecting_web_service);
                builder.setView(dialogLayout);
                mEditWebPort = (EditText) dialogLayout.findViewById(R.id.edit_web_port);
                mEditWebPort.setText(String.valueOf(getWebPort()));
                mEditWebPort.setSelection(mEditWebPort.length());
                builder.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
                        if (dvrStatus == null)
                            return;
                        // The URL is https when enable_https is non-zero and http otherwise,
                        // followed by the site IP, a colon and the typed port text. A browser
                        // handles it.
                        Uri uri = Uri.parse(String.format("%s%s:%s", (dvrStatus.enable_https!=0?"https://":"http://"), mDvrConnectSite.m_strIP, mEditWebPort.getText()));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            } else if (id == R.id.play_rv_fast) {
                // In TransPb mode a second press while reverse is already selected steps the
                // speed, and a first press resets it to x1. At x1 the reverse-play button is shown
                // selected, above x1 the fast one: from reverse play at x1 one press gives x2 and
                // RV_FAST.
                if (mIsTransPB) {
                    if (mPlayRvFast.isSelected() || mPlayRvPlay.isSelected()) {
                        nextTransPbSpeed();
                    } else {
                        mTransPBSpeed = Rfnet.TRANSPB_SPEED_1;
                    }
                    if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_1) {
                        setPlayState(PLAY_STATUS_RV_PLAY);
                    } else {
                        setPlayState(PLAY_STATUS_RV_FAST);
                    }
                    mDvrManager.requestPlayTranspbCtrlRvPlay(mTransPBSpeed);
                    drawTransPbSpeed();
                } else {
                    // In normal playback the reverse speed depends on the tile count: Ix1 in
                    // single mode, Ix2 in quad, Ix4 in 9 or 16.
                    if (mChMode == CH_MODE_1) {
                        mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_RV_SPEED_Ix1);
                    } else if (mChMode == CH_MODE_4) {
                        mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_RV_SPEED_Ix2);
                    } else {
                        mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_RV_SPEED_Ix4);
                    }
                    setPlayState(PLAY_STATUS_RV_FAST);
                }
            } else if (id == R.id.play_rv_play) {
                // Reverse play works only in TransPb mode. setConnectSt and transPbStart keep this
                // button disabled otherwise.
                if (mIsTransPB) {
                    mTransPBSpeed = Rfnet.TRANSPB_SPEED_1;
                    mDvrManager.requestPlayTranspbCtrlRvPlay(mTransPBSpeed);
                    drawTransPbSpeed();
                    setPlayState(PLAY_STATUS_RV_PLAY);
                }
            } else if (id == R.id.play_pause) {
                if (mIsTransPB) {
                    transpbCtrlActionPause();
                } else {
                    playCtrlActionPause();
                }
            } else if (id == R.id.play_fw_play) {
                if (mIsTransPB) {
                    mTransPBSpeed = Rfnet.TRANSPB_SPEED_1;
                    mDvrManager.requestPlayTranspbCtrlFwPlay(mTransPBSpeed);
                    drawTransPbSpeed();
                    setPlayState(PLAY_STATUS_FW_PLAY);
                } else {
                    mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_SPEED_SKIP1);
                    setPlayState(PLAY_STATUS_FW_PLAY);
                }
            } else if (id == R.id.play_fw_fast) {
                // Mirrors reverse fast: in TransPb the speed steps or resets to x1; otherwise the
                // forward speed is Ix1, Ix2 or Ix4 by tile count.
                if (mIsTransPB) {
                    if (mPlayFwFast.isSelected() || mPlayFwPlay.isSelected()) {
                        nextTransPbSpeed();
                    } else {
                        mTransPBSpeed = Rfnet.TRANSPB_SPEED_1;
                    }
                    if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_1) {
                        setPlayState(PLAY_STATUS_FW_PLAY);
                    } else {
                        setPlayState(PLAY_STATUS_FW_FAST);
                    }
                    mDvrManager.requestPlayTranspbCtrlFwPlay(mTransPBSpeed);
                    drawTransPbSpeed();
                } else {
                    if (mChMode == CH_MODE_1) {
                        mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_SPEED_Ix1);
                    } else if (mChMode == CH_MODE_4) {
                        mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_SPEED_Ix2);
                    } else {
                        mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_SPEED_Ix4);
                    }
                    setPlayState(PLAY_STATUS_FW_FAST);
                }
            } else if (id == R.id.play_mode) {
                channelModeFling(SWIPE_BOTTOM);
            } else if (id == R.id.play_search) {
                DvrViewActivity activity = DvrViewActivity.this;
                Intent intent = new Intent(DvrViewActivity.this, SearchDateActivity.class);

                // Builds a Calendar from mSearchDate, turning its 1-based month into Calendar's
                // 0-based month. Seconds are left at the current time.
                Calendar newCal = Calendar.getInstance();
                newCal.set(Calendar.DATE, mSearchDate.day);
                newCal.set(Calendar.HOUR_OF_DAY, mSearchDate.hour);
                newCal.set(Calendar.MINUTE, mSearchDate.min);
                newCal.set(Calendar.MONTH, mSearchDate.month - 1);
                newCal.set(Calendar.YEAR, mSearchDate.year);

                Bundle bundle = new Bundle();
                bundle.putLong("KEY_SEARCHDATE_CURRENT", newCal.getTimeInMillis());
                intent.putExtras(bundle);

                // A new search data object is tied to this date. The DVRMSG_SEARCH_* replies are
                // fed into it, and its year index is read when the result returns.
                mVideoSearchData = VideoSearchData.getNewInstance(newCal.getTime(), mDvrManager);

                // Even if the search screen is cancelled, onResume restarts playback at the
                // unchanged mSearchDate because this flag is set.
                requestCalendarDate = true;
                activity.startActivityForResult(intent, REQUESTCODE_SEARCH_DATE);
            } else if (id == R.id.play_trans_pb) {
                // Turning TransPb off takes effect locally at once. Turning it on only sends the
                // request, and transPbStart(true) runs when DVRMSG_TRANSPB_STATUS reports state 1.
                if (mIsTransPB) {
                    mPlayTransPb.setSelected(false);
                    mDvrManager.requestPlayTranspbCtrlStop();
                    transPbStart(false);
                } else {
                    mDvrManager.requestPlayTranspbCtrlStart();
                }
            } else if (id == R.id.play_goto_live) {
                startLive();
            } else if (id == R.id.btn_screenshot) {
                // When a permission is requested (the missing media pair from API 33, or whatever
                // the storage check asks for), the screenshot follows in onRequestPermissionsResult.
                // Otherwise it is taken at once.
                if (Build.VERSION.SDK_INT >= 33) {
                    String[] permissions = {
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_IMAGES,
                    };

                    List<String> perList = new ArrayList<>();
                    for (String per : permissions) {
                        if (ContextCompat.checkSelfPermission(DvrViewActivity.this, per) != PackageManager.PERMISSION_GRANTED) {
                            perList.add(per);
                        }
                    }

                    // The full pair is requested even when only one of them is missing.
                    // appCheckPermissionWithCode is used here as returning true when it has issued
                    // a request, so the shot then waits for onRequestPermissionsResult.
                    if (!perList.isEmpty())
                        requestPermissions(permissions, PERMISSION_CODE_SCREENSHOT);
                    else if (!RappManager.appCheckPermissionWithCode(DvrViewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_CODE_SCREENSHOT))
                        screenshot(getWindow().getDecorView());
                } else if (!RappManager.appCheckPermissionWithCode(DvrViewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_CODE_SCREENSHOT))
                    screenshot(getWindow().getDecorView());
            } else if (id == R.id.btn_screenrecording) {
                togleScreenRecording();
            } else if (id == R.id.btn_112msg) {
                final Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
                if (dvrStatus == null)
                    return;

                // Opens the SMS composer addressed to 112, with the DVR's install location
                // followed by the site's message text. The user still sends it.
                Uri uri = Uri.parse("sms:112");
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra("sms_body", dvrStatus.install_location + " " + mDvrConnectSite.rinfra_kps112msg);
                startActivity(intent);
            } else if (id == R.id.btn_relay) {
                // The four panel buttons call onClickEtcEnable, which toggles the panel when the
                // same sub-panel is pressed again and switches panels otherwise.
                onClickEtcEnable(ETC_SUB_RELAY);
            } else if (id == R.id.btn_netio_relay) {
                // Both relay buttons only ask for relay names. The reply message opens
                // DvrNetioActivity, or a not-supported notice on failure.
                mDvrManager.requestSetupGetNetioRelayNames();
            } else if (id == R.id.btn_serialio_relay) {
                mDvrManager.requestSetupGetSerialioRelayNames();
            } else if (id == R.id.btn_speaking) {
                onClickEtcEnable(ETC_SUB_TWOWAYAUDIO);
            } else if (id == R.id.btn_info) {
                onClickEtcEnable(ETC_SUB_VERSION);
            } else if (id == R.id.btn_emergencycall) {
                onClickEtcEnable(ETC_SUB_EMERGENCYCALL);
            }
        }
    };

    private View.OnTouchListener mDvrTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // One finger feeds both the pan handler and the gesture detector (taps, double taps,
            // flings). Two fingers clear the pan anchor and go to the pinch detector. Every event
            // is consumed.
            int pointCount = event.getPointerCount();
            switch (pointCount) {
                case 1:
                    dragAction(event);
                    mGesture.onTouchEvent(event);
                    break;

                case 2:
                    mTouchStartX = 0;
                    mTouchStartY = 0;
                    mScale.onTouchEvent(event);
                    break;
            }
            return true;
        }
    };

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are ignored while zoomed in, so a one-finger pan never pages channels.
            if (mZoomScale > 1.0f)
                return true;

            // A finger moving left goes to the next group and right to the previous one; up steps
            // to the previous mode and down to the next mode.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                channelModeFling(SWIPE_RIGHT);
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                channelModeFling(SWIPE_LEFT);
            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                channelModeFling(SWIPE_BOTTOM);
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                channelModeFling(SWIPE_TOP);
            }
            return true;
        }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // In landscape a single tap during connecting or live toggles the live controls; in
            // portrait they stay as they are. In playback a tap toggles the playback controls.
            switch (mConnectSt) {
                case CONNECT_ST_NONE:
                    break;
                case CONNECT_ST_CONNECTING:
                case CONNECT_ST_LIVE:
                    if (!isPortrate())
                        liveControlOnOff(null);
                    break;
                case CONNECT_ST_PB:
                    playControlOnOff(null);
                    break;
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap is ignored while zoomed in or disconnected.
            if (mZoomScale > 1.0f)
                return true;

            if (!isDvrConnected())
                return true;

            // From a multi-tile layout, the enabled channel whose view contains the touch becomes
            // a single view and the old mode is remembered. For example, in quad mode showing 4-7,
            // tapping channel 6 gives single view 6, and a second double tap returns to quad at
            // start 4.
            if (mChMode != CH_MODE_1) {
                int channel = -1;
                Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
                if (dvrStatus == null)
                    return true;

                // Loops over all MAX_VIEW views, so enable_ch needs an entry for each.
                for (int i = 0; i < m_View.length; i++) {
                    if (dvrStatus.enable_ch[i] == 0)
                        continue;
                    if (chkTouchInside(m_View[i], (int) e.getRawX(), (int) e.getRawY())) {
                        channel = i;
                        break;
                    }
                }
                if (channel >= 0) {
                    mChOldMode = mChMode;
                    mChMode = CH_MODE_1;
                    mStart01Ch = channel;
                    dvrEnableCh();
                }
            } else {
                // From single view it returns to mChOldMode. It does nothing when that is also
                // single, which it is until the user has left single mode once.
                if (mChOldMode == CH_MODE_1)
                    return true;
                mChMode = mChOldMode;
                dvrEnableCh();
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    private ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Pinch zoom works only in single-channel mode, and only after onScaleBegin has stored
            // a start span.
            if (mChMode != CH_MODE_1)
                return true;

            if (mZoomStartGap != 0) {
                // Each pixel of span change adds 0.01 to the scale captured at pinch start. For
                // example, a start span of 300 and a current span of 400 with prev 1.0 gives 2.0.
                float gap = detector.getCurrentSpan() - mZoomStartGap;
                float scale = mPrevZoomScale + (gap * 0.01f);

                // Pinching in while already at 1.0 does nothing. Once zoomed, the scale is clamped
                // to the 1.0..4.0 range.
                if (mZoomScale > 1.0f || scale > 1.0f) {
                    if (scale <= 1.0f) {
                        scale = 1.0f;
                    } else if (scale > 4.0f) {
                        scale = 4.0f;
                    }

                    if (mZoomScale == scale)
                        return true;

                    // The view updates only at a bound or after a change of at least 0.1, which
                    // limits redraws during a pinch.
                    if (scale == 1.0f || scale == 4.0f || Math.abs(mZoomScale - scale) >= 0.1) {
                        mZoomScale = scale;
                        if (scale == 1.0f) {
                            mZoomPointX = mZoomPointY = 0.0f;
                            mViewZoom.setVisibility(View.INVISIBLE);
                        } else {
                            float dvrScrW = mVideoGroupWidth * mZoomScale;
                            float dvrScrH = mVideoGroupHeight * mZoomScale;
                            float dvrPrevScrW = mVideoGroupWidth * mPrevZoomScale;
                            float dvrPrevScrH = mVideoGroupHeight * mPrevZoomScale;
                            // The offset moves by half the growth in size so the centre stays put.
                            // For a 1000-px wide area going from scale 1.0 at offset 0 to 2.0, the
                            // width becomes 2000 and X becomes -500.
                            mZoomPointX = mPrevZoomPointX - ((dvrScrW - dvrPrevScrW) / 2);
                            mZoomPointY = mPrevZoomPointY - ((dvrScrH - dvrPrevScrH) / 2);
                            mViewZoom.setVisibility(View.VISIBLE);
                        }
                        redrawCanvas();
                    }
                }
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Clearing the start span first means a pinch that begins while disconnected or in
            // multi-tile mode leaves onScale inactive.
            mZoomStartGap = 0;

            if (!isDvrConnected())
                return true;

            if (mChMode != CH_MODE_1)
                return true;

            // The span, scale and offset are saved so every onScale step is computed from the
            // pinch start, not from the last step.
            mZoomStartGap = detector.getCurrentSpan();
            mPrevZoomScale = mZoomScale;
            mPrevZoomPointX = mZoomPointX;
            mPrevZoomPointY = mZoomPointY;

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mZoomStartGap = 0;
        }
    };

    private View.OnClickListener mDvrEtcClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Close is handled before the connection check, so the panel can be closed without a
            // session; it then returns at the check.
            if (id == R.id.etc_close) {
                etcWindowHide();
            }

            if (!isDvrConnected())
                return;

            if (id == R.id.etc_twowayaudio_start) {
                // Two-way audio waits for microphone permission when a request is issued;
                // PERMISSION_CODE_TWOWAY then calls togleTwoWayAudio.
                if (RappManager.appCheckPermissionWithCode(DvrViewActivity.this, Manifest.permission.RECORD_AUDIO, PERMISSION_CODE_TWOWAY))
                    return;

                togleTwoWayAudio();
            } else if (id == R.id.etc_relay_out1) {
                // Each relay button sends its output number and the opposite of the cached state.
                // The button updates only when DVRMSG_RELAY_STATUS arrives.
                mDvrManager.requestSetRelayStatus(0, (mRelayStatus[0] == 0) ? 1 : 0);
            } else if (id == R.id.etc_relay_out2) {
                mDvrManager.requestSetRelayStatus(1, (mRelayStatus[1] == 0) ? 1 : 0);
            } else if (id == R.id.etc_relay_out3) {
                mDvrManager.requestSetRelayStatus(2, (mRelayStatus[2] == 0) ? 1 : 0);
            } else if (id == R.id.etc_relay_out4) {
                mDvrManager.requestSetRelayStatus(3, (mRelayStatus[3] == 0) ? 1 : 0);
            }
        }
    };

    /**
     * Index of the last preset picked in presetQuickAction; 0 is preset 1 and 255 is the OSD item.
     * It is preselected next time.
     */
    private int prev_select_preset = 0;
    /**
     * Number of speed items in alertPtzSpeed. It is 10 until DVRMSG_PTZ_GET_SPEED reads the
     * channel's ptz_max_speed.
     */
    private int mPtzMaxSpeed = 10;
    int mIsContinuPlay = CONTINUESPLSY_NONE;

    Timer playContinuesDelayRunTimer = new Timer();
    boolean isPlayContinuesDelayRunTimerRunning = false;
    /**
     * Set after "yes" in the continue dialog. The next DVRMSG_PLAYREGISTERED clicks the play
     * button for the saved direction and clears it; a registration failure clears it too.
     */
    boolean playContinuesAutoRun = false;
    /**
     * Kept so a second DVRMSG_PLAY_END does not open another dialog while one is showing.
     */
    private AlertDialog mContinueDialog = null;

    /**
     * Non-null only while recording. togleScreenRecording uses it to decide between stop and
     * start.
     */
    ScreenRecManager mScreenRecManager = null;
    private ScreenRecManager.ScreenRecManagerListener mScreenRecManagerListener = new ScreenRecManager.ScreenRecManagerListener() {
        @Override
        public void onScreenRecStart() {
            findViewById(R.id.btn_screenrecording).setSelected(true);
        }

        // Any recording error shows a toast and runs the full stop path, which also releases the
        // manager and the service.
        @Override
        public void onScreenRecException(Exception ex) {
            mToast.setText("Screen Recording Error");
            mToast.show();
            stopScreenRecording();
        }

        @Override
        public void onScreenRecSuccess(String filename) {
            mToast.setText(R.string.screenrec_success);
            mToast.show();
            // The finished file is announced to the media scanner by path and the record button is
            // deselected.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filename)));
            findViewById(R.id.btn_screenrecording).setSelected(false);
        }
    };

    private AlertDialog.Builder makeAlert() {
        return RappManager.makeAlert(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer);

        mRappManager = RappManager.getInstance();
        mDvrManager = DvrManager.getInstance();
        // The site and start time are handed over through RappManager. Without a site or IP there
        // is nothing to connect to, so the activity finishes at once.
        mDvrConnectSite = mRappManager.mDvrConnectSite;
        mConnectPlayTime = mRappManager.mConnectPlayTime;
        if (mDvrConnectSite == null || mDvrConnectSite.m_strIP == null) {
            finish();
            return;
        }

        Dlog.d( "bcwtest", "DvrViewActivity onCreate mDvrManager.getDvrHandle() = " + mDvrManager.getDvrHandle());
        // A session left over from earlier is stopped before this activity's listener is set, so
        // its messages do not reach this screen.
        if (mDvrManager.getDvrHandle() >= 0) {
            mDvrManager.stopDvr();
        }
        // The listener is set here but the connection itself starts in onViewResume from onStart.
        mDvrManager.setDvrManagerListener(mDvrManagerListener);

        wakeLockInit();
        initView();

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mIsFirst = FIRST_FLAG_FIRST;
        mConnectSt = CONNECT_ST_NONE;
    }

    @Override
    public void onStop() {
        // Recording stops first, then onViewPause unregisters the stream while the session stays
        // open, then RappManager is told.
        stopScreenRecording();
        onViewPause();
        RappManager.activityStop(this);
        Dlog.d( "bcwtest", "################################ onStop" );
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dlog.d( "bcwtest", "################################ onStart" );
        // The returned flag gates onViewResume, so a password screen opened here keeps the
        // connection from starting.
        mIsGotoPasswd = RappManager.activityStart(this, false);
        onViewResume();
    }

    /**
     * Used by the finish dialogs and the progress dialog's back key: stops a live session, if any,
     * then closes the screen.
     */
    void dvrStopFinish() {
        if (mDvrManager.getDvrHandle() >= 0) {
            mDvrManager.stopDvr();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open PTZ or extra panel; only a press with nothing open
        // stops the DVR and leaves.
        if (closePopupWindow())
            return;
        mDvrManager.stopDvr();
        super.onBackPressed();
    }

    /**
     * Closes at most one popup per call, PTZ first, and reports whether it closed anything.
     */
    public boolean closePopupWindow() {
        if (mViewPtz.getVisibility() == View.VISIBLE) {
            mViewPtz.setVisibility(View.INVISIBLE);
            return true;
        } else if (mViewEtc.getVisibility() == View.VISIBLE) {
            etcWindowHide();
            return true;
        }
        return false;
    }

    // DVR host connect
    public int startFirstDvr() {
        // Copies the stored site into the SDK's site record. is_sha256str marks a password that is
        // already hashed.
        Rfnet.DvrSite dvrSite = new Rfnet.DvrSite();
        dvrSite.dvr_url = mDvrConnectSite.m_strIP;
        dvrSite.dvr_port = mDvrConnectSite.m_iPort;
        dvrSite.dvr_id = mDvrConnectSite.m_strID;
        dvrSite.dvr_pw = mDvrConnectSite.m_strPW;
        dvrSite.is_sha256str = mDvrConnectSite.m_sha256pw ? 1 : 0;

        // Sites with rinfra enabled connect through startDvrRinfra with the site's policy.
        // onViewResume treats a negative return as an immediate failure.
        if (mDvrConnectSite.rinfra_enable) {
            return mDvrManager.startDvrRinfra(dvrSite, mDvrConnectSite.rinfra_policy);
        }
        return mDvrManager.startDvr(dvrSite);
    }

    public int startP2pDvr() {
        Rfnet.DvrSite dvrSite = new Rfnet.DvrSite();
        // The peer-to-peer address is the site MAC with ".p2p" added, and no port is set.
        dvrSite.dvr_url = mDvrConnectSite.m_Mac + ".p2p";
        dvrSite.dvr_id = mDvrConnectSite.m_strID;
        dvrSite.dvr_pw = mDvrConnectSite.m_strPW;
        dvrSite.is_sha256str = mDvrConnectSite.m_sha256pw ? 1 : 0;

        return mDvrManager.startDvr(dvrSite);
    }

    // WakeLock
    private void wakeLockInit() {
        // A bright-screen wake lock keeps the display on while viewing. ON_AFTER_RELEASE keeps it
        // on briefly after release.
        mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "Dvr Viewer");
    }

    private void wakeLockPorc(boolean isLock) {
        if (mWakeLock == null)
            return;
        // Acquired on each resume and released on pause only if held.
        if (isLock)
            mWakeLock.acquire();
        else if (mWakeLock.isHeld())
            mWakeLock.release();
    }

    public void onViewResume() {
        // Nothing happens while RappManager sent the user to the password screen.
        if (mIsGotoPasswd)
            return;

        wakeLockPorc(true);
        // The first resume connects once: a failed start shows a dialog that finishes the screen,
        // and a started connection arms the 30 s timeout and shows progress until a connect
        // message arrives.
        if (mIsFirst == FIRST_FLAG_FIRST) {
            setConnectSt(CONNECT_ST_CONNECTING);
            mIsFirst = FIRST_FLAG_FINAL;
            if (startFirstDvr() < 0) {
                makeAlert().setTitle(R.string.warning).setMessage(R.string.connect_fail).setPositiveButton(R.string.ok, new DialogFinishClickListener()).show();
            } else {
                sendMessageDelayedToHandler(DvrViewActivity.DvrViewCallback.CALLBACK_NET_CHECK_CONNECT, 0, 30000);
                startProgress();
            }
        } else {
            // Later resumes with a live session register the stream again: live, or playback at
            // mSearchDate unless the calendar return will start it in onResume.
            if (isDvrConnected()) {
                if (mConnectSt != CONNECT_ST_PB) {
                    startLive();
                } else {
                    if (!requestCalendarDate) startPlay(mSearchDate);
                }
            }
        }
    }

    public void onViewPause() {
        wakeLockPorc(false);
        stopProgress();
        closePopupWindow();
        // The connect timeout is armed only while a connect is under way; one stopped below starts
        // again at the next resume.
        if (mHandler.hasMessages(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT) && !isDvrConnected())
            mIsFirst = FIRST_FLAG_FIRST;
        mHandler.removeMessages(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT);

        if (isDvrConnected()) {
            // A paused screen stops talking to the DVR and releases its stream but keeps the
            // session, which onViewResume reuses. Without a session the DVR is stopped.
            if (mDvrManager.getDvrStatus().enableTwowayaudio) {
                mRappManager.aencClearQueue();
                mDvrManager.requestTwoWayAudioStop();
            }
            if (mConnectSt != CONNECT_ST_PB) {
                mDvrManager.requestUnregisterLive();
                guardIntervalEnd();
            } else {
                mDvrManager.requestUnregisterPlay();
            }
        } else {
            mDvrManager.stopDvr();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The search screen's date was stored into mSearchDate by onActivityResult, which runs
        // before onResume, so playback starts at the chosen time here.
        if (requestCalendarDate) {
            startPlay(mSearchDate);
            requestCalendarDate = false;
        }
        Dlog.d( "bcwtest", "################################ 44 onResume" );
    }

    @Override
    public void onPause() {
        Dlog.d( "bcwtest", "################################ 44 onPause" );
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Dlog.d( "bcwtest", "################################ onDestroy" );
        // The listener is removed before the session stops, so no message reaches this activity
        // after it is destroyed.
        mDvrManager.setDvrManagerListener(null);
        if (mDvrManager.getDvrHandle() >= 0) {
            mDvrManager.stopDvr();
        }

        super.onDestroy();
    }

    public void startLive() {
        // A playback stream is released first. setConnectSt resets the layout only when coming
        // from another state.
        if (mConnectSt == CONNECT_ST_PB) {
            mDvrManager.requestUnregisterPlay();
        }
        setConnectSt(CONNECT_ST_LIVE);
        // A return of 0 means the request was sent: progress shows until DVRMSG_LIVEREGISTERED or
        // its failure, and guard polling starts.
        if (mDvrManager.requestRegisterLive() == 0) {
            startProgress();
            guardIntervalStart();
        }
    }

    public void setPlayTime(int index, Rfnet.DvrPlay dvrPlay) {
        // Stores the caller's object itself, not a copy, and sets its year index.
        mSearchDate = dvrPlay;
        mSearchDate.year_index = index;
    }

    /**
     * Splits a Date in the default time zone into DvrPlay fields, with a 1-based month. For
     * example, 5 March 14:07:09 gives month 3, day 5, hour 14, min 7, sec 9; year_index is left
     * for the caller.
     */
    Rfnet.DvrPlay dateToDvrPlayTime(Date date) {
        Rfnet.DvrPlay newDate = new Rfnet.DvrPlay();
        Calendar newCal = Calendar.getInstance();

        newCal.setTimeInMillis(date.getTime());
        newDate.year = newCal.get(Calendar.YEAR);
        newDate.month = newCal.get(Calendar.MONTH) + 1;
        newDate.day = newCal.get(Calendar.DAY_OF_MONTH);
        newDate.hour = newCal.get(Calendar.HOUR_OF_DAY);
        newDate.min = newCal.get(Calendar.MINUTE);
        newDate.sec = newCal.get(Calendar.SECOND);

        return newDate;
    }

    public void startPlay(Rfnet.DvrPlay dvrPlay) {
        // The current live or playback registration is released before the new one, and live guard
        // polling stops.
        if (mConnectSt == CONNECT_ST_LIVE) {
            mDvrManager.requestUnregisterLive();
            guardIntervalEnd();
        } else {
            mDvrManager.requestUnregisterPlay();
        }
        // With no time given, playback starts at the top of the current hour. For example, at
        // 14:37:12 it starts at 14:00:00 with year_index 0.
        if (dvrPlay == null) {
            dvrPlay = dateToDvrPlayTime(new Date());

            dvrPlay.year_index = 0;
            dvrPlay.sec = 0;
            dvrPlay.min = 0;
        }
        mSearchDate = dvrPlay;
        // The playback UI state is set before the request. Progress then shows until
        // DVRMSG_PLAYREGISTERED or its failure.
        setConnectSt(CONNECT_ST_PB);

        if (mDvrManager.requestRegisterPlay(mSearchDate) == 0) {
            startProgress();
        }
    }

    // PLAY CONTROLLER
    public void nextTransPbSpeed() {
        // Speeds step 1, 2, 4, 8, 16, 32, 300, then back to 1. Any other value stays unchanged.
        if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_1) {
            mTransPBSpeed = Rfnet.TRANSPB_SPEED_2;
        } else if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_2) {
            mTransPBSpeed = Rfnet.TRANSPB_SPEED_4;
        } else if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_4) {
            mTransPBSpeed = Rfnet.TRANSPB_SPEED_8;
        } else if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_8) {
            mTransPBSpeed = Rfnet.TRANSPB_SPEED_16;
        } else if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_16) {
            mTransPBSpeed = Rfnet.TRANSPB_SPEED_32;
        } else if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_32) {
            mTransPBSpeed = Rfnet.TRANSPB_SPEED_300;
        } else if (mTransPBSpeed == Rfnet.TRANSPB_SPEED_300) {
            mTransPBSpeed = Rfnet.TRANSPB_SPEED_1;
        }
    }

    public void drawTransPbSpeed() {
        // Shows the speed's multiplier, for example "x16".
        mPlaySpeed.setText(String.format("x%d", mTransPBSpeed.speed));
    }

    public void setPlayState(int state) {
        // Selects only the button whose index equals state and clears the rest, so a state outside
        // 0..4 clears all five.
        View[] tmpView = { mPlayRvFast, mPlayRvPlay, mPlayPause, mPlayFwPlay, mPlayFwFast };
        for (int i = 0; i < PLAY_STATUS_MAX; i++) {
            if (state == i) {
                tmpView[i].setSelected(true);
            } else {
                tmpView[i].setSelected(false);
            }
        }
    }

    public String getAppVersion() {
        PackageInfo info = null;
        String appVersion = "";
        try {
            info = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        // If the package lookup fails the version part is empty and the text ends with "Ver ".
        return getString(R.string.app_name) + " Ver " + appVersion;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags jump. Progress set by code (frame updates and slider release) does not
        // start a jump.
        if (!fromUser) return;
        if (seekBar == mPlayTimeBar) {
            playJump(seekBar.getProgress());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The final position is jumped to again when the finger lifts, in case the last move event
        // was missed.
        if (seekBar == mPlayTimeBar) {
            playJump(seekBar.getProgress());
        }
    }

    void playJump(int seconds) {
        // The seconds are an offset inside the current hour. The TransPb or normal control path is
        // chosen by mIsTransPB.
        if (mIsTransPB) {
            mDvrManager.requestPlayTranspbCtrlJump(seconds);
        } else {
            mDvrManager.requestPlayCtrlJump(seconds);
        }
        // Buffered audio from the old position is dropped.
        mRappManager.audioClearBuf();
        // The target is held for 1.5 s so frames from before the jump only update the held value
        // and do not pull the bar back. CALLBACK_CHECK_TIME_SLIDE then releases it.
        mPrevPlayTimer = seconds;
        mHandler.removeMessages(DvrViewCallback.CALLBACK_CHECK_TIME_SLIDE);
        sendMessageDelayedToHandler(DvrViewCallback.CALLBACK_CHECK_TIME_SLIDE, 0, 1500);
        // Shows the jump target as mm:ss; for example, 754 seconds gives "12:34".
        String strText = String.format("%02d:%02d", seconds / 60, seconds % 60);
        mToast.setText(strText);
        mToast.show();
    }

    /**
     * -1 means the bar follows frame times directly. A value of 0 or more is a jump in progress,
     * and frames only replace the held value.
     */
    private int mPrevPlayTimer;

    void checkTimeSlide() {
        // Shows the last value held during the jump, then lets frames drive the bar again.
        mPlayTimeBar.setProgress(mPrevPlayTimer);
        mPrevPlayTimer = -1;
    }

    void setTimeSlideValue(int value) {
        // While a jump is pending the new value is only stored; checkTimeSlide shows it later.
        if (mPrevPlayTimer >= 0) {
            mPrevPlayTimer = value;
            return;
        }
        mPlayTimeBar.setProgress(value);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Zoom is reset before the video area is measured again, so old offsets are not applied to
        // the new size. Recording stops because the screen size changes.
        zoomResetScale();
        setVideoGroupSize();
        resetCanvas();
        stopScreenRecording();

        // In live mode the controls are forced on in portrait and off in landscape.
        if (mConnectSt == CONNECT_ST_LIVE) {
            liveControlOnOff(isPortrate());
        }
    }

    public File getPictureDir() {
        // Files go to a "CCTV" folder under the public Pictures directory. Both folders are
        // created if missing.
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!root.exists()) {
            root.mkdirs();
        }

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CCTV");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public void screenshot(View obj) {
        View screenView = obj;
        // Captures the whole window through the view drawing cache, and always disables it again
        // afterwards.
        screenView.setDrawingCacheEnabled(true);
        Bitmap bitmap = screenView.getDrawingCache();
        // The name is the site IP and the last frame's second, so two shots in the same second
        // write to the same file.
        String filename = mDvrConnectSite.m_strIP + "_" + mTime + ".png";
        try {
            File root = getPictureDir();
            File f = new File(root, filename);
            f.createNewFile();
            try (OutputStream outStream = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            }
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + f.getPath())));
            mToast.setText(R.string.screenshot_success);
            mToast.show();
        } catch (Exception e) {
            mToast.setText(R.string.screenshot_fail);
            mToast.show();
            e.printStackTrace();
        }
        screenView.setDrawingCacheEnabled(false);
    }

    void transpbCtrlActionPause() {
        // Pausing TransPb also resets the speed to x1, so the next play starts at normal speed.
        mTransPBSpeed = Rfnet.TRANSPB_SPEED_1;
        drawTransPbSpeed();
        mDvrManager.requestPlayTranspbCtrlPause();
        setPlayState(PLAY_STATUS_PAUSE);
    }

    void playCtrlActionPause() {
        mDvrManager.requestPlayCtrlSpeed(Rfnet.PB_SPEED_PAUSE);
        setPlayState(PLAY_STATUS_PAUSE);
    }

    void onClickEtcEnable(int sub) {
        // An open panel showing this sub-panel closes; an open panel showing another one switches;
        // a closed panel opens on this one.
        if (mViewEtc.getVisibility() == View.VISIBLE) {
            if (mEtcSubCurrent == sub) {
                etcWindowHide();
            } else {
                etcWindowStartSub(sub);
            }
        } else {
            etcWindowShow(sub);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked. For the screenshot pair that is READ_MEDIA_VIDEO, and
        // for recording the first of the three.
        if (grantResults == null || grantResults.length == 0) {
            return;
        }

        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            return;
        }

        // Each granted request repeats the action that asked for it.
        switch (requestCode) {
            case PERMISSION_CODE_SCREENSHOT:
                screenshot(getWindow().getDecorView());
                break;
            case PERMISSION_CODE_TWOWAY:
                togleTwoWayAudio();
                break;
            case PERMISSION_CODE_RECORDING:
                askScreenRecording();
                break;
        }
    }

    public void dragAction(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The pan anchor is set only when a finger goes down while zoomed.
                if (mZoomScale > 1.0f) {
                    mTouchStartX = event.getX();
                    mTouchStartY = event.getY();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mZoomScale <= 1.0f || (mTouchStartX == 0 && mTouchStartY == 0))
                    break;

                // Each move adds the finger delta to the offset, and redrawCanvas clamps it. For
                // example, offset -500 and a drag of 80 px to the right give -420.
                float diffX = event.getX() - mTouchStartX;
                float diffY = event.getY() - mTouchStartY;

                mZoomPointX += diffX;
                mZoomPointY += diffY;

                mTouchStartX = event.getX();
                mTouchStartY = event.getY();

                redrawCanvas();
                break;
        }
    }

    /**
     * Height greater than width is portrait; a square display counts as landscape.
     */
    public boolean isPortrate() {
        Display display = getWindowManager().getDefaultDisplay();
        return !(display.getWidth() >= display.getHeight());
    }

    /**
     * Bounds are inclusive and in screen coordinates, matching the raw touch coordinates passed by
     * onDoubleTap.
     */
    public boolean chkTouchInside(View v, int x, int y) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);

        return (x >= loc[0] && x <= loc[0] + v.getWidth() && y >= loc[1] && y <= loc[1] + v.getHeight());
    }

    void togleTwoWayAudio() {
        // The current state is read from the DVR status. The panel updates only when
        // DVRMSG_TWOWAYAUDIO_START or _STOP arrives.
        if (mDvrManager.getDvrStatus().enableTwowayaudio) {
            mRappManager.aencClearQueue();
            mDvrManager.requestTwoWayAudioStop();
        } else {
            mDvrManager.requestTwoWayAudioStart();
        }
    }

    /**
     * The setup button applies only when the DVR reports a web port above 0.
     */
    public boolean isEnableSetupBtn() {
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        if (dvrStatus == null)
            return false;
        if (dvrStatus.web_port > 0)
            return true;

        return false;
    }

    /**
     * Returns 0 with no status, which becomes the prefilled port text.
     */
    public int getWebPort() {
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        if (dvrStatus == null)
            return 0;
        return dvrStatus.web_port;
    }

    public void etcWindowEmergencyCall() {
        // Both buttons open the dialer with 112 or 119 filled in; the user still places the call.
        findViewById(R.id.etc_call112).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(Intent.ACTION_DIAL);
                it.setData(Uri.parse("tel:112"));
                startActivity(it);
            }
        });
        findViewById(R.id.etc_call119).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(Intent.ACTION_DIAL);
                it.setData(Uri.parse("tel:119"));
                startActivity(it);
            }
        });
    }

    public void etcWindowVersion() {
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        String version = "", connect_type = "";
        if (dvrStatus != null) {
            version = dvrStatus.fw_version;
            // net_interface 0, 1 and 2 map to the three labels; any other value leaves the
            // connection type blank.
            switch (dvrStatus.net_interface) {
                case 0:
                    connect_type = "TCP/IP";
                    break;
                case 1:
                    connect_type = "P2P";
                    break;
                case 2:
                    connect_type = "RELAY";
                    break;
            }
        }
        ((TextView) findViewById(R.id.etc_connect_type)).setText(getString(R.string.connect) + ": " + connect_type);
        ((TextView) findViewById(R.id.etc_version_dvr)).setText(R.string.dvr_version);
        ((TextView) findViewById(R.id.etc_version_dvr_val)).setText(version);
    }

    public void etcWindowRelayStatus() {
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        int max_relay = 0;
        if (dvrStatus != null)
            max_relay = dvrStatus.max_relay;

        // With max_relay 0 the panel shows "not supported", and the loop below disables all four
        // buttons.
        if (max_relay == 0) {
            ((TextView) findViewById(R.id.etc_relay_text)).setText(R.string.not_support);
        }

        // Buttons at or beyond max_relay are disabled, and the rest show the cached state. For
        // example, max_relay 2 disables buttons 3 and 4 and selects 1 or 2 where their byte is
        // non-zero.
        for (int i = 0; i < ETC_RELAY_MAX; i++) {
            if (max_relay <= i) {
                mBtnEtcRelay[i].setEnabled(false);
                continue;
            }
            if (mRelayStatus[i] == 0) {
                mBtnEtcRelay[i].setSelected(false);
            } else {
                mBtnEtcRelay[i].setSelected(true);
            }
        }
    }

    public void etcWindowTwoWayAudioStatus() {
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        int twowayaudio = 0;
        boolean enable = false;
        if (dvrStatus != null) {
            twowayaudio = dvrStatus.twowayaudio;
            enable = dvrStatus.enableTwowayaudio;
        }

        // A DVR without two-way audio gets a disabled button; otherwise the button and label
        // follow enableTwowayaudio.
        if (twowayaudio == 0) {
            ((TextView) findViewById(R.id.etc_twowayaudio_text)).setText(R.string.not_support);
            mBtnEtcTwoWayAudio.setEnabled(false);
        } else if (enable) {
            mBtnEtcTwoWayAudio.setSelected(true);
            ((TextView) findViewById(R.id.etc_twowayaudio_text)).setText(R.string.relay_on);
        } else {
            mBtnEtcTwoWayAudio.setSelected(false);
            ((TextView) findViewById(R.id.etc_twowayaudio_text)).setText(R.string.relay_off);
        }
    }

    void askScreenRecording() {
        // A grant kept from earlier starts recording directly. Otherwise the system capture prompt
        // opens and onActivityResult continues.
        if (mScreenResultIntent != null) {
            startScreenRecording();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // A refused capture prompt leaves nothing stored, so the next toggle asks again.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            mScreenResultIntent = data;
            mScreenResultCode = resultCode;

            startScreenRecording();
        }
        else if (requestCode == REQUESTCODE_SEARCH_DATE) {
            // Only an OK result changes mSearchDate. Without extras, or without the result key,
            // the current time is used.
            if (resultCode == android.app.Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                Calendar newCal = Calendar.getInstance();

                if (extras != null) newCal.setTimeInMillis(extras.getLong("KEY_SEARCHDATE_RESULT", newCal.getTimeInMillis()));

                mSearchDate.day = newCal.get(Calendar.DATE);
                mSearchDate.hour = newCal.get(Calendar.HOUR_OF_DAY);
                mSearchDate.min = newCal.get(Calendar.MINUTE);
                mSearchDate.month = newCal.get(Calendar.MONTH) + 1;
                mSearchDate.year = newCal.get(Calendar.YEAR);
                // The chosen time starts at second 0, and the year index comes from the search
                // data for that day and hour.
                mSearchDate.sec = 0;
                mSearchDate.year_index = mVideoSearchData.getYearIndex(mSearchDate.day, mSearchDate.hour);
            }
        }
    }

    void togleScreenRecording() {
        // A running recording is stopped and the toggle ends there.
        if (mScreenRecManager != null) {
            stopScreenRecording();
            return;
        }

        // On API 33 and above, any of the three missing causes all three to be requested, and
        // recording goes on from PERMISSION_CODE_RECORDING. Otherwise the storage check runs and
        // askScreenRecording follows.
        if (Build.VERSION.SDK_INT >= 33) {
            String[] permissions = {
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION,
            };

            List<String> perList = new ArrayList<>();
            for (String per : permissions) {
                if (ContextCompat.checkSelfPermission(DvrViewActivity.this, per) != PackageManager.PERMISSION_GRANTED) {
                    perList.add(per);
                }
            }

            if (!perList.isEmpty())
                requestPermissions(permissions, PERMISSION_CODE_RECORDING);
            else if (RappManager.appCheckPermissionWithCode(DvrViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_CODE_RECORDING))
                askScreenRecording();
            else
                askScreenRecording();
        } else if (RappManager.appCheckPermissionWithCode(DvrViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_CODE_RECORDING))
            askScreenRecording();
        else
            askScreenRecording();
    }

    private void stopScreenRecording() {
        // The listener is removed before the manager is dropped, so late callbacks do not touch
        // this screen.
        if (mScreenRecManager != null) {
            mScreenRecManager.stop();
            mScreenRecManager.setScreenRecManagerListener(null);
            mScreenRecManager = null;

            // On API 29 and above the foreground service is stopped and the kept grant is dropped,
            // so the next recording asks again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent serviceIntent = new Intent(this, ScreenRecService.class);
                mScreenResultIntent = null;
                stopService(serviceIntent);
            }
        }
    }

    private void startScreenRecording() {
        if (mScreenResultIntent == null) {
            return;
        }

        mScreenRecManager = ScreenRecManager.getInstance();
        mScreenRecManager.setScreenRecManagerListener(mScreenRecManagerListener);
        // The recording goes next to the screenshots, named by site IP and last frame second with
        // .mp4.
        mScreenRecManager.setOutfilePath(getPictureDir().getPath() + "/" + mDvrConnectSite.m_strIP + "_" + mTime + ".mp4");
        // On API 29 and above capture runs in a foreground service that gets the result code and
        // data; earlier versions start the manager directly.
        if (Build.VERSION.SDK_INT >= 29) {
            Intent serviceIntent = new Intent(this, ScreenRecService.class);
            serviceIntent.putExtra("code", mScreenResultCode);
            serviceIntent.putExtra("data", mScreenResultIntent);
            startForegroundService(serviceIntent);
        } else {
            mScreenRecManager.start(DvrViewActivity.this, mScreenResultCode, mScreenResultIntent);
        }
    }

    public void etcWindowEndSub(int sub) {
        // The check uses mEtcSubCurrent, not the argument. Leaving the two-way panel stops any
        // talk in progress.
        if (mEtcSubCurrent == ETC_SUB_TWOWAYAUDIO) {
            mRappManager.aencClearQueue();
            mDvrManager.requestTwoWayAudioStop();
        }
    }

    public void etcWindowStartSub(int sub) {
        mEtcSubCurrent = sub;

        int[] etcSubList = { R.id.etc_version, R.id.etc_relay, R.id.etc_twowayaudio, R.id.etc_emergencycall };

        // Only the chosen sub-panel is visible, then its title and contents are filled from the
        // current status.
        for (int i = 0; i < ETC_SUB_MAX; i++) {
            if (mEtcSubCurrent == i) {
                findViewById(etcSubList[i]).setVisibility(View.VISIBLE);
            } else {
                findViewById(etcSubList[i]).setVisibility(View.INVISIBLE);
            }
        }

        switch (mEtcSubCurrent) {
            case ETC_SUB_VERSION:
                ((TextView) findViewById(R.id.etc_title)).setText(R.string.etc_sub_version);
                etcWindowVersion();
                break;
            case ETC_SUB_RELAY:
                ((TextView) findViewById(R.id.etc_title)).setText(R.string.etc_sub_relay);
                etcWindowRelayStatus();
                break;
            case ETC_SUB_TWOWAYAUDIO:
                ((TextView) findViewById(R.id.etc_title)).setText(R.string.etc_sub_twoway_audio);
                etcWindowTwoWayAudioStatus();
                break;
            case ETC_SUB_EMERGENCYCALL:
                ((TextView) findViewById(R.id.etc_title)).setText(R.string.emergency_call);
                etcWindowEmergencyCall();
                break;
        }
    }

    public void etcWindowShow(int sub) {
        // Does nothing if already open; an open PTZ panel is closed first.
        if (mViewEtc.getVisibility() == View.VISIBLE)
            return;

        closePopupWindow();
        mViewEtc.setVisibility(View.VISIBLE);
        etcWindowStartSub(sub);
    }

    public void etcWindowHide() {
        // Ends the active sub-panel, which stops two-way audio if that was shown, before hiding.
        if (mViewEtc.getVisibility() != View.VISIBLE)
            return;

        etcWindowEndSub(mEtcSubCurrent);
        mViewEtc.setVisibility(View.INVISIBLE);
    }


    public void channelQuickAction() {
        if (!isDvrConnected())
            return;

        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();

        // Lists channel names up to max_ch, with the single-view channel preselected. Picking a
        // different channel redraws it.
        String[] itemsString = new String[dvrStatus.max_ch];

        for (int i = 0; i < dvrStatus.max_ch; ++i) {
            itemsString[i] = dvrStatus.ch_name_array[i];
        }

        AlertDialog.Builder alert = makeAlert().setTitle(R.string.channel);

        alert.setSingleChoiceItems(itemsString, mStart01Ch, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int index) {
                dialog.dismiss();

                if (mStart01Ch != index) {
                    mStart01Ch = index;
                    dvrEnableCh();
                }
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });
        alert.create().show();

    }

    public void presetQuickAction() {
        if (!isDvrConnected())
            return;

        // 256 items: "1" to "255" at indexes 0-254 and "OSD" at index 255.
        String[] itemsString = new String[256];

        for (int i = 1; i < 256; ++i) {
            itemsString[i - 1] = String.format("%d", i);
        }

        itemsString[255] = "OSD";

        AlertDialog.Builder alert = makeAlert().setTitle(R.string.preset);

        alert.setSingleChoiceItems(itemsString, prev_select_preset, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int index) {
                prev_select_preset = index;
                dialog.dismiss();

                // Picking index 255 sends command 42 and then command 9 50 ms later through
                // CALLBACK_PTZ_STOP. Any other index goes to preset index + 1.
                if (index == 255) {
                    // OSD command, stopped shortly afterwards by CALLBACK_PTZ_STOP
                    mDvrManager.requestLivePtzControl(mStart01Ch, 42, 0);

                    sendMessageDelayedToHandler(DvrViewCallback.CALLBACK_PTZ_STOP, 42, 50);

                } else {
                    // go to preset
                    mDvrManager.requestLivePtzControl(mStart01Ch, 21, index + 1);
                }
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });
        alert.create().show();

    }

    public void zoomResetScale() {
        // Returns to scale 1.0 with no offset and no pinch, and hides the zoom label. The canvas
        // is resized by the next resetCanvas.
        mZoomStartGap = 0;
        mZoomScale = 1.0f;
        mPrevZoomScale = 1.0f;
        mZoomPointX = mZoomPointY = 0.0f;
        mPrevZoomPointX = mPrevZoomPointY = 0.0f;
        mViewZoom.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the current mode's start forward by one page and returns -1 when there is nothing to
     * page, so channelModeFling skips the redraw. In quad mode with 10 channels: 0 → 4 → 8,
     * clamped to 6 because 8+4 > 10, then 6+4 = 10 wraps to 0.
     */
    int displayGroupNext() {
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        if (dvrStatus == null)
            return -1;

        switch (mChMode) {
            case CH_MODE_1:
                if (dvrStatus.max_ch <= CH_MODE_1)
                    return -1;
                // Single mode wraps through every channel: 0, 1, … max_ch-1, 0.
                ++mStart01Ch;
                if (mStart01Ch >= dvrStatus.max_ch)
                    mStart01Ch = 0;
                break;
            case CH_MODE_4:
                if (dvrStatus.max_ch <= CH_MODE_4)
                    return -1;
                mStart04Ch += CH_MODE_4;
                if (mStart04Ch >= dvrStatus.max_ch)
                    mStart04Ch = 0;
                if (mStart04Ch + CH_MODE_4 > dvrStatus.max_ch)
                    mStart04Ch = dvrStatus.max_ch - CH_MODE_4;
                break;
            case CH_MODE_9:
                if (dvrStatus.max_ch <= CH_MODE_9)
                    return -1;
                mStart09Ch += CH_MODE_9;
                if (mStart09Ch >= dvrStatus.max_ch)
                    mStart09Ch = 0;
                if (mStart09Ch + CH_MODE_9 > dvrStatus.max_ch)
                    mStart09Ch = dvrStatus.max_ch - CH_MODE_9;
                break;
            case CH_MODE_16:
                if (dvrStatus.max_ch <= CH_MODE_16)
                    return -1;
                mStart16Ch += CH_MODE_16;
                if (mStart16Ch >= dvrStatus.max_ch)
                    mStart16Ch = 0;
                if (mStart16Ch + CH_MODE_16 > dvrStatus.max_ch)
                    mStart16Ch = dvrStatus.max_ch - CH_MODE_16;
                break;
            default:
                return -1;
        }
        return 0;
    }

    /**
     * An aligned start moves back one page and an unaligned one snaps down to the page boundary;
     * below 0 wraps to the last full page. In quad mode with 10 channels: 6 → 4 → 0 → 6.
     */
    int displayGroupPrev() {
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        if (dvrStatus == null)
            return -1;

        switch (mChMode) {
            case CH_MODE_1:
                if (dvrStatus.max_ch <= CH_MODE_1)
                    return -1;
                --mStart01Ch;
                if (mStart01Ch < 0)
                    mStart01Ch = dvrStatus.max_ch - 1;
                break;
            case CH_MODE_4:
                if (dvrStatus.max_ch <= CH_MODE_4)
                    return -1;
                if (mStart04Ch % CH_MODE_4 == 0)
                    mStart04Ch -= CH_MODE_4;
                else
                    mStart04Ch = mStart04Ch / CH_MODE_4 * CH_MODE_4;
                if (mStart04Ch < 0)
                    mStart04Ch = dvrStatus.max_ch - CH_MODE_4;
                break;
            case CH_MODE_9:
                if (dvrStatus.max_ch <= CH_MODE_9)
                    return -1;
                if (mStart09Ch % CH_MODE_9 == 0)
                    mStart09Ch -= CH_MODE_9;
                else
                    mStart09Ch = mStart09Ch / CH_MODE_9 * CH_MODE_9;
                if (mStart09Ch < 0)
                    mStart09Ch = dvrStatus.max_ch - CH_MODE_9;
                break;
            case CH_MODE_16:
                if (dvrStatus.max_ch <= CH_MODE_16)
                    return -1;
                if (mStart16Ch % CH_MODE_16 == 0)
                    mStart16Ch -= CH_MODE_16;
                else
                    mStart16Ch = mStart16Ch / CH_MODE_16 * CH_MODE_16;
                if (mStart16Ch < 0)
                    mStart16Ch = dvrStatus.max_ch - CH_MODE_16;
                break;
            default:
                return -1;
        }
        return 0;
    }

    /**
     * Mode order is 1 → 4 → 9 → 16 → 1. A mode that already shows every channel goes back to 1:
     * with 8 channels the order is 1 → 4 → 9 → 1.
     */
    int displayModeNext() {
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        if (dvrStatus == null)
            return -1;

        int nextMode;
        switch (mChMode) {
            case CH_MODE_1:
                if (dvrStatus.max_ch <= CH_MODE_1)
                    return -1;
                nextMode = CH_MODE_4;
                break;
            case CH_MODE_4:
                if (dvrStatus.max_ch <= CH_MODE_4)
                    nextMode = CH_MODE_1;
                else
                    nextMode = CH_MODE_9;
                break;
            case CH_MODE_9:
                if (dvrStatus.max_ch <= CH_MODE_9)
                    nextMode = CH_MODE_1;
                else
                    nextMode = CH_MODE_16;
                break;
            case CH_MODE_16:
            default:
                nextMode = CH_MODE_1;
                break;
        }
        // Leaving a multi-tile mode records it, so a double tap in single view can return to it.
        if (mChMode != CH_MODE_1)
            mChOldMode = mChMode;
        mChMode = nextMode;
        return 0;
    }

    /**
     * From single view it jumps to the smallest mode that shows every channel, then steps down.
     * With 8 channels: 1 → 9 → 4 → 1. Only a 1-channel DVR returns -1.
     */
    int displayModePrev() {
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        if (dvrStatus == null)
            return -1;

        int nextMode;
        switch (mChMode) {
            case CH_MODE_1:
                if (dvrStatus.max_ch <= CH_MODE_1)
                    return -1;
                if (dvrStatus.max_ch <= CH_MODE_4)
                    nextMode = CH_MODE_4;
                else if (dvrStatus.max_ch <= CH_MODE_9)
                    nextMode = CH_MODE_9;
                else
                    nextMode = CH_MODE_16;
                break;
            case CH_MODE_4:
                nextMode = CH_MODE_1;
                break;
            case CH_MODE_9:
                nextMode = CH_MODE_4;
                break;
            case CH_MODE_16:
                nextMode = CH_MODE_9;
                break;
            default:
                nextMode = CH_MODE_1;
                break;
        }
        if (mChMode != CH_MODE_1)
            mChOldMode = mChMode;
        mChMode = nextMode;
        return 0;
    }

    int getStartCh() {
        // An unknown mode falls back to the single-view start.
        switch (mChMode) {
            case CH_MODE_1:
                return mStart01Ch;
            case CH_MODE_4:
                return mStart04Ch;
            case CH_MODE_9:
                return mStart09Ch;
            case CH_MODE_16:
                return mStart16Ch;
            default:
                return mStart01Ch;
        }
    }

    void dvrViwResetting(byte chs[]) {
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        if (dvrStatus == null)
            return;

        int layer[] = new int[] {R.id.dvr_layer_1, R.id.dvr_layer_2, R.id.dvr_layer_3, R.id.dvr_layer_4, R.id.dvr_layer_5, R.id.dvr_layer_6, R.id.dvr_layer_7, R.id.dvr_layer_8, R.id.dvr_layer_9, R.id.dvr_layer_10, R.id.dvr_layer_11, R.id.dvr_layer_12, R.id.dvr_layer_13, R.id.dvr_layer_14, R.id.dvr_layer_15, R.id.dvr_layer_16};

        // All 16 slots are emptied first. This detaches every DVRView from its old slot, which
        // lets the same view be added again to a new one.
        for (int i = 0; i < DISPLAY_CH_MAX; i++) {
            FrameLayout fl = (FrameLayout) findViewById(layer[i]);
            if (fl != null)
                fl.removeAllViews();
        }
        // Any change of layout drops zoom.
        zoomResetScale();
        resetCanvas();
        LayoutInflater inflater = LayoutInflater.from(this);
        // If inflating the mode layout throws, the method returns with empty slots and no channels
        // marked.
        try {
            switch (mChMode) {
                case CH_MODE_1:
                    mFlCanvas.removeAllViews();
                    mFlCanvas.addView(inflater.inflate(R.layout.mode1, null));
                    break;
                case CH_MODE_4:
                    mFlCanvas.removeAllViews();
                    mFlCanvas.addView(inflater.inflate(R.layout.mode4, null));
                    break;
                case CH_MODE_9:
                    mFlCanvas.removeAllViews();
                    mFlCanvas.addView(inflater.inflate(R.layout.mode9, null));
                    break;
                case CH_MODE_16:
                    mFlCanvas.removeAllViews();
                    mFlCanvas.addView(inflater.inflate(R.layout.mode16, null));
            }
        } catch (Exception e) {
            return;
        }
        Rect rect = new Rect();
        mViewTime.getDrawingRect(rect);
        // The first row of tiles (the first sqrt(mode) of them) gets a top text margin of 70% of
        // the clock's height. In quad mode tiles 0 and 1 get it and tiles 2 and 3 get 0.
        int marginTextStep = (int) ((rect.bottom - rect.top + 1) * 0.7);
        int chGap = (int) Math.sqrt(mChMode);
        int ch = getStartCh();
        for (int i = ch; i < ch + mChMode; i++) {
            m_View[i].setTextMargin((i - ch) < chGap ? marginTextStep : 0);
            ((FrameLayout) findViewById(layer[i - ch])).addView(m_View[i], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Only channels below max_ch are marked for sending. Slots past the last channel still
            // get their view but receive no video.
            if (i < dvrStatus.max_ch) {
                if (chs != null)
                    chs[i] = 1;

                // With a TransPb channel limit, tiles at or beyond the limit are disabled during
                // TransPb playback. For example, with limit 4 in 9-tile mode, positions 4-8 are
                // disabled.
                if (dvrStatus.limit_transpb_channel > 0) {
                    if (mConnectSt == CONNECT_ST_PB && mIsTransPB && (i - ch) >= dvrStatus.limit_transpb_channel) {
                        m_View[i].transPbDisable(true);
                    } else {
                        m_View[i].transPbDisable(false);
                    }
                }
            }
        }
    }

    void dvrEnableCh() {
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        if (dvrStatus == null)
            return;

        // MAX_VIEW matches the number of views. Every channel the layout did not mark is cleared
        // and its decoder reset.
        byte ch_chk[] = new byte[DvrManager.MAX_VIEW];
        // The caller's mask is filled in by dvrViwResetting with a 1 for each channel now on
        // screen.
        Arrays.fill(ch_chk, (byte) 0x0);
        dvrViwResetting(ch_chk);

        for (int i = 0; i < dvrStatus.max_ch; i++) {
            if (ch_chk[i] == 0) {
                m_View[i].clearScreen();
                mDvrManager.resetVdecCh(i);
                m_View[i].invalidate();
            }
        }
        // TransPb playback and single view pass 0,0. Multi-tile layouts cap decoded size per tile:
        // 960x540 for 4, 640x360 for 9 and 480x270 for 16.
        if (mConnectSt == CONNECT_ST_PB && mIsTransPB) {
            mDvrManager.setVideoLimitSize(0, 0);
        } else {
            switch (mChMode) {
                case CH_MODE_1:
                    mDvrManager.setVideoLimitSize(0, 0);
                    break;
                case CH_MODE_4:
                    mDvrManager.setVideoLimitSize(960, 540);
                    break;
                case CH_MODE_9:
                    mDvrManager.setVideoLimitSize(640, 360);
                    break;
                case CH_MODE_16:
                default:
                    mDvrManager.setVideoLimitSize(480, 270);
                    break;
            }
        }
        if (mConnectSt == CONNECT_ST_LIVE) {
            // In live view the DVR is sent the new mask. The PTZ panel stays only for a single
            // PTZ-capable channel, and audio is requested only for a single view with an audio
            // channel; -1 turns it off.
            mDvrManager.requestLiveEnableCh(ch_chk);

            if (CH_MODE_1 != mChMode || !m_View[mStart01Ch].getPtzConnect()) {
                if (mViewPtz.getVisibility() == View.VISIBLE)
                    mViewPtz.setVisibility(View.INVISIBLE);
            }

            if (mViewPtz.getVisibility() == View.VISIBLE) {
                loadPtzSpeed();
            }

            if (CH_MODE_1 == mChMode && m_View[mStart01Ch].getAudioConnect()) {
                mDvrManager.requestLiveAudioCh(mStart01Ch);
            } else {
                mDvrManager.requestLiveAudioCh(-1);
            }
        } else if (mConnectSt == CONNECT_ST_PB) {
            // In playback the mask goes through the TransPb or normal channel-set call, buffered
            // audio is dropped, and audio follows the single-view channel.
            if (mIsTransPB) {
                mDvrManager.requestPlayTranspbChset(ch_chk);
            } else {
                mDvrManager.requestPlayCtrlChset(ch_chk);
            }
            mRappManager.audioClearBuf();

            if (CH_MODE_1 == mChMode)
                mDvrManager.requestPlayAudioCh(mStart01Ch);
            else
                mDvrManager.requestPlayAudioCh(-1);
        }
    }

    public void channelModeFling(int direction) {
        // When the step changes nothing the method returns before redrawing and animating.
        switch (direction) {
            case SWIPE_RIGHT:
                if (displayGroupNext() < 0)
                    return;
                break;
            case SWIPE_LEFT:
                if (displayGroupPrev() < 0)
                    return;
                break;
            case SWIPE_BOTTOM:
                if (displayModePrev() < 0)
                    return;
                break;
            case SWIPE_TOP:
                if (displayModeNext() < 0)
                    return;
                break;
        }
        dvrEnableCh();

        Animation slide;
        switch (direction) {
            case SWIPE_RIGHT:
                slide = AnimationUtils.loadAnimation(this, R.anim.swipe_right);
                break;
            case SWIPE_LEFT:
                slide = AnimationUtils.loadAnimation(this, R.anim.swipe_left);
                break;
            case SWIPE_TOP:
                slide = AnimationUtils.loadAnimation(this, R.anim.swipe_top);
                break;
            case SWIPE_BOTTOM:
                slide = AnimationUtils.loadAnimation(this, R.anim.swipe_bottom);
                break;
            default:
                return;
        }
        // The slide animation for the swipe runs after the new channels are attached.
        mFlCanvas.startAnimation(slide);
    }

    private void stopProgress() {
        if (m_ProgressDialog != null) {
            m_ProgressDialog.dismiss();
            m_ProgressDialog = null;
        }
    }

    private void startProgress() {

        // Shows the site name with a "connecting" message that cannot be cancelled by touch. Every
        // place that starts a connect or registration calls this.
        m_ProgressDialog = ProgressDialog.show(this, mDvrConnectSite.m_strName, getString(R.string.connecting), true, false);
        m_ProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back while waiting dismisses the dialog, removes the connect timeout and stops
                // the session before finishing the screen.
                if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
                    if (m_ProgressDialog != null) {
                        m_ProgressDialog.dismiss();
                        m_ProgressDialog = null;
                        mHandler.removeMessages(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT);
                        dvrStopFinish();
                    }
                    return true;
                }
                return false;
            }
        });
        m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                m_ProgressDialog = null;
                mHandler.removeMessages(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT);
                dvrStopFinish();
            }
        });
    }


    private void touchPtzBtn(View view) {
        // Pressing the PTZ button while its panel is open only closes it.
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.INVISIBLE);
            return;
        }

        if (!isDvrConnected())
            return;

        int ch = mStart01Ch;
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        // Searches from the current single-view channel, wrapping, for the first PTZ-capable
        // channel. It switches to single view on it and opens the panel. For example, with 4
        // channels, current 1 and only channel 3 capable: 1 no, 2 no, 3 yes.
        for (int i = 0; i <= dvrStatus.max_ch; i++) {
            if (m_View[ch].getPtzConnect()) {
                closePopupWindow();
                if (mChMode != CH_MODE_1 || mStart01Ch != ch) {
                    mStart01Ch = ch;
                    mChMode = CH_MODE_1;
                    dvrEnableCh();
                }
                view.setVisibility(View.VISIBLE);
                if (mViewPtz == view)
                    loadPtzSpeed();
                break;
            }
            if (++ch >= dvrStatus.max_ch)
                ch = 0;
        }
    }

    // Screen Zoom
    private void redrawCanvas() {
        // Only the single-view channel is redrawn; zoom exists only in that mode.
        resetCanvas();
        m_View[mStart01Ch].invalidate();
    }

    private void resetCanvas() {
        // The offset is clamped so the scaled image always covers the area. For a 1000-px width at
        // scale 2 the scaled width is 2000 and X stays between -1000 and 0.
        if (mZoomScale > 1) {
            float dvrScrW = mVideoGroupWidth * mZoomScale;
            float dvrScrH = mVideoGroupHeight * mZoomScale;

            if (mZoomPointX + dvrScrW < mVideoGroupWidth) {
                mZoomPointX = mVideoGroupWidth - dvrScrW;
            }
            if (mZoomPointY + dvrScrH < mVideoGroupHeight) {
                mZoomPointY = mVideoGroupHeight - dvrScrH;
            }
            if (mZoomPointX > 0) {
                mZoomPointX = 0.0f;
            }
            if (mZoomPointY > 0) {
                mZoomPointY = 0.0f;
            }

            RectF mRectScreenRange = new RectF();
            // left/top are the visible start as a fraction of the scaled image, and right/bottom
            // are the visible size as a fraction, not an edge. At X -300 and scale 2 on 1000 px:
            // left 0.15, right 0.5.
            mRectScreenRange.left = -mZoomPointX / dvrScrW;
            mRectScreenRange.right = mVideoGroupWidth / dvrScrW;
            mRectScreenRange.top = -mZoomPointY / dvrScrH;
            mRectScreenRange.bottom = mVideoGroupHeight / dvrScrH;
            m_View[mStart01Ch].setZoomState(true, mRectScreenRange);
        } else {
            // Without zoom the canvas is set to the area size, centred. A side equal to the
            // display becomes FILL_PARENT.
            m_View[mStart01Ch].setZoomState(false, null);
            Display display = getWindowManager().getDefaultDisplay();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((mVideoGroupWidth == display.getWidth()) ? FrameLayout.LayoutParams.FILL_PARENT : mVideoGroupWidth, (mVideoGroupHeight == display.getHeight()) ? FrameLayout.LayoutParams.FILL_PARENT : mVideoGroupHeight, Gravity.CENTER);
            mFlCanvas.setLayoutParams(params);
        }
    }

    private void setVideoGroupSize() {
        boolean portrate = isPortrate();
        Display display = getWindowManager().getDefaultDisplay();
        // Portrait, or a display taller than 4:3, uses full width with a 4:3 height. For example,
        // 1080x2400 gives 1080x810.
        if (portrate || display.getHeight() > display.getWidth() * 3 / 4) {
            mVideoGroupWidth = display.getWidth();
            mVideoGroupHeight = mVideoGroupWidth * 3 / 4;
        } else {
            // Landscape wider than 16:9 uses full height with a 16:9 width, and anything else uses
            // the whole display. For example, 2400x1080 gives 1920x1080.
            if (display.getWidth() > display.getHeight() * 16 / 9) {
                mVideoGroupHeight = display.getHeight();
                mVideoGroupWidth = display.getHeight() * 16 / 9;
            } else {
                mVideoGroupWidth = display.getWidth();
                mVideoGroupHeight = display.getHeight();
            }
        }
        float dp = 50f;
        // Landscape hides the status bar and uses a 40dp top bar; portrait shows it with 50dp.
        if (portrate) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dp = 50f;
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dp = 40f;
        }
        for (int i = 0; i < m_View.length; i++) {
            m_View[i].setLandscapeMode(!portrate);
        }

        ViewGroup.LayoutParams params = mViewTopBar.getLayoutParams();
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        mViewTopBar.setLayoutParams(params);
    }

    public boolean isDvrConnected() {
        // Connected means the SDK handle is valid and a status record exists. Most actions check
        // this first.
        if (mDvrManager.getDvrHandle() < 0)
            return false;
        return mDvrManager.getDvrStatus() != null;
    }

    private void initView() {
        // MAX_VIEW views are always created, whatever the device channel count; they are indexed
        // by channel number.
        m_View = new DVRView[DvrManager.MAX_VIEW];
        for (int i = 0; i < DvrManager.MAX_VIEW; i++) {
            m_View[i] = new DVRView(this);

            // Sites with their own no-video image pass it to every view.
            if (mDvrConnectSite.rinfra_image != null) {
                m_View[i].mNoVideoImage = mDvrConnectSite.rinfra_image;
            }
        }
        mChOldMode = CH_MODE_1;
        mChMode = CH_MODE_1;
        mStart01Ch = 0;
        mStart04Ch = 0;
        mStart09Ch = 0;
        mStart16Ch = 0;

        findViewById(R.id.btn_mode).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_ptz).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_pb).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_setup).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_guard).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_112msg).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_emergencycall).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_speaking).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_relay).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_netio_relay).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_serialio_relay).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_info).setOnClickListener(mDvrCtrlClickListener);
        findViewById(R.id.btn_oss).setOnClickListener(mDvrCtrlClickListener);

        mBtnGuard = (Button) findViewById(R.id.btn_guard);
        mBtnNetioRelay = (Button) findViewById(R.id.btn_netio_relay);
        mBtnSerialioRelay = (Button) findViewById(R.id.btn_serialio_relay);

        mViewTopBar = findViewById(R.id.top_bar);
        mViewTime = findViewById(R.id.datetime);
        mBpsText = findViewById(R.id.bpsText);
        mViewZoom = findViewById(R.id.zoomText);
        mViewPtz = findViewById(R.id.ptz);
        mViewController = findViewById(R.id.controller);
        mMainView = (FrameLayout) findViewById(R.id.mainView);
        mFlCanvas = (FrameLayout) findViewById(R.id.dvr_canvas);

        ((TextView) findViewById(R.id.site_name)).setText(mDvrConnectSite.m_strName);
        findViewById(R.id.btn_screenshot).setOnClickListener(mDvrCtrlClickListener);
        if (supportStreenRec()) {
            View view = findViewById(R.id.btn_screenrecording);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(mDvrCtrlClickListener);
        }

        if (RappManager.mEnableOSS) {
            View btn_oss = findViewById(R.id.btn_oss);
            btn_oss.setVisibility(View.VISIBLE);
        }

        // Listed package ids get extra emergency or SMS buttons, a fixed relay button label and
        // changed view flags.
        switch (RappManager.mPackage) {
            case RappManager.PACKAGE_AURATEC3:
            case RappManager.PACKAGE_ACATCH2:
            case RappManager.PACKAGE_ATVIEW:
            case RappManager.PACKAGE_SAFEALLPRO:
            case RappManager.PACKAGE_BLUEVISION:
            case RappManager.PACKAGE_BNS:
            case RappManager.PACKAGE_HCN:
            case RappManager.PACKAGE_DRCCTV:
            case RappManager.PACKAGE_MODYEYE:
                findViewById(R.id.btn_emergencycall).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btn_relay)).setText("경보울림");

                for (int i = 0; i < DvrManager.MAX_VIEW; i++) {
                    m_View[i].mLoss2icon = true;
                }
                break;
            case RappManager.PACKAGE_KPSKT:
            case RappManager.PACKAGE_SEJONG:
            case RappManager.PACKAGE_DLIVE:
                findViewById(R.id.btn_112msg).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btn_relay)).setText("경보울림");

                for (int i = 0; i < DvrManager.MAX_VIEW; i++) {
                    m_View[i].mNoDisplayResolution = true;
                }
                break;
        }

        mBtnEtcClose = findViewById(R.id.etc_close);
        mViewEtc = findViewById(R.id.etc_window);
        mBtnEtcRelay = new View[ETC_RELAY_MAX];
        mBtnEtcRelay[0] = findViewById(R.id.etc_relay_out1);
        mBtnEtcRelay[1] = findViewById(R.id.etc_relay_out2);
        mBtnEtcRelay[2] = findViewById(R.id.etc_relay_out3);
        mBtnEtcRelay[3] = findViewById(R.id.etc_relay_out4);
        mBtnEtcTwoWayAudio = findViewById(R.id.etc_twowayaudio_start);
        mBtnEtcClose.setOnClickListener(mDvrEtcClickListener);
        mBtnEtcTwoWayAudio.setOnClickListener(mDvrEtcClickListener);
        mBtnEtcRelay[0].setOnClickListener(mDvrEtcClickListener);
        mBtnEtcRelay[1].setOnClickListener(mDvrEtcClickListener);
        mBtnEtcRelay[2].setOnClickListener(mDvrEtcClickListener);
        mBtnEtcRelay[3].setOnClickListener(mDvrEtcClickListener);

        findViewById(R.id.ptz_up).setOnTouchListener(mDvrPtzTouchListener);
        findViewById(R.id.ptz_down).setOnTouchListener(mDvrPtzTouchListener);
        findViewById(R.id.ptz_left).setOnTouchListener(mDvrPtzTouchListener);
        findViewById(R.id.ptz_right).setOnTouchListener(mDvrPtzTouchListener);
        findViewById(R.id.ptz_zoom_in).setOnTouchListener(mDvrPtzTouchListener);
        findViewById(R.id.ptz_zoom_out).setOnTouchListener(mDvrPtzTouchListener);
        findViewById(R.id.btn_ptz_preset).setOnTouchListener(mDvrPtzTouchListener);
        mPtzSpeedView = findViewById(R.id.view_ptz_speed);
        mBtnPtzSpeed = ((Button) findViewById(R.id.btn_ptz_speed));
        mBtnPtzSpeed.setOnTouchListener(mDvrPtzTouchListener);

        // Touch on the main view goes first through mDvrTouchListener, which feeds the two
        // detectors made here.
        mMainView.setOnTouchListener(mDvrTouchListener);
        mGesture = new GestureDetector(this, mGestureListener);
        mGesture.setOnDoubleTapListener(mDoubleTapListener);
        mScale = new ScaleGestureDetector(DvrViewActivity.this, mScaleListener);

        setVideoGroupSize();
        // Controller
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        mPlayCtrl = findViewById(R.id.pb_controllers);
        mPlayTimeBar = (SeekBar) findViewById(R.id.play_time_bar);
        mPlayRvFast = findViewById(R.id.play_rv_fast);
        mPlayRvPlay = findViewById(R.id.play_rv_play);
        mPlayPause = findViewById(R.id.play_pause);
        mPlayFwPlay = findViewById(R.id.play_fw_play);
        mPlayFwFast = findViewById(R.id.play_fw_fast);
        mPlayMode = findViewById(R.id.play_mode);
        mPlaySearch = findViewById(R.id.play_search);
        mPlayTransPb = findViewById(R.id.play_trans_pb);
        mPlayGotoLive = findViewById(R.id.play_goto_live);
        mPlaySpeed = (TextView) findViewById(R.id.play_speed);

        mPlayRvFast.getBackground().setAlpha(ALPHA_VALUE);
        mPlayRvFast.setOnClickListener(mDvrCtrlClickListener);
        mPlayRvPlay.getBackground().setAlpha(ALPHA_VALUE);
        mPlayRvPlay.setOnClickListener(mDvrCtrlClickListener);
        mPlayPause.getBackground().setAlpha(ALPHA_VALUE);
        mPlayPause.setOnClickListener(mDvrCtrlClickListener);
        mPlayFwPlay.getBackground().setAlpha(ALPHA_VALUE);
        mPlayFwPlay.setOnClickListener(mDvrCtrlClickListener);
        mPlayFwFast.getBackground().setAlpha(ALPHA_VALUE);
        mPlayFwFast.setOnClickListener(mDvrCtrlClickListener);
        mPlayMode.getBackground().setAlpha(ALPHA_VALUE);
        mPlayMode.setOnClickListener(mDvrCtrlClickListener);
        mPlaySearch.getBackground().setAlpha(ALPHA_VALUE);
        mPlaySearch.setOnClickListener(mDvrCtrlClickListener);
        mPlayTransPb.getBackground().setAlpha(ALPHA_VALUE);
        mPlayTransPb.setOnClickListener(mDvrCtrlClickListener);
        mPlayGotoLive.getBackground().setAlpha(ALPHA_VALUE);
        mPlayGotoLive.setOnClickListener(mDvrCtrlClickListener);

        mPlayTimeBar.setOnSeekBarChangeListener(this);
        // 3599 is the last second of one hour, the range that playJump and frame timestamps use.
        mPlayTimeBar.setMax(3599);

        // One toast is reused, so a new message replaces the one showing. It is placed 50 px above
        // centre.
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, -50);

        // Day-first, month-first, anything else year-first.
        switch (mRappManager.mTimeLocale) {
            case RappManager.TIME_LOCALE_D_M_Y:
                m_SimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                break;
            case RappManager.TIME_LOCALE_M_D_Y:
                m_SimpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                break;
            default:
            case RappManager.TIME_LOCALE_Y_M_D:
                m_SimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                break;
        }

        zoomResetScale();
    }

    public void liveControlOnOff(Boolean on) {
        // null toggles the current state, and a request for the current state does nothing. The
        // top bar is removed from layout (GONE) while the controller stays in place, hidden.
        boolean status = (mViewController.getVisibility() == View.VISIBLE);
        if (on == null)
            on = (status == true) ? false : true;

        if (on == status)
            return;

        if (on) {
            mViewController.setVisibility(View.VISIBLE);
            mViewTopBar.setVisibility(View.VISIBLE);
        } else {
            mViewController.setVisibility(View.INVISIBLE);
            mViewTopBar.setVisibility(View.GONE);
        }
    }

    public void playControlOnOff(Boolean on) {
        // Works like liveControlOnOff, but for the playback controller.
        boolean status = (mPlayCtrl.getVisibility() == View.VISIBLE);
        if (on == null)
            on = (status == true) ? false : true;

        if (on == status)
            return;

        if (on) {
            mPlayCtrl.setVisibility(View.VISIBLE);
            mViewTopBar.setVisibility(View.VISIBLE);
        } else {
            mPlayCtrl.setVisibility(View.INVISIBLE);
            mViewTopBar.setVisibility(View.GONE);
        }
    }

    private void loadPtzSpeed() {
        // Both replies arrive as DVRMSG_PTZ_GET_SPEED, which stores the max speed and shows the
        // current one.
        mDvrManager.requestLivePtzMaxSpeed(mStart01Ch);
        mDvrManager.requestLivePtzGetSpeed(mStart01Ch);
    }

    public void alertPtzSpeed() {
        String itemsString[] = new String[mPtzMaxSpeed];
        for (int i = 0; i < mPtzMaxSpeed; i++) {
            itemsString[i] = String.format("%d", i + 1);
        }
        AlertDialog.Builder alert = makeAlert().setTitle(R.string.speed);
        // Items are speeds 1 to mPtzMaxSpeed. The preselected item is the button's number minus 1,
        // so the button text must hold an integer.
        alert.setSingleChoiceItems(itemsString, Integer.valueOf(mBtnPtzSpeed.getText().toString()).intValue() - 1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();

                // The button shows the chosen speed right away while the new speed is sent for the
                // single-view channel.
                mBtnPtzSpeed.setText(String.valueOf(which + 1));
                mDvrManager.requestLivePtzSetSpeed(mStart01Ch, which + 1);
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });
        alert.create().show();
    }

    /**
     * Handles every message sent to mHandler: SDK DVRMSG_* values forwarded by the listener, and
     * the CALLBACK_* values posted by this activity.
     */
    private class DvrViewCallback implements Handler.Callback {
        private static final int CALLBACK_NET_CHECK_CONNECT = 1002;
        private static final int CALLBACK_CHECK_TIME_SLIDE = 1006;
        private static final int CALLBACK_PTZ_STOP = 1005;
        private static final int CALLBACK_CHECK_GUARD_INTERVAL = 1007;

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case DvrManager.DVRMSG_STARTUP_PROTOCOL:
                    // Reaching protocol startup restarts the 30 s connect timeout, so each step
                    // gets its own 30 s.
                    mIsFirst = FIRST_FLAG_FINAL;
                    mHandler.removeMessages(CALLBACK_NET_CHECK_CONNECT);
                    sendMessageDelayedToHandler(DvrViewCallback.CALLBACK_NET_CHECK_CONNECT, 0, 30000);
                    break;
                case DvrManager.DVRMSG_CONNECT_FAIL:
                    mHandler.removeMessages(CALLBACK_NET_CHECK_CONNECT);
                    stopProgress();
                    // The failure code from msg.obj is shown, and OK finishes the screen.
                    makeAlert().setTitle(R.string.warning).setMessage(getString(R.string.connect_fail) + "\nCode : " + (String) msg.obj).setPositiveButton(R.string.ok, new DialogFinishClickListener()).show();
                    setConnectSt(CONNECT_ST_NONE);
                    break;
                case DvrManager.DVRMSG_CONNECT_SUCCESS:
                    mHandler.removeMessages(CALLBACK_NET_CHECK_CONNECT);
                    stopProgress();
                    {
                        Rfnet.DvrStatus dvrStatus = (Rfnet.DvrStatus) msg.obj;
                        // With MAC checking on, the reported MAC must equal the stored one with
                        // colons removed and upper-cased, e.g. "aa:bb:cc:01:02:03" →
                        // "AABBCC010203". Otherwise the session stops and the screen ends.
                        if (mDvrConnectSite.check_mac) {
                            if (!dvrStatus.mac_addr.equals(mDvrConnectSite.m_Mac.replace(":", "").toUpperCase())) {
                                mDvrManager.stopDvr();
                                makeAlert().setTitle(R.string.warning).setMessage(getString(R.string.connect_fail) + "\nCode : MAC Address Missmatch").setPositiveButton(R.string.ok, new DialogFinishClickListener()).show();
                                break;
                            }
                        } else {
                            // Without checking, a reported MAC is saved to the site list, and a
                            // net version of 2.0 or more also stores the password in SHA-256 form.
                            if (dvrStatus.mac_addr != null && dvrStatus.mac_addr.length() > 0) {
                                DvrSiteList.getInstance(DvrViewActivity.this).changeMac(mDvrConnectSite, dvrStatus.mac_addr, DvrViewActivity.this);
                            }
                            Dlog.d( "bcwtest", "Float.valueOf(dvrStatus.net_version) = " + Float.valueOf(dvrStatus.net_version) );
                            if (Float.valueOf(dvrStatus.net_version) >= 2.0f ) {
                                DvrSiteList.getInstance(DvrViewActivity.this).sha256PW(mDvrConnectSite, DvrViewActivity.this);
                            }
                        }

                        // Status icons and names are set for every channel before the first layout
                        // is built.
                        for (int i = 0; i < dvrStatus.max_ch; i++) {
                            chVideoStatus(i);
                            m_View[i].setChannelName(dvrStatus.ch_name_array[i]);
                        }

                        // The setup button is shown only for a web port above 0 and when
                        // RappManager.mUseRinfra is off.
                        if (dvrStatus.web_port > 0 && !isNoSetup()) {
                            findViewById(R.id.btn_setup).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.btn_setup).setVisibility(View.GONE);
                        }

                        // Guard controls appear only for rinfra sites that have guard enabled on
                        // the site and in the DVR. The label set is chosen here.
                        if (mDvrConnectSite.rinfra_enable && dvrStatus.enable_selfguard > 0 && mDvrConnectSite.rinfra_is_guard) {
                            guardStringArray = (dvrStatus.enable_selfguard == GUARD_SELF_GUARD_SD ? guardStringArraySD : guardStringArraySTD);
                            mBtnGuard.setVisibility(View.VISIBLE);
                            // expansion bit 1: net I/O, bit 4: serial I/O
                            if ((dvrStatus.enable_expansion & 1) != 0) {
                                mBtnNetioRelay.setVisibility(View.VISIBLE);
                            }
                            if ((dvrStatus.enable_expansion & 4) != 0) {
                                mBtnSerialioRelay.setVisibility(View.VISIBLE);
                            }
                        }
                        // A start time handed in with the site starts playback there; otherwise
                        // the screen goes live.
                        if (mConnectPlayTime != null) {
                            Rfnet.DvrPlay playTime = dateToDvrPlayTime(mConnectPlayTime);
                            playTime.year_index = 0;
                            startPlay(playTime);
                        } else {
                            startLive();
                        }
                        break;
                    }

                case DvrManager.DVRMSG_DISCONNECTED:
                    // Child screens that depend on the session are closed before the dialog, whose
                    // OK finishes this screen.
                    if (mVideoSearchData != null) {
                        mVideoSearchData.closeCtrlActivity();
                    }
                    if (mDvrExtIoData != null) {
                        mDvrExtIoData.closeCtrlActivity();
                    }
                    makeAlert().setTitle(R.string.notice).setMessage(R.string.network_disconnected).setPositiveButton(R.string.ok, new DialogFinishClickListener()).show();
                    setConnectSt(CONNECT_ST_NONE);
                    break;
                case DvrManager.DVRMSG_LIVEREGISTERED:
                    stopProgress();
                    // Channels are attached and enabled only after the DVR accepts the live
                    // registration.
                    dvrEnableCh();
                    break;
                case DvrManager.DVRMSG_LIVEREGISTERED_FAIL:
                    stopProgress();
                    break;
                case DvrManager.DVRMSG_PLAYREGISTERED:
                    stopProgress();
                    {
                        Rfnet.RspPlay rspPlay = (Rfnet.RspPlay) msg.obj;
                        // Exception bit 1 disables the TransPb toggle and bit 2 disables reverse
                        // fast for this recording.
                        if ((rspPlay.exceptions & 1) != 0) {
                            mPlayTransPb.setEnabled(false);
                            mPlayTransPb.setSelected(false);
                        }
                        if ((rspPlay.exceptions & 2) != 0) {
                            mPlayRvFast.setEnabled(false);
                            mPlayRvFast.setSelected(false);
                        }
                        // A single-view channel with no recording moves to the first channel that
                        // has one. For example, enableChArray [0,0,1,1] with mStart01Ch 0 gives 2.
                        if (rspPlay.enableChArray[mStart01Ch] == 0) {
                            Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
                            for (int i = 0; i < dvrStatus.max_ch; i++) {
                                if (rspPlay.enableChArray[i] != 0) {
                                    mStart01Ch = i;
                                    break;
                                }
                            }
                        }
                        dvrEnableCh();
                        // After "Yes" in the continue dialog the new hour plays on once, in the
                        // direction the user had.
                        if (playContinuesAutoRun) {
                            playContinuesAutoRun = false;
                            mDvrCtrlClickListener.onClick(mIsContinuPlay == CONTINUESPLSY_RVPLAY ? mPlayRvFast : mPlayFwPlay);
                        }
                    }
                    break;
                case DvrManager.DVRMSG_PLAYREGISTERED_FAIL:
                    stopProgress();
                    // Failure cancels a pending auto-play and clears temperature overlays.
                    // "nodata" gets its own message; other codes are shown with the code.
                    playContinuesAutoRun = false;
                    {
                        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();

                        for (int i = 0; i < dvrStatus.max_ch; i++) {
                            m_View[i].initTemperatureView();
                            m_View[i].invalidate();
                        }

                        String reason = (String) msg.obj;
                        if (reason.equals("nodata")) {
                            makeAlert().setTitle(R.string.notice).setMessage(getString(R.string.no_gop)).setPositiveButton(R.string.ok, new DialogClickListener()).show();
                        } else {
                            makeAlert().setTitle(R.string.notice).setMessage(getString(R.string.rinfra_cant_play) + "\nCode : " + (String) msg.obj).setPositiveButton(R.string.ok, new DialogClickListener()).show();
                        }
                    }
                    break;

                case DvrManager.DVRMSG_UPDATE_CHANNEL:
                    {
                        // Frames are ignored before connecting, and live frames are ignored during
                        // playback.
                        if (mConnectSt == CONNECT_ST_NONE) {
                            break;
                        }
                        DvrManager.DvrImage dvrImage = (DvrManager.DvrImage) msg.obj;
                        if (mConnectSt == CONNECT_ST_PB && dvrImage.isLive) {
                            break;
                        }

                        int ch = dvrImage.channel;
                        int start_ch = getStartCh();
                        // Only channels on the current page are drawn. Off-page frames still
                        // update the clock below.
                        if (start_ch <= ch && ch < start_ch + mChMode) {
                            m_View[ch].setDvrImage(dvrImage);
                            m_View[ch].invalidate();
                        }
                        // img_pts is in milliseconds. The clock updates in playback on any change,
                        // and in live view when time moves forward or falls back more than 10 s.
                        // For example, with mTime 1000, a live frame at 995 is ignored and one at
                        // 985 updates.
                        long newTime = dvrImage.img_pts / 1000;
                        if (mConnectSt == CONNECT_ST_PB && newTime != mTime || mTime < newTime || newTime + 10 < mTime) {
                            mTime = newTime;
                            if (mRappManager.mPrefDisTime) {
                                // Subtracting the zone offset before the formatter adds it back
                                // shows the timestamp's UTC reading as the wall clock.
                                long time = DvrViewActivity.convertLocalTimeToUTC(mTime * 1000);
                                Date date = new Date(time);
                                ((TextView) mViewTime).setText(m_SimpleDateFormat.format(date));
                            }
                            // Total bytes per second are divided by 1024 before multiplying by 8.
                            // For example, 256000 gives 2000kbps.
                            if (mRappManager.mPrefDisBps) {
                                ((TextView) mBpsText).setText(String.format("%dkbps", mDvrManager.networkTotalBps() / 1024 * 8));
                            }
                        }

                        if (mConnectSt == CONNECT_ST_PB) {
                            long sec = (dvrImage.img_pts / 1000);
                            // Only frames whose UTC hour matches the searched hour move the bar
                            // and the stored position. For example, sec % 3600 = 754 gives bar
                            // 754, min 12, sec 34.
                            if ((int) ((sec / 3600) % 24) == mSearchDate.hour) {
                                setTimeSlideValue((int) (sec % 3600));
                                mSearchDate.min = (int) (sec % 3600) / 60;
                                mSearchDate.sec = (int) (sec % 3600) % 60;
                            }
                        }
                    }
                    break;

                case DvrManager.DVRMSG_RELAY_STATUS:
                    // The first four bytes replace the cached relay states, and the panel is
                    // refreshed even when hidden.
                    System.arraycopy((byte[]) msg.obj, 0, mRelayStatus, 0, ETC_RELAY_MAX);
                    etcWindowRelayStatus();
                    break;
                case DvrManager.DVRMSG_PLAY_END:
                    // End of the hour's recording asks whether to play on into the next or
                    // previous hour.
                    playContinuesDialog();
                    break;
                case DvrManager.DVRMSG_CHANNELSTATUS:
                    {
                        Rfnet.DvrStatus ostDvrStatus = mDvrManager.getDvrStatus();
                        for (int i = 0; i < ostDvrStatus.max_ch; i++) {
                            chVideoStatus(i);
                        }
                    }
                    break;
                case DvrManager.DVRMSG_PTZ_GET_SPEED:
                    {
                        Rfnet.PtzSpeed ptzSpeed = (Rfnet.PtzSpeed) msg.obj;
                        // Replies for a channel other than the single-view one are ignored. The
                        // speed box appears only after a reply.
                        if (ptzSpeed.channel == mStart01Ch) {
                            Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
                            mPtzMaxSpeed = dvrStatus.ptz_max_speed[mStart01Ch];
                            mBtnPtzSpeed.setText(String.valueOf(ptzSpeed.speed));
                            mPtzSpeedView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case DvrManager.DVRMSG_SEARCH_YEARINDEX:
                    // Search replies are passed to the current search data object, if one exists.
                    if (mVideoSearchData != null) mVideoSearchData.responseYearIndex((Rfnet.RspYearIndex) msg.obj);
                    break;
                case DvrManager.DVRMSG_SEARCH_MONTH:
                    if (mVideoSearchData != null) mVideoSearchData.responseMonth((Rfnet.RspMonth) msg.obj);
                    break;
                case DvrManager.DVRMSG_SEARCH_DAY:
                    if (mVideoSearchData != null) mVideoSearchData.responseDay((Rfnet.RspDay) msg.obj);
                    break;

                case DvrManager.DVRMSG_TRANSPB_STATUS:
                    // Handled only in playback: 0 means available and off, 1 means on, 2 means
                    // unavailable. The local mode is switched only when it differs.
                    if (mConnectSt == CONNECT_ST_PB) {
                        int state = (Integer) msg.obj;
                        switch (state) {
                            case 0:
                                mPlayTransPb.setEnabled(true);
                                mPlayTransPb.setSelected(false);
                                if (mIsTransPB) {
                                    transPbStart(false);
                                }
                                break;
                            case 1:
                                mPlayTransPb.setEnabled(true);
                                mPlayTransPb.setSelected(true);
                                if (!mIsTransPB) {
                                    transPbStart(true);
                                }
                                break;
                            case 2:
                                mPlayTransPb.setEnabled(false);
                                mPlayTransPb.setSelected(false);
                                if (mIsTransPB) {
                                    transPbStart(false);
                                }
                                break;
                        }
                    }
                    break;
                case DvrManager.DVRMSG_AUDIOINFO:
                    {
                        Rfnet.DvrStatus spkDvrStatus = mDvrManager.getDvrStatus();
                        byte spkMsg[] = (byte[]) msg.obj;
                        // Speaker icons follow the per-channel audio flags. In live single view
                        // the audio channel is requested again.
                        for (int i = 0; i < spkDvrStatus.max_ch; i++) {
                            m_View[i].setSpeakerImage((spkMsg[i] != 0 ? RappManager.getBitmapSpeaker(DvrViewActivity.this) : null));
                            m_View[i].invalidate();
                        }
                        if (spkDvrStatus.isLiveMode && CH_MODE_1 == mChMode && m_View[mStart01Ch].getAudioConnect()) {
                            mDvrManager.requestLiveAudioCh(mStart01Ch);
                        }
                    }
                    break;
                case DvrManager.DVRMSG_TWOWAYAUDIO_START:
                    etcWindowTwoWayAudioStatus();
                    // The encoder is prepared only once the DVR confirms that two-way audio
                    // started.
                    mRappManager.aencInit();
                    break;

                case DvrManager.DVRMSG_TWOWAYAUDIO_STOP:
                    etcWindowTwoWayAudioStatus();
                    break;
                case DvrManager.DVRMSG_RECTATUS:
                    {
                        Rfnet.DvrStatus recDvrStatus = mDvrManager.getDvrStatus();
                        // Record icons follow rec_array for every channel.
                        for (int i = 0; i < recDvrStatus.max_ch; i++) {
                            m_View[i].setRecImage((recDvrStatus.rec_array[i] != 0 ? RappManager.getBitmapRec(DvrViewActivity.this) : null));
                            m_View[i].invalidate();
                        }
                    }
                    break;
                case DvrManager.DVRMSG_EACH_CHANNELSTATUS:
                    chVideoStatus((Integer) msg.obj);
                    break;

                case DvrManager.DVRMSG_GUARD_SET:
                    // After a successful set, the guard state is read back so the button shows
                    // what the DVR holds.
                    mDvrManager.requestSetupGetGuard();
                    break;
                case DvrManager.DVRMSG_GUARD_GET:
                    {
                        Rfnet.RspSetupGetGuard guard = (Rfnet.RspSetupGetGuard) msg.obj;
                        // guardEnable indexes guardStringArray (0..2). The button is selected
                        // unless both guard and invasion are 0, and invasion text takes priority
                        // over the level.
                        mGuardEnable = guard.guardEnable;
                        if (guard.guardInvasion == 0 && guard.guardEnable == 0) {
                            mBtnGuard.setSelected(false);
                            mBtnGuard.setText(guardStringArray[guard.guardEnable]);
                        } else {
                            mBtnGuard.setSelected(true);
                            if (guard.guardInvasion != 0) {
                                mBtnGuard.setText(R.string.rinfra_guard_invasion);
                            } else {
                                mBtnGuard.setText(guardStringArray[guard.guardEnable]);
                            }
                        }
                    }
                    break;
                case DvrManager.DVRMSG_GUARD_SET_FAIL:
                    // "ckzone" gets the zone message; any other reason gets the general setup
                    // failure.
                    if (((String) msg.obj).equals("ckzone")) {
                        makeAlert().setTitle(R.string.rinfra_policy_security).setMessage(R.string.rinfra_guard_fail_zone).setPositiveButton(R.string.ok, null).show();
                    } else {
                        makeAlert().setTitle(R.string.rinfra_policy_security).setMessage(R.string.rinfra_guard_fail_setup).setPositiveButton(R.string.ok, null).show();
                    }
                    break;

                case DvrManager.DVRMSG_NETIO_RELAY_NAMES:
                    {
                        Intent intent = new Intent(DvrViewActivity.this, DvrNetioActivity.class);

                        // The relay names are wrapped for DvrNetioActivity, which later relay
                        // status messages are passed to.
                        mDvrExtIoData = DvrNetioActivity.DvrExtIoData.getNewInstance(msg.obj);
                        startActivityForResult(intent, REQUESTCODE_NETIO_ACTIVITY);
                    }
                    break;
                case DvrManager.DVRMSG_NETIO_RELAY_NAMES_FAIL:
                    makeAlert().setTitle(R.string.notice).setMessage(getString(R.string.net_io) + " " + getString(R.string.not_support)).setPositiveButton(R.string.ok, null).show();
                    break;
                case DvrManager.DVRMSG_NETIO_RELAY_STATUS:
                    if (mDvrExtIoData != null) mDvrExtIoData.rspNetioRelayStatus((Rfnet.RspNetioRelay) msg.obj);
                    break;
                case DvrManager.DVRMSG_NETIO_RELAY_CTRL_FAIL:
                    if (mDvrExtIoData != null) mDvrExtIoData.rspNetioRelayCtrlFail((String) msg.obj);
                    break;
                case DvrManager.DVRMSG_SERIALIO_RELAY_NAMES:
                    {
                        Intent intent = new Intent(DvrViewActivity.this, DvrNetioActivity.class);

                        mDvrExtIoData = DvrNetioActivity.DvrExtIoData.getNewInstance(msg.obj);
                        startActivityForResult(intent, REQUESTCODE_NETIO_ACTIVITY);
                    }
                    break;
                case DvrManager.DVRMSG_SERIALIO_RELAY_NAMES_FAIL:
                    makeAlert().setTitle(R.string.notice).setMessage(getString(R.string.serial_io) + " " + getString(R.string.not_support)).setPositiveButton(R.string.ok, null).show();
                    break;
                case DvrManager.DVRMSG_SERIALIO_RELAY_STATUS:
                    if (mDvrExtIoData != null) mDvrExtIoData.rspSerialioRelayStatus((Rfnet.RspSerialioRelay) msg.obj);
                    break;
                case DvrManager.DVRMSG_SERIALIO_RELAY_CTRL_FAIL:
                    if (mDvrExtIoData != null) mDvrExtIoData.rspSerialioRelayCtrlFail((String) msg.obj);
                    break;

                case CALLBACK_NET_CHECK_CONNECT:
                    // The timeout acts only while the connect progress is still showing, so it is
                    // ignored after any reply that dismissed it.
                    if (m_ProgressDialog == null)
                        break;

                    stopProgress();
                    mDvrManager.stopDvr();

                    makeAlert().setTitle(R.string.warning).setMessage(getString(R.string.connect_fail) + "\nCode : TimeOut").setPositiveButton(R.string.ok, new DialogFinishClickListener()).show();
                    break;
                case CALLBACK_PTZ_STOP:
                    // Sent 50 ms after the OSD command from presetQuickAction; only the value 42
                    // is handled.
                    if (((Integer) msg.obj).intValue() == 42) {
                        mDvrManager.requestLivePtzControl(mStart01Ch, 9, 0);
                    }
                    break;
                case CALLBACK_CHECK_TIME_SLIDE:
                    checkTimeSlide();
                    break;
                case CALLBACK_CHECK_GUARD_INTERVAL:
                    // Guard state is polled every 5 s while the handle is valid. guardIntervalEnd
                    // removes the pending poll.
                    if (mDvrManager.getDvrHandle() >= 0) {
                        mDvrManager.requestSetupGetGuard();
                        sendMessageDelayedToHandler(CALLBACK_CHECK_GUARD_INTERVAL, 0, 5000);
                    }
                    break;
            }
            return false;
        }
    }

    class DialogFinishClickListener implements DialogInterface.OnClickListener {
        /**
         * OK on a fatal dialog stops the session, if any, and closes the screen.
         */
        public void onClick(DialogInterface dialog, int which) {
            dvrStopFinish();
        }
    }

    class DialogClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

        }
    }

    public void sendMessageDelayedToHandler(int what, Object msgObj, int delay) {
        // Message.obtain reuses pooled messages. The object arrives in msg.obj for
        // DvrViewCallback.
        Message msg = Message.obtain(mHandler, what, msgObj);
        mHandler.sendMessageDelayed(msg, delay);
    }

    public void sendMessageToHandler(int what, Object msgObj) {
        Message msg = Message.obtain(mHandler, what, msgObj);
        mHandler.sendMessage(msg);
    }

    public static long convertLocalTimeToUTC(long time) {
        // Subtracts the default zone's offset at that instant. For example, with a +9 h zone
        // 32,400,000 ms are removed.
        return (time - TimeZone.getDefault().getOffset(time));
    }

    void transPbStart(boolean start) {
        mIsTransPB = start;

        // Entering TransPb pauses at x1, enables both reverse buttons and rebuilds the channels at
        // full size.
        if (mIsTransPB) {
            transpbCtrlActionPause();
            mPlayRvPlay.setEnabled(true);
            mPlayRvFast.setEnabled(true);

            mDvrManager.setVideoLimitSize(0, 0);
            dvrEnableCh();
        } else {
            // Leaving it pauses normal playback. Reverse play is disabled, and reverse fast is
            // disabled unless net_interface is 0; the channels are then rebuilt with tile size
            // limits.
            playCtrlActionPause();
            Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();

            mPlayRvPlay.setEnabled(false);
            if (dvrStatus.net_interface != 0)
                mPlayRvFast.setEnabled(false);

            mPlaySpeed.setText("");

            dvrEnableCh();
        }
    }

    void resetDisplayMode() {
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        // The default mode is the smallest useful grid: under 4 channels single, under 8 quad,
        // under 16 nine, else sixteen. For example, 8 channels give 9-tile mode. All start
        // channels reset to 0.
        if (dvrStatus.max_ch < 4) {
            mChOldMode = CH_MODE_1;
            mChMode = CH_MODE_1;
        } else if (dvrStatus.max_ch < 8) {
            mChOldMode = CH_MODE_4;
            mChMode = CH_MODE_4;
        } else if (dvrStatus.max_ch < 16) {
            mChOldMode = CH_MODE_9;
            mChMode = CH_MODE_9;
        } else {
            mChOldMode = CH_MODE_16;
            mChMode = CH_MODE_16;
        }
        mStart01Ch = 0;
        mStart04Ch = 0;
        mStart09Ch = 0;
        mStart16Ch = 0;
    }

    void setConnectSt(int status) {
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        int prevStatus = mConnectSt;
        // The state is stored before the status check, so NONE and CONNECTING need no status. LIVE
        // and PB return early when no status exists.
        mConnectSt = status;

        switch (mConnectSt) {
            case CONNECT_ST_NONE:
                break;
            case CONNECT_ST_CONNECTING:
                break;
            case CONNECT_ST_LIVE:
                if (dvrStatus == null) {
                    return;
                }

                // Entering live switches every channel view to live mode and resets its decoder.
                // The layout is reset only when coming from another state.
                for (int i = 0; i < dvrStatus.max_ch; i++) {
                    m_View[i].connectModeChange(true);
                    mDvrManager.resetVdecCh(i);
                }

                if (prevStatus != CONNECT_ST_LIVE) {
                    resetDisplayMode();
                    dvrViwResetting(null);
                }
                playControlOnOff(false);
                liveControlOnOff(true);
                break;
            case CONNECT_ST_PB:
                if (dvrStatus == null) {
                    return;
                }
                // Playback stops any talk and swaps the controls. It clears speaker icons and
                // decoders, resets the layout on entry, releases the time bar, starts in normal
                // mode paused, and disables TransPb until DVRMSG_TRANSPB_STATUS says otherwise.
                if (dvrStatus.enableTwowayaudio) {
                    mRappManager.aencClearQueue();
                    mDvrManager.requestTwoWayAudioStop();
                }

                closePopupWindow();
                liveControlOnOff(false);
                playControlOnOff(true);
                for (int i = 0; i < dvrStatus.max_ch; i++) {
                    m_View[i].setSpeakerImage(null);
                    m_View[i].connectModeChange(false);
                    mDvrManager.resetVdecCh(i);
                }
                if (prevStatus != CONNECT_ST_PB) {
                    resetDisplayMode();
                }
                mPrevPlayTimer = -1;
                mIsTransPB = false;
                dvrViwResetting(null);
                mPlayRvPlay.setEnabled(false);
                if (dvrStatus.net_interface != 0)
                    mPlayRvFast.setEnabled(false);
                mPlaySpeed.setText("");
                mPlayTransPb.setEnabled(false);
                mPlayTransPb.setSelected(false);
                setPlayState(PLAY_STATUS_PAUSE);
                break;
        }
    }

    void chVideoStatus(int ch) {
        Rfnet.DvrStatus dvrStatus = mDvrManager.getDvrStatus();
        if (dvrStatus == null) {
            return;
        }
        // Disconnect takes priority over signal loss, and loss over active.
        if (dvrStatus.disconnect_array[ch] != 0) {
            m_View[ch].setChVideoStatus(DVRView.CH_VIDEO_STATUS_DISCONNECT);
        } else if (dvrStatus.signalloss_array[ch] != 0) {
            m_View[ch].setChVideoStatus(DVRView.CH_VIDEO_STATUS_LOSS);
        } else {
            m_View[ch].setChVideoStatus(DVRView.CH_VIDEO_STATUS_ACTIVE);
        }

        m_View[ch].setPtzImage((dvrStatus.ptzcam_array[ch] != 0 ? RappManager.getBitmapPtz(this) : null));

        // Only one event icon shows, checked in order 0x04, 0x02, 0x08, 0x20, 0x10. For example,
        // 0x06 shows the getBitmapSensor image.
        if ((dvrStatus.event_array[ch] & 0x04) != 0) {
            m_View[ch].setEventImage(RappManager.getBitmapSensor(this));
        } else if ((dvrStatus.event_array[ch] & 0x02) != 0) {
            m_View[ch].setEventImage(RappManager.getBitmapMotion(this));
        } else if ((dvrStatus.event_array[ch] & 0x08) != 0) {
            m_View[ch].setEventImage(RappManager.getBitmapSound(this));
        } else if ((dvrStatus.event_array[ch] & 0x20) != 0) {
            m_View[ch].setEventImage(RappManager.getBitmapPcd(this));
        } else if ((dvrStatus.event_array[ch] & 0x10) != 0) {
            m_View[ch].setEventImage(RappManager.getBitmapText(this));
        } else {
            m_View[ch].setEventImage(null);
        }
        m_View[ch].invalidate();
    }

    boolean isRvMode() {
        // Reverse means an enabled and selected reverse button.
        if (mPlayRvFast.isEnabled() && mPlayRvFast.isSelected()) return true;
        if (mPlayRvPlay.isEnabled() && mPlayRvPlay.isSelected()) return true;

        return false;
    }

    void playContinuesDialog() {
        Dlog.d( "bcwtest", "######################## VideoManager.DVRMSG_PLAY_END " + mIsContinuPlay );
        Dlog.d("bcwtest", "######################## VideoManager.DVRMSG_PLAY_END " + mIsContinuPlay);
        Dlog.d("bcwtest", "######################## VideoManager.DVRMSG_PLAY_END " + mIsContinuPlay);
        Dlog.d("bcwtest", "######################## VideoManager.DVRMSG_PLAY_END " + mIsContinuPlay);
        Dlog.d("bcwtest", "######################## VideoManager.DVRMSG_PLAY_END " + mIsContinuPlay);

        // Nothing is asked when playback is paused or a continue dialog is already showing.
        if (mPlayPause.isSelected()) return;

        if (mContinueDialog != null && mContinueDialog.isShowing()) return;

        if ( (isRvMode() && mSearchDate.hour >= 0) || (!isRvMode() && mSearchDate.hour <= 23)) {
            // The direction is saved before pausing, because pausing changes the buttons isRvMode
            // reads.
            mIsContinuPlay = isRvMode() ? CONTINUESPLSY_WAIT_RV : CONTINUESPLSY_WAIT_FW;

            if (mIsTransPB) {
                transpbCtrlActionPause();
            } else {
                playCtrlActionPause();
            }

            AlertDialog.Builder builder = makeAlert();
            builder.setTitle(R.string.title_continue_play);
            builder.setMessage(R.string.message_continue_play);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Calendar newCal = Calendar.getInstance();
                    newCal.set(Calendar.DATE, mSearchDate.day);
                    newCal.set(Calendar.HOUR_OF_DAY, mSearchDate.hour);
                    newCal.set(Calendar.MINUTE, mSearchDate.min);
                    newCal.set(Calendar.MONTH, mSearchDate.month - 1);
                    newCal.set(Calendar.YEAR, mSearchDate.year);

                    // Reverse continues at 59:59 of the previous hour and forward at 00:00 of the
                    // next. Calendar carries across days: reverse from 00:xx goes to 23:59:59 of
                    // the day before.
                    if (mIsContinuPlay == CONTINUESPLSY_WAIT_RV) {
                        newCal.add(Calendar.HOUR, -1);
                        newCal.set(Calendar.MINUTE, 59);
                        newCal.set(Calendar.SECOND, 59);
                        mIsContinuPlay = CONTINUESPLSY_RVPLAY;
                    } else {
                        newCal.add(Calendar.HOUR, 1);
                        newCal.set(Calendar.MINUTE, 0);
                        newCal.set(Calendar.SECOND, 0);
                        mIsContinuPlay = CONTINUESPLSY_FWPLAY;
                    }

                    try {
                        // A running timer is replaced with a new one before the new hour starts.
                        if (isPlayContinuesDelayRunTimerRunning) {
                            playContinuesDelayRunTimer.cancel();
                            playContinuesDelayRunTimer = null;
                            playContinuesDelayRunTimer = new Timer();
                            isPlayContinuesDelayRunTimerRunning = false;
                        }

                        // Search data is made for the new date so the year index matches the new
                        // day and hour.
                        mVideoSearchData = VideoSearchData.getNewInstance(newCal.getTime(), mDvrManager);
                        Thread.sleep(20);

                        mSearchDate.day = newCal.get(Calendar.DAY_OF_MONTH);
                        mSearchDate.hour = newCal.get(Calendar.HOUR_OF_DAY);
                        mSearchDate.min = newCal.get(Calendar.MINUTE);
                        mSearchDate.month = newCal.get(Calendar.MONTH) + 1;
                        mSearchDate.year = newCal.get(Calendar.YEAR);

                        // The seconds match the direction: 59 going back and 0 going forward.
                        if (mIsContinuPlay == CONTINUESPLSY_RVPLAY) {
                            mSearchDate.sec = 59;
                        } else if (mIsContinuPlay == CONTINUESPLSY_FWPLAY) {
                            mSearchDate.sec = 0;
                        }

                        mSearchDate.year_index = mVideoSearchData.getYearIndex(mSearchDate.day, mSearchDate.hour);
                        startPlay(mSearchDate);

                        isPlayContinuesDelayRunTimerRunning = false;
                        // The next DVRMSG_PLAYREGISTERED presses the play button for the saved
                        // direction once.
                        playContinuesAutoRun = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // "No" clears the direction. Playback stays paused at the end of the hour.
                    mIsContinuPlay = CONTINUESPLSY_NONE;
                }
            });
            mContinueDialog = builder.show();
        }
    }


    private boolean isNoSetup() {
        // Setup stays hidden whenever RappManager.mUseRinfra is set.
        if (RappManager.mUseRinfra) {
            return true;
        }
        return false;
    }

    private void guardIntervalEnd() {
        // Removes the pending poll. Each CALLBACK_CHECK_GUARD_INTERVAL schedules the next one only
        // while a poll is pending.
        mHandler.removeMessages(DvrViewCallback.CALLBACK_CHECK_GUARD_INTERVAL);
    }

    private void guardIntervalStart() {
        // Polling runs only while the guard button is shown. The cached state starts at GUARD_NONE
        // until the first reply.
        if (mBtnGuard.getVisibility() == View.VISIBLE) {
            mGuardEnable = GUARD_NONE;
            sendMessageToHandler(DvrViewCallback.CALLBACK_CHECK_GUARD_INTERVAL,0);
        }
    }


    private boolean supportStreenRec() {
        // The record button is shown only from API 21, the level where askScreenRecording can
        // create the capture intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }

}
