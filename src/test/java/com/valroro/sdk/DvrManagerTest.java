/*
 * Tests DvrManager on a simulated 4-channel DVR. connect() installs a listener, starts the DVR and
 * waits for connect success. The listener sorts messages: channel frames go into frameThread,
 * network status is dropped, and every other message is queued for next(). The DvrStatus from
 * connect success is kept in status. Later assertions read its arrays straight after onLocalEvent
 * calls.
 */
package com.valroro.sdk;

import com.ObviMex.TestDvr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** DvrManager's own rules, on the engine stand-in's simulated DVR (4 channels). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DvrManagerTest {
    /**
     * DvrManager is a shared singleton, so setUp and tearDown reset state around each test.
     */
    private final DvrManager dm = DvrManager.getInstance();
    /** Messages other than frames, as {what, obj}. */
    private final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();
    /** The thread that delivered the last frame of each channel. */
    private final Map<Integer, String> frameThread = new ConcurrentHashMap<>();
    /**
     * The object carried by the connect-success message. Tests read it after events and also set
     * max_ch and rec_array on it directly.
     */
    private Rfnet.DvrStatus status;

    @Before
    public void setUp() {
        TestDvr.reset();
    }

    @After
    public void tearDown() {
        TestDvr.reset();
        // Clears the dvr.properties system property so settings given to one test do not reach the
        // next.
        System.clearProperty("dvr.properties");
    }

    private void connect() throws Exception {
        dm.setDvrManagerListener(new DvrManager.DvrManagerListener() {
            @Override
            public void onDvrMessage(int what, Object obj) {
                if (what == DvrManager.DVRMSG_UPDATE_CHANNEL) {
                    frameThread.put(((DvrManager.DvrImage) obj).channel, Thread.currentThread().getName());
                } else if (what != DvrManager.DVRMSG_NETSTATUS) {
                    messages.add(new Object[] {what, obj});
                }
            }

            @Override
            public void onDvrAudioData(Rfnet.DvrStream stream) {
            }
        });
        Rfnet.DvrSite site = new Rfnet.DvrSite();
        site.dvr_url = "127.0.0.1";
        site.dvr_id = TestDvr.ID;
        site.dvr_pw = TestDvr.PW;
        dm.startDvr(site);
        status = (Rfnet.DvrStatus) next(DvrManager.DVRMSG_CONNECT_SUCCESS);
    }

    /** Skips other messages until one with this code comes; returns its object. */
    private Object next(int what) throws InterruptedException {
        // Waits up to 5 seconds for each message and discards those with other codes. It fails
        // only when 5 seconds pass with no message at all.
        for (Object[] m; (m = messages.poll(5, TimeUnit.SECONDS)) != null; )
            if ((Integer) m[0] == what) return m[1];
        throw new AssertionError("no message " + what);
    }

    private static Rfnet.LocalEvent event(int type, int... data) {
        Rfnet.LocalEvent e = new Rfnet.LocalEvent();
        e.event_type = type;
        // Only the given values are copied, so the rest of data keeps its default values.
        System.arraycopy(data, 0, e.data, 0, data.length);
        return e;
    }

    /** Enables the channels, then returns which channels' frames came on the engine's own thread. */
    private String onEngineThread(byte... enable) throws InterruptedException {
        // Pads the enable flags to 64 entries with zeros, so every channel not listed is turned
        // off.
        dm.requestLiveEnableCh(Arrays.copyOf(enable, 64));
        Thread.sleep(300); // frames sent before the change have passed
        frameThread.clear();
        int shown = 0;
        // Counts the enabled channels, the number of entries to wait for in frameThread.
        for (byte e : enable) shown += e;
        long end = System.currentTimeMillis() + 5000;
        while (frameThread.size() < shown && System.currentTimeMillis() < end) Thread.sleep(20);
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Integer, String> e : new TreeMap<>(frameThread).entrySet())
            b.append(e.getKey()).append(e.getValue().equals("rfnet-worker") ? "+" : "-");
        return b.toString();
    }

    @Test
    public void onlyASingleEnabledIpcChannelIsDecodedOnTheStreamThread() throws Exception {
        // Marks channels 1 and 2 of the simulated DVR as IP cameras.
        TestDvr.dvrProperties("ipc_channels=1,2");
        connect();
        dm.requestRegisterLive();
        next(DvrManager.DVRMSG_LIVEREGISTERED);
        assertEquals("channel 2, the one enabled IP camera, is queued", "0+2-", onEngineThread((byte) 1, (byte) 0, (byte) 1));
        assertEquals("two IP cameras: none is", "0+1+2+3+", onEngineThread((byte) 1, (byte) 1, (byte) 1, (byte) 1));
    }

    @Test
    public void localEventsSetChannelBitsAndRecordingStatus() throws Exception {
        connect();
        dm.onLocalEvent(event(DvrManager.MN_EVENT_MOTION, 1));
        dm.onLocalEvent(event(DvrManager.MN_EVENT_SENSOR, 1));
        dm.onLocalEvent(event(DvrManager.MN_EVENT_PCD, 1));
        // Motion, sensor and PCD on channel 1 together give 0x26.
        assertEquals(0x26, status.event_array[1]);
        dm.onLocalEvent(event(DvrManager.MN_EVENT_MOTION_STOP, 1));
        dm.onLocalEvent(event(DvrManager.MN_EVENT_PATTERN_STOP, 1));
        // The two stop events clear 0x22 and leave the sensor's 0x04.
        assertEquals(0x04, status.event_array[1]);
        // Each of the five events above sends one per-channel status message carrying channel 1.
        for (int i = 0; i < 5; i++) assertEquals(1, next(DvrManager.DVRMSG_EACH_CHANNELSTATUS));
        dm.onLocalEvent(event(DvrManager.MN_EVENT_SIGNAL_LOSS, 3));
        dm.onLocalEvent(event(DvrManager.MN_EVENT_VIDEO_DISCONNECTION, 2));
        assertEquals(1, status.signalloss_array[3]);
        assertEquals(1, status.disconnect_array[2]);
        dm.onLocalEvent(event(DvrManager.MN_EVENT_SIGNAL_ACT, 3));
        dm.onLocalEvent(event(DvrManager.MN_EVENT_VIDEO_CONNECTION, 2));
        assertEquals(0, status.signalloss_array[3] + status.disconnect_array[2]);
        messages.clear();
        // Channel 4 is outside 0..3 and the event code is unknown, so neither changes the status
        // or sends a message within 200 ms.
        dm.onLocalEvent(event(DvrManager.MN_EVENT_MOTION, 4)); // no such channel
        dm.onLocalEvent(event(0x07039999, 0)); // no such event
        assertEquals(0, status.event_array[0]);
        assertNull(messages.poll(200, TimeUnit.MILLISECONDS));

        // recording: one bit per channel, the upper 16 bits folded onto the lower
        dm.onLocalEvent(event(DvrManager.MN_EVENT_REC_STATUS, 0x00010002, 0x8));
        assertNull(next(DvrManager.DVRMSG_RECTATUS));
        assertArrayEquals(new byte[] {1, 1, 0, 1}, status.rec_array);
        // beyond 16 channels: word ch / 32, bit ch % 32
        status.max_ch = 36;
        status.rec_array = new byte[36];
        // Word 0 bit 2 is channel 2, and word 1 bit 3 is channel 32 + 3 = 35.
        dm.onLocalEvent(event(DvrManager.MN_EVENT_REC_CHSET, 0x4, 0x8));
        next(DvrManager.DVRMSG_RECTATUS);
        byte[] recording = new byte[36];
        recording[2] = recording[35] = 1;
        assertArrayEquals(recording, status.rec_array);
        // recording mode: 4 bits per channel
        status.max_ch = 4;
        // The lowest nibble is channel 0: 0x4321 gives modes 1, 2, 3, 4 for channels 0 to 3.
        dm.onLocalEvent(event(DvrManager.MN_EVENT_ADT_REC_MODE, 0x00004321));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) next(DvrManager.DVRMSG_ADT_REC_MODE));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rawDataTemperatureJsonBecomesOneListPerChannel() throws Exception {
        // a third sensor on channel 1 with a status the app does not know; no sensors on 2 and 3
        TestDvr.dvrProperties("sensor.1=/NOT_INSTALLED,0/ERROR,40/WARM");
        connect();
        dm.requestRegisterLive();
        // The raw-data message carries one list of sensor strings per channel, sent after live
        // registration.
        List<List<String>> lists = (List<List<String>>) next(DvrManager.DVRMSG_RAWDATA);
        assertEquals(Arrays.asList("__,NOT_INSTALLED", "FAIL,FIRE", "7:NONE,WARM"), lists.get(1));
        // Channels 2 and 3 get empty lists rather than no entry.
        assertEquals(Arrays.asList(new ArrayList<>(), new ArrayList<>()), lists.subList(2, 4));
    }
}
