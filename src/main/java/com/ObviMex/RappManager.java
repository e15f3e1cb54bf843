/*
 * Holds process-wide app state and helpers behind one lazily created singleton. packageSetFlag
 * turns a package id into static server, OTP and feature settings; loadPreferences and the
 * savePref methods mirror display options in default SharedPreferences. The first setContext call
 * stores the context, works out the date-field order for the locale and starts P2P with the server
 * packageSetFlag chose, so the package should be set before it. The class also starts the viewer
 * activities, requests permissions, runs in-place AES helpers on shared key and IV arrays, plays
 * received audio, encodes microphone audio to µ-law for two-way talk, and caches status bitmaps.
 */
package com.ObviMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ObviMex.setting.PasswdActivity;
import com.ObviMex.site.DvrSite;
import com.valroro.sdk.DvrManager;
import com.valroro.sdk.Rfnet;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RappManager {
    // base
    public final static int PACKAGE_SMARTEYES_PRO = 0;
    /**
     * Every id from 101 to 127 is above 100, so packageSetFlag sets mUseRinfra for each one and
     * then picks its server in the switch.
     */
    public final static int PACKAGE_NETUS = 101;
    public final static int PACKAGE_KPSKT = 102;
    public final static int PACKAGE_AURATEC3 = 103;
    public final static int PACKAGE_ACATCH2 = 104;
    public final static int PACKAGE_KPSCCTV = 105;
    public final static int PACKAGE_NETUSDEMO = 106;
    public final static int PACKAGE_NETUSDEV = 107;
    public final static int PACKAGE_ATVIEW = 108;
    public final static int PACKAGE_SAFEALLPRO = 109;
    public final static int PACKAGE_BLUEVISION = 110;
    public final static int PACKAGE_BNS = 111;
    public final static int PACKAGE_EVENTSPIDER = 112;
    public final static int PACKAGE_SCCTV = 113;
    public final static int PACKAGE_CMNOBH = 114;
    public final static int PACKAGE_CMSECU = 115;
    public final static int PACKAGE_HCN = 116;
    public final static int PACKAGE_SEJONG = 117;
    public final static int PACKAGE_DRCCTV = 118;
    public final static int PACKAGE_MODYEYE = 119;
    public final static int PACKAGE_JSSMOBILE = 120;
    public final static int PACKAGE_TRUEEYESVIEWER = 121;
    public final static int PACKAGE_AONECCTV = 122;
    public final static int PACKAGE_BOSS = 123;
    public final static int PACKAGE_KOREACCTV = 124;
    public final static int PACKAGE_NETINFO = 125;
    public final static int PACKAGE_HDAON = 126;
    public final static int PACKAGE_DLIVE = 127;
    // macro basic
    public static final int PACKAGE_CCTVSMARTVIWER = 1;
    public static final int PACKAGE_NETERA = 2;
    public static final int PACKAGE_EOSIIMobile = 3;
    public static final int PACKAGE_MYCAMA = 4;
    // macro etc
    public static final int PACKAGE_OLLEHCCTV2 = 5;
    /**
     * These values are not in numeric order, and no constant uses 6 through 10; ids up to 100 only
     * take the else branch of packageSetFlag.
     */
    public static final int PACKAGE_AONETOP = 13;
    public static final int PACKAGE_KNYACT = 11;
    public static final int PACKAGE_NSOK = 12;
    public static final int PACKAGE_HTCCTV = 14;
    public static final int PACKAGE_ADT = 15;

    /**
     * Bit flags that are ORed into mRinfraOtp; for example PACKAGE_KPSKT gets OTP_BITSET_FIND_PW |
     * OTP_BITSET_LOGIN = 2 | 1 = 3.
     */
    public static final int OTP_BITSET_LOGIN = 1;
    public static final int OTP_BITSET_FIND_PW = 2;
    public static final int OTP_BITSET_FIREBASE = 4;

    //
    public static int mPackage = -1;
    /**
     * packageSetFlag assigns these statics and never clears them, so a value set for one id stays
     * if a later call selects a different id.
     */
    public static boolean mUseRinfra = false;
    public static String mRinfraServer = "";
    public static String mRinfraAsCallNum = "";
    public static String mRinfraContactUsNum = "";
    public static int mRinfraOtp = 0;
    /**
     * Holds the int default 0 unless the package switch sets it to 1 or 2.
     */
    public static int mRinfraSigmaDdns;
    /**
     * PACKAGE_JSSMOBILE is the only id that sets this to false.
     */
    public static boolean mRinfraSigmaDdnsSigmaLoginBtn = true;
    public static String mP2PServer = "";
    public static String mPushServer = "";
    public static boolean mEnableOSS = false;
    public static boolean mEnableAS = false;
    /**
     * Keys in the private "p2p_shore" preferences file that hold the P2P uid and password
     * netp2p_start generated earlier.
     */
    private static final String P2P_UID = "p2p_uid2";
    private static final String P2P_PW = "p2p_pw2";

    /**
     * Created once by aencInit and read by the two-way audio thread; mAudioBuf holds as many
     * 16-bit samples as getMinBufferSize returned.
     */
    protected AudioRecord    mAudioRecord;
    protected short[]            mAudioBuf;

    // for cctv
    public DvrSite mDvrConnectSite;
    public Date mConnectPlayTime;

    /**
     * Set by setIntroIntent; activityStart consumes it once and then nulls it.
     */
    Intent mIntroIntent;
    private Context mContext;

    /**
     * Milliseconds of the last accepted navigation; both goto methods share it, so either one
     * blocks the other for one second.
     */
    private long mGotoDvrTime; // for prevent duple

    /**
     * 160 * 8 = 1280 bytes; the track buffer is 1280 * 4 = 5120 bytes, which is 320 ms at 8000 Hz
     * mono 16-bit (16000 bytes per second).
     */
    public int m_nAudioMinBufferSize = 160 * 8;
    /**
     * Built as a field initializer, so every RappManager instance owns one streaming track that
     * audioOutput and audioClearBuf lock on.
     */
    public AudioTrack m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
            8000, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, m_nAudioMinBufferSize * 4, AudioTrack.MODE_STREAM);
    private static RappManager mInstanceRappManager = null;

    /**
     * Sets both output channels of the track to full gain.
     */
    public RappManager() {
        m_AudioTrack.setStereoVolume(1.0f, 1.0f);
    }

    /**
     * The first call creates the instance and passes the static AES_KEY and AES_IV arrays to
     * Rfnet.getAppKey; the four cipher methods read those same arrays.
     */
    public static RappManager getInstance() {
        if (mInstanceRappManager == null) {
            mInstanceRappManager = new RappManager();
            Rfnet.getInstance().getAppKey(AES_KEY, AES_IV);
        }
        return mInstanceRappManager;
    }

    /**
     * Ignores a call made within 1000 ms after the last accepted one: with mGotoDvrTime = 5000, a
     * call at 5600 returns at once and a call at 6000 goes through. A clock that reads earlier
     * than mGotoDvrTime also goes through. mContext must already be set by setContext.
     */
    public void gotoDvrSite(DvrSite dvrConnectSite, Date connectPlayTime, int flags) {
        long now = new Date().getTime();
        if (mGotoDvrTime<now && now<mGotoDvrTime + 1000) {
            return;
        }
        mGotoDvrTime = now;

        mDvrConnectSite = dvrConnectSite;
        mConnectPlayTime = connectPlayTime;
        Intent intent = new Intent(mContext, DvrViewActivity.class);
        // A flags value of 0 keeps the Intent's default flags; any other value replaces them
        // through setFlags.
        if (flags != 0) {
            intent.setFlags(flags);
        }
        mContext.startActivity(intent);
    }
    /**
     * Same as the three-argument form with flags 0.
     */
    public void gotoDvrSite(DvrSite dvrConnectSite, Date connectPlayTime) {
        gotoDvrSite(dvrConnectSite, connectPlayTime, 0);
    }

    // multi cctv
    public void gotoDvrMonitorSite(DvrSite dvrConnectSite) {
        // Uses the same one-second debounce as gotoDvrSite and clears mConnectPlayTime so that a
        // play time from an earlier call is not left behind.
        long now = new Date().getTime();
        if (mGotoDvrTime<now && now<mGotoDvrTime + 1000) {
            return;
        }
        mGotoDvrTime = now;

        mDvrConnectSite = dvrConnectSite;
        mConnectPlayTime = null;
        Intent intent = new Intent(mContext, DvrMonitorActivity.class);
        mContext.startActivity(intent);
    }

    // site address types
    public final static int SITE_TYPE_IP = 0;
    /**
     * The values getSiteType returns.
     */
    public final static int SITE_TYPE_DOMAIN = 1;
    public final static int SITE_TYPE_P2P = 2;

    // alert builder with our theme
    // an activity stays the context even while it finishes: a dialog needs its window token;
    // once it is destroyed that token is gone, and the dialog is made but not shown
    static public AlertDialog.Builder makeAlert(Context context) {
        // Contexts that are not Activities are swapped for the application context. A destroyed
        // Activity still gets a builder, but its show() only creates the dialog.
        Context ctx;
        try {
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                ctx = activity;
                if (activity.isDestroyed()) {
                    // Overriding show() to return create() lets callers keep chaining .show() and
                    // still get a non-null AlertDialog that is never attached to a window.
                    return new AlertDialog.Builder(ctx, R.style.AppAlertDialogTheme) {
                        @Override
                        public AlertDialog show() {
                            return create();
                        }
                    };
                }
            } else {
                ctx = context.getApplicationContext();
            }
        } catch(Exception e) {
            // Any exception thrown while checking the Activity falls back to the application
            // context.
            ctx = context.getApplicationContext();
        }
        return new AlertDialog.Builder(ctx, R.style.AppAlertDialogTheme);
    }

    /**
     * Returns true when a permission request was sent, with the result delivered later under code.
     * Returns false when the permission is already granted or an exception was caught.
     */
    static public boolean appCheckPermissionWithCode(Activity activity, String permission, int code) {
        try {
            // On API 34 and above, a request for either image-read permission always asks for both
            // media permissions, even if they are already granted, and skips the self-check.
            if (Build.VERSION.SDK_INT >= 34) {
                if (permission.equals("android.permission.READ_EXTERNAL_STORAGE") || permission.equals("android.permission.READ_MEDIA_IMAGES")) {
                    activity.requestPermissions(new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"}, code);
                    return true;
                }
            } else if (Build.VERSION.SDK_INT == 33) { // android 13
                if (permission.equals("android.permission.READ_EXTERNAL_STORAGE")) {
                    activity.requestPermissions(new String[]{"android.permission.READ_MEDIA_IMAGES"}, code);
                    return true;
                }
            }

            // Asks only when the permission is denied, so a granted permission returns false
            // without a dialog.
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                activity.requestPermissions(new String[]{permission}, code);
                return true;
            }
        } catch(Exception e) {
            // A failure is only printed, and the method then returns false as if the permission
            // were granted.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses request code 1000.
     */
    static public boolean appCheckPermission(Activity activity, String permission) {
        return appCheckPermissionWithCode(activity, permission, 1000);
    }

    /**
     * Loads stored P2P credentials or generates new ones, then initializes the P2P library with
     * them. The id it builds from comes from mPackage.
     */
    void netp2p_start(int package_id) {
        // Does nothing until packageSetFlag has set a non-empty P2P server.
        if (mP2PServer != null && mP2PServer.length() > 0) {
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences pref = mContext.getSharedPreferences("p2p_shore", 0);
            String p2p_uid = pref.getString(P2P_UID, "");
            String p2p_pw = pref.getString(P2P_PW, "");

            if (p2p_uid.length() > 0) {
                Dlog.d("bcwtest", "P2P UID = " + p2p_uid);
                // A stored uid that does not contain the current server string is dropped, so new
                // credentials are generated when the server changes.
                if (p2p_uid.indexOf(mP2PServer) < 0) {
                    Dlog.d("bcwtest", "P2P UID reset");
                    p2p_uid = "";
                }
            }

            if (p2p_uid.length() == 0 || p2p_pw.length() == 0) {
                Date now = new Date();
                // Seconds since the epoch, followed by the package id digits; with key1 = 12345
                // and mPackage = 101, the suffix is "12345101".
                long key1 = now.getTime() / 1000;

                String p2p_suffix = "" + key1 + String.valueOf(mPackage);
                Rfnet.NtilP2pUid p2pUid = new Rfnet.NtilP2pUid();
                p2pUid.p2p_server = mP2PServer;
                p2pUid.p2p_suffix = p2p_suffix;
                // The generated uid and password are read back from fields of the same p2pUid
                // object.
                Rfnet.getInstance().ntilp2pGetUidPw(p2pUid);

                p2p_uid = p2pUid.str_uid;
                p2p_pw = p2pUid.str_pass;

                // If generation fails, the method returns without storing anything, so no partial
                // credentials are saved.
                if (p2p_uid == null || p2p_pw == null || p2p_uid.length() == 0 || p2p_pw.length() == 0) {
                    return;
                }
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(P2P_UID, p2p_uid);
                editor.putString(P2P_PW, p2p_pw);
                // commit writes synchronously, so the credentials are on disk before
                // initialization starts.
                editor.commit();
            }

            if (p2p_uid.length() > 0 && p2p_pw.length() > 0) {
                Dlog.d("bcwtest", String.format("My uid = %s, server = %s", p2p_uid, mP2PServer));

                Rfnet.NtilP2pInit p2pInit = new Rfnet.NtilP2pInit();
                p2pInit.p2p_max = 5;
                p2pInit.p2p_server = mP2PServer;
                p2pInit.p2p_uid = p2p_uid;
                p2pInit.p2p_pw = p2p_pw;

                Rfnet.getInstance().ntilp2pInitialize(p2pInit, 0);
            }
        }
    }

    /**
     * Calling again with the current id does nothing. mPackage starts at -1, so the first call
     * always applies its id.
     */
    public static void packageSetFlag(int package_id) {
        if (mPackage == package_id) {
            return;
        }
        mPackage = package_id;

        // For ids above 100, the shared defaults are set first and each case then overrides the
        // server and sets OTP and feature flags.
        if (mPackage > 100) {
            mUseRinfra = true;
            mRinfraServer = "server-default.example";
            mP2PServer = "p2p-relay.example";

            switch (mPackage) {
                case PACKAGE_NETUS:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "server-101.example";
                    mRinfraSigmaDdns = 1;
                    break;
                case PACKAGE_KPSKT:
                    mRinfraOtp = OTP_BITSET_FIND_PW | OTP_BITSET_LOGIN;
                    mRinfraServer = "server-102.example";
                    mRinfraAsCallNum = "1500-0001";
                    mRinfraContactUsNum = "15000002";
                    break;
                case PACKAGE_AURATEC3:
                    mEnableOSS = true;
                    mEnableAS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "server-103.example";
                    break;
                case PACKAGE_ACATCH2:
                    mEnableOSS = true;
                    mEnableAS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "server-104.example";
                    break;
                case PACKAGE_KPSCCTV:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "server-105.example";
                    break;
                case PACKAGE_NETUSDEMO:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "server-106.example";
                    mRinfraSigmaDdns = 1;
                    break;
                case PACKAGE_NETUSDEV:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "server-107.example";
                    mRinfraSigmaDdns = 1;
                    break;
                case PACKAGE_ATVIEW:
                    mEnableOSS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "server-108.example";
                    break;
                case PACKAGE_SAFEALLPRO:
                    mEnableAS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "server-109.example";
                    break;
                case PACKAGE_BLUEVISION:
                    mEnableOSS = true;
                    mEnableAS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "server-110.example";
                    break;
                case PACKAGE_BNS:
                    mEnableOSS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "server-111.example";
                    break;
                case PACKAGE_EVENTSPIDER:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "server-112.example";
                    mRinfraAsCallNum = "0100000003";
                    break;
                case PACKAGE_SCCTV:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "server-113.example";
                    mRinfraSigmaDdns = 1;
                    break;
                case PACKAGE_CMNOBH:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "server-114.example";
                    break;
                case PACKAGE_CMSECU:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "server-115.example";
                    break;
                case PACKAGE_HCN:
                    mEnableOSS = true;
                    mEnableAS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "server-116.example";
                    break;
                case PACKAGE_SEJONG:
                    mRinfraOtp = OTP_BITSET_FIND_PW | OTP_BITSET_LOGIN;
                    mRinfraServer = "server-117.example";
                    mRinfraAsCallNum = "15000004";
                    mRinfraContactUsNum = "15000004";
                    break;
                case PACKAGE_DRCCTV:
                    mEnableOSS = true;
                    mEnableAS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "server-118.example";
                    break;
                case PACKAGE_MODYEYE:
                    mEnableOSS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "server-119.example";
                    break;
                case PACKAGE_JSSMOBILE:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "server-120.example";
                    mRinfraSigmaDdns = 2;
                    mRinfraSigmaDdnsSigmaLoginBtn = false;
                    break;
                case PACKAGE_TRUEEYESVIEWER:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "server-121.example";
                    mRinfraSigmaDdns = 1;
                    break;
                case PACKAGE_AONECCTV:
                    mEnableOSS = true;
                    mEnableAS = true;
                    mRinfraOtp = OTP_BITSET_FIND_PW;
                    mRinfraServer = "server-122.example";
                    break;
                case PACKAGE_BOSS:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "server-123.example";
                    break;
                case PACKAGE_KOREACCTV:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "server-124.example";
                    break;
                case PACKAGE_NETINFO:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "server-125.example";
                    break;
                case PACKAGE_HDAON:
                    mRinfraOtp = OTP_BITSET_FIREBASE;
                    mRinfraServer = "server-126.example";
                    break;
                case PACKAGE_DLIVE:
                    mRinfraOtp = OTP_BITSET_FIND_PW | OTP_BITSET_LOGIN;
                    mRinfraServer = "server-127.example";
                    mRinfraAsCallNum = "15000005";
                    mRinfraContactUsNum = "15000005";
                    break;
                // Ids above 100 that have no case keep the default server set above and leave the
                // other statics unchanged.
                default:
            }
        } else {
            // Ids of 100 or below only set the P2P and push servers; mUseRinfra keeps its current
            // value, which is false unless an earlier call set it.
            mP2PServer = "p2p-relay.example";
            mPushServer = "notify-hub.example";
        }
    }

    /**
     * Returns true only for PACKAGE_KPSKT, PACKAGE_SEJONG and PACKAGE_DLIVE.
     */
    public static boolean packageKpsGroup() {
        switch (mPackage) {
            case PACKAGE_KPSKT:
            case PACKAGE_SEJONG:
            case PACKAGE_DLIVE:
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * These start values match the defaults loadPreferences uses when a key is absent.
     */
    public boolean mPrefCamTitle = true;
    public boolean mPrefDisIcon = true;
    public boolean mPrefDisTime = true;
    public boolean mPrefDisBps = false;
    public boolean mPrefPasswdEnable = false;
    public String  mPrefPasswdChange = "";

    /**
     * Each savePref method updates the field and writes its key with commit, which returns only
     * after the write to disk finishes.
     */
    public void savePrefCamTitle(Context context, boolean cam_title) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        mPrefCamTitle = cam_title;
        editor.putBoolean("cam_title", mPrefCamTitle);
        editor.commit();
    }
    public void savePrefDisIcon(Context context, boolean dis_icon) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        mPrefDisIcon = dis_icon;
        editor.putBoolean("status_icon", mPrefDisIcon);
        editor.commit();
    }
    public void savePrefDisTime(Context context, boolean dis_time) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        mPrefDisTime = dis_time;
        editor.putBoolean("display_time", mPrefDisTime);
        editor.commit();
    }
    public void savePrefDisBps(Context context, boolean dis_bps) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        mPrefDisBps = dis_bps;
        editor.putBoolean("display_bps", mPrefDisBps);
        editor.commit();
    }
    /**
     * The two password keys are read here but are not written by any method in this class, so
     * their strings must match the ones the writer uses. "!!!!" is returned when passwd_change is
     * absent.
     */
    public void loadPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        mPrefCamTitle = prefs.getBoolean("cam_title", true);
        mPrefDisIcon = prefs.getBoolean("status_icon", true);
        mPrefDisTime = prefs.getBoolean("display_time", true);
        mPrefDisBps = prefs.getBoolean("display_bps", false);
        mPrefPasswdEnable = prefs.getBoolean("passwd_enalbe", false);
        mPrefPasswdChange = prefs.getString("passwd_change", "!!!!");
    }

    /**
     * Loads preferences first and then applies the package flags; the flags themselves are static
     * and shared by all instances.
     */
    public void setPackage(int package_id, Context context) {
        loadPreferences(context);
        Dlog.d("bcwtest", "setPackage mPackage = " + package_id);
        packageSetFlag(package_id);
    }

    //////////////////////////////////
    // password
    public static int mPasswdCount = 0;
    /**
     * Setting -1 makes the next activityStart skip the password check, because the count is not 0;
     * it then resets to 0 and increments to 1.
     */
    static public void passwdSuccess() {
        mPasswdCount = -1;
    }

    /**
     * mPasswdCount counts started activities, so 0 means none of them is started. Example: with
     * the password enabled, A starts (0, prompt, count 1), B starts (1, no prompt, 2), both stop
     * (0), and the next start prompts again. It returns false after the intro redirect and true
     * only when PasswdActivity was launched.
     */
    static public boolean activityStart(Activity activity, boolean no_passwd) {
        if (getInstance().mIntroIntent != null) {
            Intent intent = getInstance().mIntroIntent;
            getInstance().mIntroIntent = null;
            activity.startActivity(intent);
            // The intro path finishes the caller and returns before the counter changes.
            activity.finish();

            return false;
        } else {
            boolean ret = false;
            if (mPasswdCount == 0 && no_passwd == false && getInstance().mPrefPasswdEnable) {
                Intent intent = new Intent(activity, PasswdActivity.class);
                activity.startActivity(intent);
                ret = true;
            }

            if (mPasswdCount == -1) {
                mPasswdCount = 0;
            }
            mPasswdCount++;

            return ret;
        }
    }

    /**
     * Undoes one activityStart increment and always returns 0.
     */
    static public int activityStop(Activity activity) {
        mPasswdCount--;
        return 0;
    }

    // AES key / iv, filled by Rfnet.getAppKey
    static public byte[] AES_KEY = new byte[32];
    /**
     * A 32-byte key selects AES-256, and the IV is one 16-byte block. Every cipher call starts
     * from this IV, so each call's output depends only on its own input bytes and not on earlier
     * calls.
     */
    static public byte[] AES_IV = new byte[16];

    /**
     * Decrypts data[offset, offset + dataLen) in place by copying the range out, running CFB
     * without padding (the output length equals the input length, so any length works) and copying
     * it back. On any exception, including a bad range, it only logs and data is left unchanged.
     */
    static public void cipherCFBDec(byte[] data, int offset, int dataLen) {
        try {
            SecretKeySpec key = new SecretKeySpec(AES_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(AES_IV));
            byte[] inb = new byte[dataLen];
            System.arraycopy(data, offset, inb, 0, dataLen);
            byte[] ec_data = cipher.doFinal(inb);
            System.arraycopy(ec_data, 0, data, offset, dataLen);
        } catch (Exception e) {
            Dlog.d("bcwtest", "cipherCFBDec ERROR = " + e.toString());
        }
    }
    /**
     * Encrypts the range in place with the same contract as cipherCFBDec.
     */
    static public void cipherCFBEnc(byte[] data, int offset, int dataLen) {
        try {
            SecretKeySpec key = new SecretKeySpec(AES_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(AES_IV));
            byte[] inb = new byte[dataLen];
            System.arraycopy(data, offset, inb, 0, dataLen);
            byte[] ec_data = cipher.doFinal(inb);
            System.arraycopy(ec_data, 0, data, offset, dataLen);
        } catch (Exception e) {
            Dlog.d("bcwtest", "cipherCFBEnc ERROR = " + e.toString());
        }
    }

    /**
     * Returns the lowercase 64-character hex SHA-256 of s, two digits per byte. For byte -1, (b &
     * 0xf0) >> 4 = 15 gives "f" and b & 0x0f = 15 gives "f", so the pair is "ff". If hashing
     * fails, s is returned unchanged.
     */
    static public String sha256String(String s) {
        byte[] dg = sha256(s);
        if (dg != null) {
            String digest = "";
            for (byte b : dg) {
                digest += Integer.toString((b & 0xf0) >> 4, 16);
                digest += Integer.toString((b & 0x0f) >> 0, 16);
            }
            s = digest;
        }

        return s;
    }

    /**
     * getBytes uses the platform default charset. The method returns null only when SHA-256 is
     * unavailable.
     */
    static public byte[] sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(s.getBytes());
            byte[] digest = md.digest();
            return digest;
        } catch (NoSuchAlgorithmException e) {
        }

        return null;
    }

    /**
     * Same in-place contract as the CFB pair, but in CTR mode, where decrypting XORs the data with
     * the same keystream that encryption used.
     */
    static public void cipherStringDec(byte[] data, int offset, int dataLen) {
        try {
            SecretKeySpec key = new SecretKeySpec(AES_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(AES_IV));
            byte[] inb = new byte[dataLen];
            System.arraycopy(data, offset, inb, 0, dataLen);
            byte[] ec_data = cipher.doFinal(inb);
            System.arraycopy(ec_data, 0, data, offset, dataLen);
        } catch (Exception e) {
            Dlog.d("bcwtest", "cipherJson1Dec ERROR = " + e.toString());
        }
    }

    /**
     * CTR encryption of the range in place; a failure is only logged.
     */
    static public void cipherStringEnc(byte[] data, int offset, int dataLen) {
        try {
            SecretKeySpec key = new SecretKeySpec(AES_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(AES_IV));
            byte[] inb = new byte[dataLen];
            System.arraycopy(data, offset, inb, 0, dataLen);
            byte[] ec_data = cipher.doFinal(inb);
            System.arraycopy(ec_data, 0, data, offset, dataLen);
        } catch (Exception e) {
            Dlog.d("bcwtest", "cipherJson1Enc ERROR = " + e.toString());
        }
    }

    public final static int TIME_LOCALE_D_M_Y = 0; // 01-Jul-2015
    public final static int TIME_LOCALE_M_D_Y = 1; // Jul-01-2015
    public final static int TIME_LOCALE_Y_M_D = 2; // 2015-Jul-01

    /**
     * One of the TIME_LOCALE_ constants, set by resetTimeLocale; it holds the int default 0 until
     * setContext runs.
     */
    public int mTimeLocale; // 0:D/M/Y,1:M/D/Y, 2:Y/M/D

    static public int getSiteType(String site) {
        int ret = SITE_TYPE_IP;
        if (site.endsWith(".p2p")) {
            ret = SITE_TYPE_P2P;
        } else {
            Matcher m = Pattern.compile("[a-zA-Z]").matcher(site);
            if (m.find()) {
                ret = SITE_TYPE_DOMAIN;
            }
        }
        return ret;
    }

    /**
     * Formats today's date in the LONG style of the context's locale and returns the character
     * index where field begins; a field that is not in the pattern leaves the FieldPosition begin
     * index at 0.
     */
    public int timeLocalePosition(int field) {
        DateFormat m_format = DateFormat.getDateInstance(java.text.DateFormat.LONG, mContext.getResources().getConfiguration().locale);
        FieldPosition pos = new FieldPosition(field);
        m_format.format(new Date(), new StringBuffer(), pos);
        return pos.getBeginIndex();
    }

    /**
     * Only the first context is kept, and later calls are ignored. That context is used by the
     * goto methods and timeLocalePosition, and the first call also computes mTimeLocale and starts
     * P2P, which needs mP2PServer already set.
     */
    public void setContext(Context context) {
        if (mContext == null) {
            mContext = context;
            resetTimeLocale();
            netp2p_start(mPackage);
        }
    }

    /**
     * The field with the smallest begin index comes first. In a "month day, year" layout with m =
     * 0, d = 5 and y = 8, m is smallest and the result is M_D_Y. Ties and year-first layouts fall
     * to Y_M_D.
     */
    public void resetTimeLocale() {
        int y, m, d;

        y = timeLocalePosition(DateFormat.YEAR_FIELD);
        m = timeLocalePosition(DateFormat.MONTH_FIELD);
        d = timeLocalePosition(DateFormat.DATE_FIELD);

        if (d < y && d < m) {
            mTimeLocale = TIME_LOCALE_D_M_Y;
        } else if (m < y && m < d) {
            mTimeLocale = TIME_LOCALE_M_D_Y;
        } else {
            mTimeLocale = TIME_LOCALE_Y_M_D;
        }
    }

    /**
     * Tracks whether play() has been called; it is read and written only while holding the
     * m_AudioTrack lock.
     */
    public boolean mIsStartAudio = false;
    /**
     * The first buffer is written before play(), so playback starts with data already queued.
     * Later calls only append to the stream.
     */
    public void audioOutput(byte[] buffer) {
        synchronized (m_AudioTrack) {
            m_AudioTrack.write(buffer, 0, buffer.length);
            if (mIsStartAudio == false) {
                mIsStartAudio = true;
                m_AudioTrack.play();
            }
        }
    }
    /**
     * Stops playback if it was started; the next audioOutput call writes data and starts playing
     * again.
     */
    void audioClearBuf() {
        synchronized (m_AudioTrack) {
            if (mIsStartAudio) {
                m_AudioTrack.stop();
                mIsStartAudio = false;
            }
        }
    }

    /**
     * volatile because other threads write it while the capture thread polls it. The capture
     * thread keeps running only while this field refers to that thread.
     */
    public volatile Thread mTwoWayAudioThread;
    /**
     * Creates the recorder once at 8 kHz mono 16-bit and starts a new capture thread only when
     * none is registered; recording begins right after the thread is launched.
     */
    void aencInit() {
        if (mAudioRecord == null) {
            int minBufferSize;
            int sampleRate = 8000;
            int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfiguration, audioEncoding);

            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfiguration, audioEncoding, minBufferSize);
            mAudioBuf = new short[minBufferSize];
        }

        if (mTwoWayAudioThread == null) {
            mTwoWayAudioThread = new Thread(mTwoWayAudioRun);
            mTwoWayAudioThread.start();

            mAudioRecord.startRecording();
        }
    }
    /**
     * Nulling the field makes the running thread fail its loop check. Because the field is then
     * null, the thread stops the recorder itself on exit. If aencInit registers a new thread
     * first, the old thread exits without stopping the recorder.
     */
    void aencClearQueue() {
        mTwoWayAudioThread = null;
    }

    public Runnable mTwoWayAudioRun = new Runnable() {
        // Returns the first index whose entry is at least val, or size if none is. For val 300 it
        // returns 1, because 300 > 0xFF and 300 <= 0x1FF.
        int search(int val, short[] table, int size) {
            int i;

            for (i = 0; i < size; i++) {
                if (val <= table[i])
                    return i;
            }
            return size;
        }
        // G.711 µ-law encoding of one 16-bit sample. For 1000: 1000 + 0x84 = 1132 gives segment 3,
        // (1132 >> 6) & 0xF = 1, uval = 0x31, and 0x31 ^ 0xFF = 0xCE. For -1000 the mask 0x7F
        // gives 0x4E, so only the top bit differs.
        byte linear2ulaw(int pcm_val) {      /* 2's complement (16-bit range) */
            int mask;
            int seg = 8;
            byte uval;

            /* u-law inverts all bits */
            /* Get the sign and the magnitude of the value. */
            if (pcm_val < 0) {
                // Negative samples are negated and biased by 0x84, so -1000 and 1000 both become
                // 1132; the 0x7F mask clears the sign bit in the final code.
                pcm_val = 0x84 - pcm_val;
                mask = 0x7F;
            } else {
                pcm_val += 0x84;
                mask = 0xFF;
            }

            /* Convert the scaled magnitude to segment number. */
            short[] seg_plus_one = {          // BIAS
                0xFF, 0x1FF, 0x3FF, 0x7FF,
                    0xFFF, 0x1FFF, 0x3FFF, 0x7FFF
            };
            // Magnitudes above 0x7FFF return 8; for example -32768 becomes 32900, which encodes as
            // 0x7F ^ 0x7F = 0x00.
            seg = search(pcm_val, seg_plus_one, 8);

            /*
             * Combine the sign, segment, quantization bits;
             * and complement the code word.
             */
            if (seg >= 8)    /* out of range, return maximum value. */
                return (byte)(0x7F ^ mask);
            else {
                uval = (byte)((seg << 4) | ((pcm_val >> (seg + 3)) & 0xF));
                return (byte)(uval ^ mask);
            }
        }

        // Encodes each 16-bit sample into one byte and sends full 640-byte chunks, which is 80 ms
        // at 8000 Hz. Samples left over from one read carry into the next chunk.
        public void run() {
            int ulawbytes = 0;
            byte[] ulawdata = new byte[80 * 8];

            DvrManager dvr_manager = DvrManager.getInstance();

            // Keeps looping while this thread is still the registered one and the DVR handle is 0
            // or above; a negative sample count from read skips the inner loop.
            while (mTwoWayAudioThread == Thread.currentThread() && dvr_manager.getDvrHandle() >= 0) {
                int samples = mAudioRecord.read(mAudioBuf, 0, mAudioBuf.length);

                for (int i = 0; i < samples; i++) {
                    ulawdata[ulawbytes++] = linear2ulaw(mAudioBuf[i]);

                    if (ulawbytes >= ulawdata.length) {
                        dvr_manager.sendTwoWayAudioData(ulawdata);

                        ulawbytes = 0;
                    }
                }
            }
            // clear, unless a new session has taken over the recorder
            if (mTwoWayAudioThread == null || mTwoWayAudioThread == Thread.currentThread()) {
                // Releases ownership and stops recording only if no newer thread has been
                // registered.
                mTwoWayAudioThread = null;
                mAudioRecord.stop();
            }
        }
    };

    ////////////////////////////////////////////////////
    // shared bitmap
    /////////////////////////////////////////////////////
    private static Bitmap mBitmapNovideo;
    private static Bitmap mBitmapPtz;
    private static Bitmap mBitmapSensor;
    private static Bitmap mBitmapMotion;
    private static Bitmap mBitmapSound;
    private static Bitmap mBitmapPcd;
    private static Bitmap mBitmapText;
    private static Bitmap mBitmapRec;
    private static Bitmap mBitmapSpeaker;

    /**
     * Returns null when decoding runs out of memory, after asking for a garbage collection. The
     * getters then cache null, so their next call tries to decode again.
     */
    private static Bitmap getBitmap(Context context, int resId) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (OutOfMemoryError e) {
            bitmap = null;
            System.gc();
        }
        return bitmap;
    }

    /**
     * Each bitmap is decoded on first use with the resources of the context passed in and is then
     * shared process-wide through a static field.
     */
    public static Bitmap getBitmapNovideo(Context context) {
        if (mBitmapNovideo == null) {
            mBitmapNovideo = getBitmap(context, R.drawable.no_video);
        }
        return mBitmapNovideo;
    }
    public static Bitmap getBitmapPtz(Context context) {
        if (mBitmapPtz == null) {
            mBitmapPtz = getBitmap(context, R.drawable.ptz);
        }
        return mBitmapPtz;
    }
    public static Bitmap getBitmapSensor(Context context) {
        if (mBitmapSensor == null) {
            mBitmapSensor = getBitmap(context, R.drawable.record_sensor);
        }
        return mBitmapSensor;
    }
    public static Bitmap getBitmapMotion(Context context) {
        if (mBitmapMotion == null) {
            mBitmapMotion = getBitmap(context, R.drawable.record_motion);
        }
        return mBitmapMotion;
    }
    public static Bitmap getBitmapSound(Context context) {
        if (mBitmapSound == null) {
            mBitmapSound = getBitmap(context, R.drawable.record_audio);
        }
        return mBitmapSound;
    }
    public static Bitmap getBitmapPcd(Context context) {
        if (mBitmapPcd == null) {
            mBitmapPcd = getBitmap(context, R.drawable.record_pcd);
        }
        return mBitmapPcd;
    }
    public static Bitmap getBitmapText(Context context) {
        if (mBitmapText == null) {
            mBitmapText = getBitmap(context, R.drawable.record_text);
        }
        return mBitmapText;
    }
    public static Bitmap getBitmapRec(Context context) {
        if (mBitmapRec == null) {
            mBitmapRec = getBitmap(context, R.drawable.rec);
        }
        return mBitmapRec;
    }
    public static Bitmap getBitmapSpeaker(Context context) {
        if (mBitmapSpeaker == null) {
            mBitmapSpeaker = getBitmap(context, R.drawable.audio_on);
        }
        return mBitmapSpeaker;
    }
    /**
     * The intent is consumed by the next activityStart, which starts it and finishes the calling
     * activity.
     */
    public void setIntroIntent(Intent introIntent) {
        mIntroIntent = introIntent;
    }
}
