/*
 * Stand-in for the native DVR network engine (the Java face of a native library that cannot be
 * had here). It simulates one DVR whose identity comes from a properties file (system property
 * "dvr.properties", default stubs/dvr.properties) and answers requests as DvrManager, the
 * viewer screens, RappManager and RInfraCommon expect. Written from those callers only.
 * Events reach the RfnetListener on the stand-in's own worker thread, after the request call has
 * returned: every request method is synchronized and the worker passes the same lock before it
 * runs a task, and it never holds the lock while it calls the listener.
 * The line power=off in the properties file switches the DVR off: about once a second the worker
 * ends every open session with the disconnect event (6), and a connect fails with NO_RESPONSE.
 */
package com.valroro.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Rfnet {

    // Types handed between the app and the engine ////////////////////////////////////////////////

    public static class DvrSite {
        public String dvr_url;
        public int dvr_port;
        public String dvr_id;
        public String dvr_pw;
        /** 1: dvr_pw is already the SHA-256 hex of the password */
        public int is_sha256str;
    }

    public static class DvrStatus {
        public int max_ch;
        public byte[] enable_ch;
        public byte[] ipc_array, event_array, disconnect_array, signalloss_array, ptzcam_array, rec_array;
        public int[] ptz_max_speed;
        public boolean isLiveMode, isPlayMode, isTranPb, enableTwowayaudio;
        public int isD1Deinterlace, enable_https, web_port, net_interface, max_relay, twowayaudio;
        public int enable_selfguard, enable_expansion, limit_transpb_channel;
        public String install_location, fw_version, mac_addr, net_version;
        public String[] ch_name_array;
    }

    public static class DvrStream {
        public int channel;
        /** 0 live, 1 playback, 2 transcoded playback, 3 monitor screen */
        public int stream_type;
        public byte[] data;
        public int codec;
        /** DVR local wall-clock time written as if it were UTC, in ms */
        public long pts;
        /** 0 = key frame */
        public int frame_num;
    }

    public static class DvrPlay {
        public int year, month, day, hour, min, sec, year_index;
    }

    public static class DvrCheckPlay {
    }

    public static class DvrPbSpeed {
        final int rate; // stream ms per real ms
        private DvrPbSpeed(int rate) { this.rate = rate; }
    }

    public static class DvrTransPbSpeed {
        public int speed;
        private DvrTransPbSpeed(int speed) { this.speed = speed; }
    }

    public static final DvrPbSpeed PB_SPEED_PAUSE = new DvrPbSpeed(0), PB_SPEED_SKIP1 = new DvrPbSpeed(1);
    public static final DvrPbSpeed PB_SPEED_Ix1 = new DvrPbSpeed(4), PB_SPEED_Ix2 = new DvrPbSpeed(8), PB_SPEED_Ix4 = new DvrPbSpeed(16);
    public static final DvrPbSpeed PB_RV_SPEED_Ix1 = new DvrPbSpeed(-4), PB_RV_SPEED_Ix2 = new DvrPbSpeed(-8), PB_RV_SPEED_Ix4 = new DvrPbSpeed(-16);
    public static final DvrTransPbSpeed TRANSPB_SPEED_1 = new DvrTransPbSpeed(1), TRANSPB_SPEED_2 = new DvrTransPbSpeed(2);
    public static final DvrTransPbSpeed TRANSPB_SPEED_4 = new DvrTransPbSpeed(4), TRANSPB_SPEED_8 = new DvrTransPbSpeed(8);
    public static final DvrTransPbSpeed TRANSPB_SPEED_16 = new DvrTransPbSpeed(16), TRANSPB_SPEED_32 = new DvrTransPbSpeed(32);
    public static final DvrTransPbSpeed TRANSPB_SPEED_300 = new DvrTransPbSpeed(300);

    public static class LocalEvent {
        public int event_type;
        public int[] data = new int[8];
    }

    public static class RspPlay {
        /** bit 0: no transcoded playback, bit 1: no reverse fast */
        public int exceptions;
        /** per channel, nonzero = the channel has a recording in the registered hour */
        public byte[] enableChArray;
    }

    public static class DvrChannelStatus {
        public byte[] disconnect_array, signalloss_array, ptzcam_array;
    }

    public static class PtzSpeed {
        public int channel, speed;
    }

    public static class RspSetupGetGuard {
        /** 0 off, 1 and 2 the guard modes */
        public int guardEnable;
        /** nonzero: a sensor fired while the guard was on */
        public int guardInvasion;
    }

    /** Answer of requestSearchYearIndex (event 81). */
    public static class RspYearIndex {
        /** the year searched */
        public int year;
        /** 12 entries, [month - 1] nonzero = that month has recordings */
        public int[] months = new int[12];
        /** the recording segment of that year, for DvrPlay.year_index (this DVR has one: 0) */
        public int year_index;
    }

    /** Answer of requestSearchMonth (event 85). */
    public static class RspMonth {
        /** the month searched, month 1..12, type a DVR_EVENT_* recording type */
        public int year, month, type;
        /** 31 entries, [day - 1] nonzero = that day has recordings of that type */
        public int[] days = new int[31];
    }

    /** Answer of requestSearchDay (event 87). */
    public static class RspDay {
        /** the day searched (month 1..12), the channel and the recording type */
        public int year, month, day, ch, type;
        /** 24 entries, [hour] nonzero = that hour has recordings */
        public int[] hours = new int[24];
        /** 24 entries, the DvrPlay.year_index to play that hour with */
        public int[] yearIndex = new int[24];
    }

    public static class RspNetioRelay {
        public String[] relayNames;
        /** bit n = output n on */
        public int relayStatus;
    }

    public static class RspSerialioRelay {
        public String[] relayNames;
        public int relayStatus;
    }

    public static class HttpSendData {
        public String str_ip;
        public int port;
        /** 1: TLS */
        public int isSSL;
        public String str_head, str_body;
        /** the reply body, null when the exchange failed */
        public byte[] get_body;
    }

    public static class NtilP2pUid {
        public String p2p_server, p2p_suffix, str_uid, str_pass;
    }

    public static class NtilP2pInit {
        public int p2p_max;
        public String p2p_server, p2p_uid, p2p_pw;
    }

    // The simulated DVR ///////////////////////////////////////////////////////////////////////////

    private static final String TAG = "rfnet";
    private static final int TICK_MS = 200, HOUR_MS = 3600000, IO_RELAYS = 24;
    private static final int CODEC_IMAGE = 1, CODEC_PCM = 0;
    /** size of the DVR's monitor screen, the coordinate space of requestMonitorMouseEvent */
    private static final int MON_W = 320, MON_H = 180, FRAME_W = 160, FRAME_H = 90;

    private static Rfnet mInstance;

    /** One connection (handle). Touched only on the worker thread. */
    private static class Session {
        final int handle;
        boolean p2p, connected, events, live, play, transpb, monitor, twoWay;
        byte[] liveCh = new byte[64], playCh = new byte[64];
        int audioCh = -1, playAudioCh = -1, rate, frameNo, monX, monY, monButtons;
        long hourStart, lastTick;
        double pos; // ms into the registered hour
        double phase;
        Session(int handle) { this.handle = handle; }
    }

    private final ScheduledThreadPoolExecutor mWorker;
    private final Map<Integer, Session> mSessions = new ConcurrentHashMap<>();
    private RfnetListener mListener;
    private int mLogLevel, mNextHandle;
    private long mTick;

    // Device state, reset when the properties change (worker thread only).
    private Properties mProps;
    private int mCh;
    private byte[] mIpc, mPtz, mLoss, mDisc, mAudio, mRelays, mEvents;
    private int[] mPtzSpeed;
    private String[] mNames;
    private String[][] mIoNames = new String[2][];
    private int[] mIoStatus = new int[2];
    private int mGuard, mInvasion;
    private long mTwoWayBytes;
    private Set<Long> mRecDays = new HashSet<>(); // epoch days (local), or
    private int mRecLast;                          // the last N days up to today
    private byte[][] mFrames = new byte[64][];

    public static synchronized Rfnet getInstance() {
        if (mInstance == null) mInstance = new Rfnet();
        return mInstance;
    }

    private Rfnet() {
        mWorker = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "rfnet-worker");
            t.setDaemon(true);
            return t;
        });
        mWorker.scheduleWithFixedDelay(() -> run(this::tick), TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    private void run(Runnable r) {
        synchronized (this) { } // the request that posted r has returned
        try {
            r.run();
        } catch (Throwable e) {
            Log.e(TAG, "worker: " + e);
        }
    }

    private void post(Runnable r) {
        mWorker.execute(() -> run(r));
    }

    /** Posts task for handle h, run only while the connection is up. */
    private void post(int h, Consumer<Session> task) {
        Session s = mSessions.get(h);
        if (s != null) post(() -> { if (mSessions.get(h) == s && s.connected) task.accept(s); });
    }

    private void event(Session s, int ev, Object param) {
        RfnetListener l = mListener;
        if (mLogLevel > 0) Log.d(TAG, s.handle + " event " + ev);
        if (l != null) l.onRfnetEvent(s.handle, ev, param);
    }

    private void stream(Session s, boolean audio, int ch, int type, byte[] data, long pts, int frameNo) {
        DvrStream st = new DvrStream();
        st.channel = ch;
        st.stream_type = type;
        st.data = data;
        st.codec = audio ? CODEC_PCM : CODEC_IMAGE;
        st.pts = pts;
        st.frame_num = frameNo;
        RfnetListener l = mListener;
        if (l == null) return;
        if (audio) l.onRfnetAudio(s.handle, st);
        else l.onRfnetVideo(s.handle, st);
    }

    // Identity (properties) ///////////////////////////////////////////////////////////////////////

    private static Properties readProps() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("dvr.properties", "stubs/dvr.properties"))) {
            p.load(in);
        } catch (Exception e) {
            Log.w(TAG, "dvr.properties: " + e + ", using defaults");
        }
        return p;
    }

    private void loadProps() {
        Properties p = readProps();
        if (p.equals(mProps)) return;
        mProps = p;
        mCh = Math.max(1, Math.min(64, num("channels", 4)));
        mIpc = flags("ipc_channels");
        mPtz = flags("ptz_channels");
        mLoss = flags("signalloss_channels");
        mDisc = flags("disconnect_channels");
        mAudio = flags("audio_channels");
        mRelays = new byte[Math.max(4, num("relays", 4))];
        mEvents = flags("sensor_alarm_channels");
        for (int i = 0; i < mCh; i++) mEvents[i] <<= 2; // 0x04: sensor alarm, until requestSensorCtrl
        mPtzSpeed = new int[mCh];
        mNames = new String[mCh];
        String[] names = str("ch_names", "").split(",");
        for (int i = 0; i < mCh; i++) {
            mNames[i] = i < names.length && names[i].trim().length() > 0 ? names[i].trim() : "CH" + (i + 1);
            mPtzSpeed[i] = Math.max(1, num("ptz_max_speed", 8) / 2);
        }
        for (int k = 0; k < 2; k++) {
            mIoNames[k] = new String[IO_RELAYS];
            for (int i = 0; i < IO_RELAYS; i++) mIoNames[k][i] = (k == 0 ? "NET OUT " : "SERIAL OUT ") + (i + 1);
            mIoStatus[k] = 0;
        }
        mGuard = mInvasion = 0;
        mRecDays.clear();
        String days = str("rec_days", "7");
        mRecLast = days.matches("\\d+") ? Integer.parseInt(days) : 0;
        if (mRecLast == 0) {
            for (String d : days.split(",")) {
                String[] f = d.trim().split("-");
                if (f.length == 3) mRecDays.add(localMs(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), 0) / 86400000L);
            }
        }
        mFrames = new byte[64][];
    }

    private String str(String key, String def) {
        return mProps.getProperty(key, def).trim();
    }

    private int num(String key, int def) {
        try {
            return Integer.parseInt(str(key, "" + def));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A comma list of channel numbers as a per-channel array. */
    private byte[] flags(String key) {
        byte[] a = new byte[mCh];
        for (String v : str(key, "").split(",")) {
            try {
                int ch = Integer.parseInt(v.trim());
                if (ch >= 0 && ch < mCh) a[ch] = 1;
            } catch (NumberFormatException e) { }
        }
        return a;
    }

    private boolean hasVideo(int ch) {
        return ch >= 0 && ch < mCh && mLoss[ch] == 0 && mDisc[ch] == 0;
    }

    private DvrStatus buildStatus(Session s) {
        DvrStatus d = new DvrStatus();
        d.max_ch = mCh;
        d.enable_ch = new byte[64];
        d.ch_name_array = mNames.clone();
        d.ipc_array = mIpc.clone();
        d.ptzcam_array = mPtz.clone();
        d.signalloss_array = mLoss.clone();
        d.disconnect_array = mDisc.clone();
        d.event_array = new byte[mCh];
        d.rec_array = new byte[mCh];
        d.ptz_max_speed = new int[mCh];
        for (int i = 0; i < mCh; i++) {
            d.enable_ch[i] = 1;
            d.rec_array[i] = (byte) (hasVideo(i) ? 1 : 0);
            d.ptz_max_speed[i] = Math.max(1, num("ptz_max_speed", 8));
        }
        d.isD1Deinterlace = num("d1_deinterlace", 0);
        d.enable_https = num("https", 0);
        d.web_port = num("web_port", 80);
        d.net_interface = s.p2p ? 1 : 0;
        d.max_relay = Math.min(4, num("relays", 4));
        d.twowayaudio = num("twowayaudio", 1);
        d.enable_selfguard = num("selfguard", 1);
        d.enable_expansion = num("expansion", 5);
        d.limit_transpb_channel = num("limit_transpb_channel", 4);
        d.install_location = str("install_location", "");
        d.fw_version = str("fw_version", "1.0.0");
        d.mac_addr = str("mac", "0010C6000001").replace(":", "").toUpperCase();
        d.net_version = str("net_version", "2.0");
        return d;
    }

    // Time: the DVR's local wall clock written as if it were UTC //////////////////////////////////

    private static long nowLocal() {
        long now = System.currentTimeMillis();
        return now + TimeZone.getDefault().getOffset(now);
    }

    private static long localMs(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, m - 1, d, h, 0, 0);
        return c.getTimeInMillis();
    }

    private static boolean validDay(int y, int m, int d) {
        if (m < 1 || m > 12 || d < 1) return false;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, m - 1, 1);
        return d <= c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Recorded ms of an hour (0..HOUR_MS): continuous recording on the recording days, up to now. */
    private long recordedMs(int y, int m, int d, int h, int ch, int type) {
        if (type != DvrManager.DVR_EVENT_CONTINUOUS || h < 0 || h > 23 || !validDay(y, m, d)) return 0;
        if (ch >= 0 && !hasVideo(ch)) return 0;
        long start = localMs(y, m, d, h);
        if (!recordedDay(start / 86400000L)) return 0;
        return Math.max(0, Math.min(HOUR_MS, nowLocal() - start));
    }

    private boolean recordedDay(long day) {
        long today = nowLocal() / 86400000L;
        return mRecLast > 0 ? day <= today && day > today - mRecLast : mRecDays.contains(day);
    }

    private boolean recordedDay(int y, int m, int d, int ch, int type) {
        for (int h = 0; h < 24; h++) if (recordedMs(y, m, d, h, ch, type) > 0) return true;
        return false;
    }

    // Frames //////////////////////////////////////////////////////////////////////////////////////

    /** The channel's own plain colour: hues a golden angle apart. */
    private static int channelColor(int ch) {
        double h = (ch * 137.508) % 360 / 60, v = 0.85, s = 0.7, f = h - Math.floor(h);
        double p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
        double[][] rgb = {{v, t, p}, {q, v, p}, {p, v, t}, {p, q, v}, {t, p, v}, {v, p, q}};
        double[] c = rgb[(int) h % 6];
        return 0xFF000000 | ((int) (c[0] * 255) << 16) | ((int) (c[1] * 255) << 8) | (int) (c[2] * 255);
    }

    private static byte[] encode(int[] px, int w, int h) {
        Bitmap b = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        b.recycle();
        return out.toByteArray();
    }

    private byte[] channelFrame(int ch) {
        if (mFrames[ch] == null) {
            int[] px = new int[FRAME_W * FRAME_H];
            java.util.Arrays.fill(px, channelColor(ch));
            mFrames[ch] = encode(px, FRAME_W, FRAME_H);
        }
        return mFrames[ch].clone();
    }

    /** The DVR's monitor screen: its channels as tiles, and the mouse cursor. */
    private byte[] monitorFrame(Session s) {
        int[] px = new int[MON_W * MON_H];
        java.util.Arrays.fill(px, 0xFF202020);
        int cols = (int) Math.ceil(Math.sqrt(mCh)), tw = MON_W / cols, th = MON_H / cols;
        for (int ch = 0; ch < mCh; ch++) {
            int x0 = ch % cols * tw, y0 = ch / cols * th;
            for (int y = y0 + 1; y < y0 + th - 1; y++)
                java.util.Arrays.fill(px, y * MON_W + x0 + 1, y * MON_W + x0 + tw - 1, hasVideo(ch) ? channelColor(ch) : 0xFF000000);
        }
        // white; yellow while the left button is held, cyan while the right one is
        int cursor = (s.monButtons & 1) != 0 ? 0xFFFFFF00 : (s.monButtons & 2) != 0 ? 0xFF00FFFF : 0xFFFFFFFF;
        for (int y = s.monY - 4; y <= s.monY + 4; y++)
            for (int x = s.monX - 4; x <= s.monX + 4; x++)
                if (x >= 0 && y >= 0 && x < MON_W && y < MON_H)
                    px[y * MON_W + x] = Math.abs(x - s.monX) == 4 || Math.abs(y - s.monY) == 4 ? 0xFF000000 : cursor;
        return encode(px, MON_W, MON_H);
    }

    /** 8 kHz 16-bit little-endian mono PCM: a tone of the channel's own pitch. */
    private static byte[] pcm(Session s, int ch, long ms) {
        int n = (int) Math.min(8000, ms * 8);
        byte[] b = new byte[n * 2];
        double step = 2 * Math.PI * (400 + 50 * ch) / 8000;
        for (int i = 0; i < n; i++) {
            int v = (int) (3000 * Math.sin(s.phase += step));
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        s.phase %= 2 * Math.PI;
        return b;
    }

    private void sendPlayFrames(Session s) {
        int limit = num("limit_transpb_channel", 4), sent = 0;
        for (int ch = 0; ch < mCh; ch++) {
            if (s.playCh[ch] == 0 || !hasVideo(ch)) continue;
            if (s.transpb && limit > 0 && sent++ >= limit) break;
            boolean key = s.rate != 1 || s.frameNo % 5 == 0;
            stream(s, false, ch, s.transpb ? 2 : 1, channelFrame(ch), s.hourStart + (long) s.pos, key ? 0 : s.frameNo % 5);
        }
    }

    // The worker's clock: streams and device events //////////////////////////////////////////////

    private void tick() {
        mTick++;
        long now = System.currentTimeMillis();
        // A device event every 5 s: motion on and off in turn over the channels.
        int eventType = 0, eventCh = 0;
        if (mProps != null && mTick % 25 == 0) {
            long step = mTick / 25;
            eventCh = (int) (step / 2 % mCh);
            eventType = step % 2 == 0 ? DvrManager.MN_EVENT_MOTION : DvrManager.MN_EVENT_MOTION_STOP;
            mEvents[eventCh] = (byte) (step % 2 == 0 ? mEvents[eventCh] | 0x02 : mEvents[eventCh] & ~0x02);
        }
        // Switched off: the open sessions are lost, as the native engine reports a dropped link.
        if (mTick % 5 == 0 && !mSessions.isEmpty() && "off".equals(readProps().getProperty("power", "").trim()))
            for (Session s : mSessions.values()) if (s.connected && mSessions.remove(s.handle) != null) event(s, 6, null);
        for (Session s : mSessions.values()) {
            if (!s.connected) continue;
            long ms = s.lastTick == 0 ? TICK_MS : now - s.lastTick;
            s.lastTick = now;
            s.frameNo++;
            if (s.events && eventType != 0) localEvent(s, eventType, eventCh);
            if (s.live) {
                for (int ch = 0; ch < mCh; ch++)
                    if (s.liveCh[ch] != 0 && hasVideo(ch)) stream(s, false, ch, 0, channelFrame(ch), nowLocal(), s.frameNo % 5);
                if (s.audioCh >= 0 && s.audioCh < mCh && mAudio[s.audioCh] != 0) stream(s, true, s.audioCh, 0, pcm(s, s.audioCh, ms), nowLocal(), 0);
                String raw = mTick % 10 == 0 ? rawData() : null;
                if (raw != null) event(s, 105, raw);
            }
            if (s.play && s.rate != 0) {
                long end = Math.max(0, Math.min(HOUR_MS, nowLocal() - s.hourStart));
                s.pos += (double) s.rate * ms;
                if (s.pos >= end || s.pos < 0) {
                    s.pos = Math.max(0, Math.min(end, s.pos));
                    s.rate = 0;
                    sendPlayFrames(s);
                    event(s, 501, null);
                } else {
                    sendPlayFrames(s);
                    if (s.rate == 1 && s.playAudioCh >= 0 && s.playAudioCh < mCh && mAudio[s.playAudioCh] != 0)
                        stream(s, true, s.playAudioCh, 1, pcm(s, s.playAudioCh, ms), s.hourStart + (long) s.pos, 0);
                }
            }
            if (s.monitor && mTick % 2 == 0) stream(s, false, 0, 3, monitorFrame(s), nowLocal(), 0);
        }
    }

    private void localEvent(Session s, int type, int... data) {
        LocalEvent e = new LocalEvent();
        e.event_type = type;
        System.arraycopy(data, 0, e.data, 0, data.length);
        event(s, 502, e);
    }

    /** Which channels record: REC_STATUS words up to 16 channels, one bit each on REC_CHSET above. */
    private void recStatus(Session s) {
        int[] bits = new int[8];
        for (int ch = 0; ch < mCh; ch++) if (hasVideo(ch)) bits[ch / 32] |= 1 << (ch % 32);
        localEvent(s, mCh <= 16 ? DvrManager.MN_EVENT_REC_STATUS : DvrManager.MN_EVENT_REC_CHSET, bits);
    }

    /** Temperature sensors from sensor.<ch>=<temp>/<status>,... (up to 4 per channel). */
    private String rawData() {
        try {
            JSONObject channels = new JSONObject();
            for (int ch = 0; ch < mCh; ch++) {
                String v = str("sensor." + ch, "");
                if (v.length() == 0) continue;
                JSONObject sensors = new JSONObject();
                String[] list = v.split(",");
                for (int j = 0; j < list.length && j < 4; j++) {
                    String[] f = list[j].split("/");
                    JSONObject one = new JSONObject();
                    one.put("temp", f[0].trim());
                    one.put("tempStatus", f.length > 1 ? f[1].trim() : "NORMAL");
                    sensors.put("sensor" + j, one);
                }
                channels.put("ch" + ch, new JSONObject().put("temperatureSensor", sensors));
            }
            if (channels.length() == 0) return null;
            JSONObject value = new JSONObject().put("channel", channels.toString());
            return new JSONObject().put("eventValue", value.toString()).toString();
        } catch (Exception e) {
            return null;
        }
    }

    // Connection //////////////////////////////////////////////////////////////////////////////////

    public void setLogLevel(int level) {
        mLogLevel = level;
    }

    public void setListener(RfnetListener listener) {
        mListener = listener;
    }

    public synchronized int createConnectonEx(DvrSite site, String json) {
        if (site == null) return -1;
        final Session s = new Session(mNextHandle++);
        final String url = site.dvr_url, id = site.dvr_id, pw = site.dvr_pw;
        final int port = site.dvr_port, sha = site.is_sha256str;
        mSessions.put(s.handle, s);
        post(() -> {
            if (mSessions.get(s.handle) != s) return;
            event(s, 1, url + ":" + port);
            loadProps();
            String reason = null;
            s.p2p = url != null && url.endsWith(".p2p");
            try {
                if (!s.p2p) InetAddress.getByName(url).getHostAddress();
            } catch (Exception e) {
                reason = "HOST_UNKNOWN";
            }
            if (url == null || url.trim().isEmpty()) reason = "HOST_UNKNOWN";
            if (reason == null && "off".equals(str("power", ""))) reason = "NO_RESPONSE";
            String pass = str("pw", "00000");
            if (reason == null && (!str("id", "admin").equals(id) || pw == null
                    || !(sha == 1 ? sha256Hex(pass).equalsIgnoreCase(pw) : pass.equals(pw)))) reason = "AUTH_FAIL";
            if (mSessions.get(s.handle) != s) return;
            if (reason != null) {
                mSessions.remove(s.handle);
                event(s, 5, reason);
                return;
            }
            s.connected = true;
            for (int i = 0; i < mCh; i++) s.liveCh[i] = 1;
            event(s, 4, buildStatus(s));
        });
        return s.handle;
    }

    public synchronized void destroyConnection(int h) {
        mSessions.remove(h);
    }

    private int accept(int h, Consumer<Session> task) {
        Session s = mSessions.get(h);
        if (s == null) return -1;
        post(h, task);
        return 0;
    }

    // Live ////////////////////////////////////////////////////////////////////////////////////////

    public synchronized int requestRegisterLive(int h) {
        return accept(h, s -> { s.live = true; event(s, 21, null); });
    }

    public synchronized void requestUnregisterLive(int h) {
        post(h, s -> { s.live = false; s.audioCh = -1; });
    }

    public synchronized void requestRegisterEvent(int h) {
        post(h, s -> {
            s.events = true;
            recStatus(s);
            for (int ch = 0; ch < mCh; ch++) if ((mEvents[ch] & 0x04) != 0) localEvent(s, DvrManager.MN_EVENT_SENSOR, ch);
        });
    }

    public synchronized void requestUnregisterEvent(int h) {
        post(h, s -> s.events = false);
    }

    public synchronized void requestLiveEnableCh(int h, byte[] enable_ch) {
        final byte[] en = enable_ch.clone();
        post(h, s -> {
            int n = 0;
            for (int i = 0; i < 64; i++) n += (s.liveCh[i] = (byte) (i < en.length && i < mCh && en[i] != 0 ? 1 : 0));
            event(s, 47, "" + n);
        });
    }

    public synchronized void requestChannelStatus(int h) {
        post(h, s -> {
            DvrChannelStatus c = new DvrChannelStatus();
            c.disconnect_array = mDisc.clone();
            c.signalloss_array = mLoss.clone();
            c.ptzcam_array = mPtz.clone();
            event(s, 31, c);
        });
    }

    public synchronized void requestLiveAudioInfo(int h) {
        post(h, s -> event(s, 49, mAudio.clone()));
    }

    public synchronized void requestRelayStatus(int h) {
        post(h, s -> event(s, 33, mRelays.clone()));
    }

    /** mode 1 on; 0 stop and 2 off; 3 swing (toggles) */
    public synchronized void requestSetRelayStatus(int h, int relay, int mode) {
        post(h, s -> {
            int max = Math.min(mRelays.length, num("relays", 4));
            if (relay >= 0 && relay < max) mRelays[relay] = (byte) (mode == 1 ? 1 : mode == 3 ? 1 - mRelays[relay] : 0);
            event(s, 33, mRelays.clone());
        });
    }

    public synchronized void requestLiveAudioCh(int h, int ch) {
        post(h, s -> s.audioCh = ch < 0 ? -1 : ch);
    }

    public synchronized void requestDvrTime(int h) {
        post(h, s -> event(s, 61, nowLocal()));
    }

    /** Stops the sensor alarms. */
    public synchronized void requestSensorCtrl(int h) {
        post(h, s -> {
            for (int ch = 0; ch < mCh; ch++) {
                if ((mEvents[ch] & 0x04) == 0) continue;
                mEvents[ch] &= ~0x04;
                for (Session o : mSessions.values()) if (o.events) localEvent(o, DvrManager.MN_EVENT_SENSOR_STOP, ch);
            }
        });
    }

    // PTZ /////////////////////////////////////////////////////////////////////////////////////////

    private PtzSpeed ptzSpeed(int ch, boolean max) {
        PtzSpeed p = new PtzSpeed();
        p.channel = ch;
        boolean ptz = ch >= 0 && ch < mCh && mPtz[ch] != 0;
        p.speed = !ptz ? 0 : max ? Math.max(1, num("ptz_max_speed", 8)) : mPtzSpeed[ch];
        return p;
    }

    public synchronized void requestLivePtzMaxSpeed(int h, int channel) {
        post(h, s -> event(s, 55, ptzSpeed(channel, true)));
    }

    public synchronized void requestLivePtzGetSpeed(int h, int channel) {
        post(h, s -> event(s, 57, ptzSpeed(channel, false)));
    }

    public synchronized void requestLivePtzSetSpeed(int h, int channel, int speed) {
        post(h, s -> {
            if (ptzSpeed(channel, true).speed > 0) mPtzSpeed[channel] = Math.max(1, Math.min(speed, num("ptz_max_speed", 8)));
        });
    }

    public synchronized void requestLivePtzControl(int h, int channel, int command, int wparam) {
        post(h, s -> {
            if (mLogLevel > 0 && ptzSpeed(channel, true).speed > 0)
                Log.d(TAG, "ptz ch" + channel + " cmd " + command + " " + wparam + " speed " + mPtzSpeed[channel]);
        });
    }

    // Search //////////////////////////////////////////////////////////////////////////////////////

    public synchronized void requestSearchYearIndex(int h, int year) {
        post(h, s -> {
            RspYearIndex r = new RspYearIndex();
            r.year = year;
            for (int m = 1; m <= 12; m++)
                for (int d = 1; d <= 31 && r.months[m - 1] == 0; d++)
                    if (recordedDay(year, m, d, -1, 0)) r.months[m - 1] = 1;
            event(s, 81, r);
        });
    }

    public synchronized void requestSearchMonth(int h, int year, int month, int type) {
        post(h, s -> {
            RspMonth r = new RspMonth();
            r.year = year;
            r.month = month;
            r.type = type;
            for (int d = 1; d <= 31; d++) r.days[d - 1] = recordedDay(year, month, d, -1, type) ? 1 : 0;
            event(s, 85, r);
        });
    }

    public synchronized void requestSearchDay(int h, int year, int month, int day, int ch, int type) {
        post(h, s -> {
            RspDay r = new RspDay();
            r.year = year;
            r.month = month;
            r.day = day;
            r.ch = ch;
            r.type = type;
            for (int i = 0; i < 24; i++) r.hours[i] = recordedMs(year, month, day, i, ch, type) > 0 ? 1 : 0;
            event(s, 87, r);
        });
    }

    /** Answers 89 with an int[60]: [minute] nonzero = that minute has recordings. */
    public synchronized void requestSearchHour(int h, int year, int month, int day, int hour, int ch, int type) {
        post(h, s -> {
            int[] minutes = new int[60];
            long ms = recordedMs(year, month, day, hour, ch, type);
            for (int m = 0; m < 60; m++) minutes[m] = m * 60000L < ms ? 1 : 0;
            event(s, 89, minutes);
        });
    }

    /** Answers 99 with the newest recorded moment (pts form) as a Long, or 100 without recordings. */
    public synchronized void requestSearchCheckPlaytime(int h, DvrCheckPlay cp) {
        post(h, s -> {
            long last = -1, today = nowLocal() / 86400000L;
            for (long d = today; d > today - 3660 && last < 0; d--) if (recordedDay(d)) last = Math.min(nowLocal(), (d + 1) * 86400000L - 1000);
            if (last < 0) event(s, 100, "nodata");
            else event(s, 99, last);
        });
    }

    // Playback ////////////////////////////////////////////////////////////////////////////////////

    public synchronized int requestRegisterPlay(int h, DvrPlay play) {
        final int y = play.year, mo = play.month, d = play.day, hr = play.hour, sec = play.min * 60 + play.sec;
        return accept(h, s -> {
            if (recordedMs(y, mo, d, hr, -1, 0) == 0) {
                s.play = false;
                event(s, 66, "nodata");
                return;
            }
            s.play = true;
            s.transpb = false;
            s.rate = 0;
            s.hourStart = localMs(y, mo, d, hr);
            s.pos = Math.min(sec * 1000L, recordedMs(y, mo, d, hr, -1, 0));
            RspPlay r = new RspPlay();
            r.exceptions = num("transpb", 1) != 0 ? 0 : DvrManager.PB_NO_TRANSPB;
            r.enableChArray = new byte[mCh];
            for (int ch = 0; ch < mCh; ch++) r.enableChArray[ch] = (byte) (hasVideo(ch) ? 1 : 0);
            event(s, 65, r);
        });
    }

    public synchronized void requestUnregisterPlay(int h) {
        post(h, s -> { s.play = s.transpb = false; s.rate = 0; });
    }

    private void chset(Session s, byte[] en) {
        for (int i = 0; i < 64; i++) s.playCh[i] = (byte) (i < en.length && en[i] != 0 ? 1 : 0);
        if (s.play) sendPlayFrames(s);
    }

    private void jump(Session s, int sec) {
        if (!s.play) return;
        s.pos = Math.max(0, Math.min(sec * 1000L, Math.min(HOUR_MS, nowLocal() - s.hourStart)));
        sendPlayFrames(s);
    }

    public synchronized void requestPlayCtrlSpeed(int h, DvrPbSpeed speed) {
        post(h, s -> s.rate = speed.rate);
    }

    public synchronized void requestPlayCtrlChset(int h, byte[] enable_ch) {
        final byte[] en = enable_ch.clone();
        post(h, s -> chset(s, en));
    }

    /** pos: seconds into the registered hour */
    public synchronized void requestPlayCtrlJump(int h, int pos) {
        post(h, s -> jump(s, pos));
    }

    public synchronized void requestPlayAudioCh(int h, byte[] en_ch) {
        final byte[] en = en_ch.clone();
        post(h, s -> {
            s.playAudioCh = -1;
            for (int i = en.length - 1; i >= 0; i--) if (en[i] != 0) s.playAudioCh = i;
        });
    }

    private int transpbStatus(Session s) {
        return num("transpb", 1) == 0 ? 2 : s.transpb ? 1 : 0;
    }

    public synchronized void requestPlayTranspbStatus(int h) {
        post(h, s -> event(s, 75, transpbStatus(s)));
    }

    public synchronized void requestPlayTranspbCtrlStart(int h, byte[] enable_ch) {
        final byte[] en = enable_ch.clone();
        post(h, s -> {
            if (s.play && transpbStatus(s) != 2) {
                s.transpb = true;
                s.rate = 0;
                chset(s, en);
            }
            event(s, 75, transpbStatus(s));
        });
    }

    public synchronized void requestPlayTranspbCtrlStop(int h) {
        post(h, s -> {
            s.transpb = false;
            s.rate = 0;
            event(s, 75, transpbStatus(s));
        });
    }

    public synchronized void requestPlayTranspbCtrlRvPlay(int h, DvrTransPbSpeed speed) {
        post(h, s -> s.rate = -speed.speed);
    }

    public synchronized void requestPlayTranspbCtrlFwPlay(int h, DvrTransPbSpeed speed) {
        post(h, s -> s.rate = speed.speed);
    }

    public synchronized void requestPlayTranspbCtrlPause(int h) {
        post(h, s -> s.rate = 0);
    }

    /** pos: seconds into the registered hour */
    public synchronized void requestPlayTranspbCtrlJump(int h, int pos) {
        post(h, s -> jump(s, pos));
    }

    public synchronized void requestPlayTranspbChset(int h, byte[] enable_ch) {
        final byte[] en = enable_ch.clone();
        post(h, s -> chset(s, en));
    }

    // Audio ///////////////////////////////////////////////////////////////////////////////////////

    public synchronized void requestTwoWayAudioStart(int h) {
        post(h, s -> {
            s.twoWay = num("twowayaudio", 1) != 0;
            event(s, s.twoWay ? 43 : 44, s.twoWay ? null : "unsupported");
        });
    }

    public synchronized void requestTwoWayAudioStop(int h) {
        post(h, s -> {
            if (s.twoWay && mLogLevel > 0) Log.d(TAG, "two-way audio received " + mTwoWayBytes + " bytes");
            s.twoWay = false;
            event(s, 45, null);
        });
    }

    /** data: G.711 u-law, 8 kHz mono; copied, since the caller reuses its buffer. */
    public void sendTwoWayAudioData(int h, byte[] data) {
        final byte[] copy = data.clone();
        post(h, s -> { if (s.twoWay) mTwoWayBytes += copy.length; });
    }

    // Monitor /////////////////////////////////////////////////////////////////////////////////////

    /** Answers 122 with int[] {width, height} of the monitor screen, then streams it on channel 0 (stream_type 3). */
    public synchronized int requestRegisterMonitor(int h) {
        return accept(h, s -> {
            s.monitor = true;
            s.monX = MON_W / 2;
            s.monY = MON_H / 2;
            s.monButtons = 0;
            event(s, 122, new int[] {MON_W, MON_H});
            stream(s, false, 0, 3, monitorFrame(s), nowLocal(), 0);
        });
    }

    public synchronized void requestUnregisterMonitor(int h) {
        post(h, s -> s.monitor = false);
    }

    /**
     * x, y in monitor-screen pixels. button: 0 move, 1 left down, 2 left up, 3 right down,
     * 4 right up, 5 wheel up, 6 wheel down.
     */
    public synchronized void requestMonitorMouseEvent(int h, int x, int y, int button) {
        post(h, s -> {
            if (!s.monitor) return;
            s.monX = Math.max(0, Math.min(MON_W - 1, x));
            s.monY = Math.max(0, Math.min(MON_H - 1, y));
            if (button == 1) s.monButtons |= 1;
            else if (button == 2) s.monButtons &= ~1;
            else if (button == 3) s.monButtons |= 2;
            else if (button == 4) s.monButtons &= ~2;
            stream(s, false, 0, 3, monitorFrame(s), nowLocal(), 0);
        });
    }

    // Guard ///////////////////////////////////////////////////////////////////////////////////////

    /** push_count: the guard mode 0 off, 1, 2 (2 only for self-guard kind 1) */
    public synchronized void requestSetupSetGuard(int h, int push_count, String passwd) {
        post(h, s -> {
            int kind = num("selfguard", 1);
            if (kind == 0 || kind == 2 || push_count < 0 || push_count > (kind == 1 ? 2 : 1)) {
                event(s, 115, "value");
            } else {
                mGuard = push_count;
                if (mGuard == 0) mInvasion = 0;
                event(s, 114, null);
            }
        });
    }

    /** An invasion is a sensor alarm while the guard is on; it stays until the guard is off. */
    public synchronized void requestSetupGetGuard(int h) {
        post(h, s -> {
            for (int ch = 0; ch < mCh; ch++) if (mGuard != 0 && (mEvents[ch] & 0x04) != 0) mInvasion = 1;
            RspSetupGetGuard g = new RspSetupGetGuard();
            g.guardEnable = mGuard;
            g.guardInvasion = mInvasion;
            event(s, 116, g);
        });
    }

    /** status: 0 guard start, 1 guard end, 2 door open */
    public synchronized void requestSetupSetSmartlock(int h, int status) {
        post(h, s -> {
            if (status == 0) mGuard = 1;
            else if (status == 1) mGuard = mInvasion = 0;
            else if (mLogLevel > 0) Log.d(TAG, "smartlock " + status);
        });
    }

    // Net-IO (bank 0, expansion bit 1) and serial-IO (bank 1, expansion bit 4) ////////////////////

    private boolean ioSupported(int bank) {
        return (num("expansion", 5) & (bank == 0 ? 1 : 4)) != 0;
    }

    private Object ioRsp(int bank) {
        if (bank == 0) {
            RspNetioRelay r = new RspNetioRelay();
            r.relayNames = mIoNames[0].clone();
            r.relayStatus = mIoStatus[0];
            return r;
        }
        RspSerialioRelay r = new RspSerialioRelay();
        r.relayNames = mIoNames[1].clone();
        r.relayStatus = mIoStatus[1];
        return r;
    }

    /** base: 140 for net-IO, 154 for serial-IO; names +0, set names +2, status +4, control +6 */
    private void ioGet(int h, int bank, int base, int offset) {
        post(h, s -> {
            if (ioSupported(bank)) event(s, base + offset, ioRsp(bank));
            else event(s, base + offset + 1, "unsupported");
        });
    }

    private void ioCtrl(int h, int bank, int base, int relay, int mode) {
        post(h, s -> {
            if (!ioSupported(bank) || relay < 0 || relay >= IO_RELAYS || mode < 0 || mode > 3) {
                event(s, base + 7, "relay " + relay);
                return;
            }
            int bit = 1 << relay;
            mIoStatus[bank] = mode == 1 ? mIoStatus[bank] | bit : mode == 3 ? mIoStatus[bank] ^ bit : mIoStatus[bank] & ~bit;
            event(s, base + 6, null);
        });
    }

    private void ioNames(int h, int bank, int base, String[] names) {
        final String[] copy = names == null ? null : names.clone();
        post(h, s -> {
            if (!ioSupported(bank) || copy == null) {
                event(s, base + 3, "unsupported");
                return;
            }
            for (int i = 0; i < IO_RELAYS && i < copy.length; i++) if (copy[i] != null) mIoNames[bank][i] = copy[i];
            event(s, base + 2, null);
        });
    }

    public synchronized void requestSetupGetNetioRelayNames(int h) { ioGet(h, 0, 140, 0); }
    public synchronized void requestSetupGetNetioRelayStatus(int h) { ioGet(h, 0, 140, 4); }
    public synchronized void requestSetupSetNetioRelayCtrl(int h, int relay, int mode) { ioCtrl(h, 0, 140, relay, mode); }
    public synchronized void requestSetupSetNetioRelayNames(int h, RspNetioRelay relay) { ioNames(h, 0, 140, relay == null ? null : relay.relayNames); }
    public synchronized void requestSetupGetSerialioRelayNames(int h) { ioGet(h, 1, 154, 0); }
    public synchronized void requestSetupGetSerialioRelayStatus(int h) { ioGet(h, 1, 154, 4); }
    public synchronized void requestSetupSetSerialioRelayCtrl(int h, int relay, int mode) { ioCtrl(h, 1, 154, relay, mode); }
    public synchronized void requestSetupSetSerialioRelayNames(int h, RspSerialioRelay relay) { ioNames(h, 1, 154, relay == null ? null : relay.relayNames); }

    // Helpers that run synchronously /////////////////////////////////////////////////////////////

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes());
        } catch (Exception e) {
            return new byte[32];
        }
    }

    private static String sha256Hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : sha256(s)) b.append(String.format("%02x", x & 0xFF));
        return b.toString();
    }

    /** Fills key[32] and iv[16] by the stand-in's own fixed derivation. */
    public void getAppKey(byte[] key, byte[] iv) {
        byte[] k = sha256("rfnet stand-in app key");
        byte[] v = sha256("rfnet stand-in app iv " + sha256Hex("rfnet stand-in app key"));
        System.arraycopy(k, 0, key, 0, Math.min(key.length, k.length));
        System.arraycopy(v, 0, iv, 0, Math.min(iv.length, 16));
    }

    /** A uid on p2p_server and a password, both derived from p2p_suffix. */
    public void ntilp2pGetUidPw(NtilP2pUid uid) {
        String server = uid.p2p_server == null ? "" : uid.p2p_server, suffix = uid.p2p_suffix == null ? "" : uid.p2p_suffix;
        uid.str_uid = sha256Hex("uid" + suffix).substring(0, 16).toUpperCase() + "@" + server;
        uid.str_pass = sha256Hex("pw" + suffix + server).substring(0, 12);
    }

    public void ntilp2pInitialize(NtilP2pInit init, int flags) {
        if (mLogLevel > 0) Log.d(TAG, "p2p " + init.p2p_uid + " on " + init.p2p_server + " max " + init.p2p_max);
    }

    /** One HTTP/1.1 exchange with str_ip:port; get_body is the reply body (2xx only) or null. */
    public void wgetHttpSend(HttpSendData d) {
        d.get_body = null;
        try (Socket sock = new Socket()) {
            sock.connect(new InetSocketAddress(d.str_ip, d.port), 10000);
            sock.setSoTimeout(15000);
            Socket io = sock;
            if (d.isSSL != 0) {
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(sock, d.str_ip, d.port, true);
                ssl.startHandshake();
                io = ssl;
            }
            OutputStream out = io.getOutputStream();
            out.write((d.str_head == null ? "" : d.str_head).getBytes());
            if (d.str_body != null) out.write(d.str_body.getBytes());
            out.flush();
            InputStream in = io.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int c, last4 = 0;
            while (last4 != 0x0D0A0D0A && (c = in.read()) >= 0) {
                head.write(c);
                last4 = last4 << 8 | c;
            }
            String[] lines = head.toString("ISO-8859-1").split("\r\n");
            String[] status = lines[0].split(" ");
            if (last4 != 0x0D0A0D0A || status.length < 2 || !status[1].startsWith("2")) return;
            int length = -1;
            for (String l : lines)
                if (l.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(l.substring(15).trim());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (length < 0 || body.size() < length) {
                int n = in.read(buf, 0, length < 0 ? buf.length : Math.min(buf.length, length - body.size()));
                if (n < 0) break;
                body.write(buf, 0, n);
            }
            if (length < 0 || body.size() == length) d.get_body = body.toByteArray();
        } catch (Exception e) {
            Log.w(TAG, "wgetHttpSend " + d.str_ip + ":" + d.port + ": " + e);
        }
    }
}
