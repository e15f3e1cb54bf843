/*
 * Exercises the viewer's live view on the simulated DVR: tile rendering with status icons, title,
 * clock and bit rate, layout changes by button, swipe, double tap and pinch zoom, PTZ commands,
 * and audio in both directions. Touches are built as MotionEvents stamped from a test-owned clock
 * that only moves forward, so gesture detectors see plausible timing. Rendered tiles are sampled
 * at pixel spots derived from the scaled icon size. Effects on the DVR side are checked through
 * the simulator's log lines under the rfnet tag. tearDown resets the simulator and clears the
 * dvr.properties system property.
 */
package com.ObviMex;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live view jobs of the viewer, through its real screens on the engine stand-in's simulated DVR. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerLiveTest {
    /**
     * The icons sit along a tile's bottom edge, so row = h - ICON/2 is the middle of that strip,
     * and the probes sit at multiples of ICON from either side.
     */
    private static final int ICON = 20; // 50 px icons scaled for a 160 px tile
    /**
     * Starts at the current uptime and only grows, so each event is later than the one before,
     * across all helpers.
     */
    private long mTime = SystemClock.uptimeMillis();

    @After
    public void tearDown() {
        TestDvr.reset();
        System.clearProperty("dvr.properties");
    }

    /** Whether any pixel in the rows top..bottom-1 passes the test. */
    private static boolean anyPixel(Bitmap b, int top, int bottom, IntPredicate test) {
        // Scans whole rows from top, inclusive, to bottom, exclusive, and returns at the first
        // match. It gives false when top >= bottom.
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (test.test(b.getPixel(x, y))) return true;
        return false;
    }

    private static boolean white(int c) {
        // Each channel must be above 240 out of 255, so title pixels that are slightly off white
        // still count.
        return Color.red(c) > 240 && Color.green(c) > 240 && Color.blue(c) > 240;
    }

    /** One touch event on view at (x, y), with a second pointer at (second[0], second[1]) if given. */
    private void touch(View view, int action, float x, float y, float... second) {
        // Each event is 20 ms after the previous one, and its down time and event time are both
        // set to that new time.
        mTime += 20;
        MotionEvent e;
        if (second.length == 0) {
            e = MotionEvent.obtain(mTime, mTime, action, x, y, 0);
        } else {
            MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            p[1].id = 1;
            c[0].x = x;
            c[0].y = y;
            c[1].x = second[0];
            c[1].y = second[1];
            // Arguments: pointer count 2; metaState and buttonState 0; x and y precision 1;
            // deviceId, edgeFlags, source and flags 0. Pointer 0 keeps id 0 and pointer 1 gets id
            // 1.
            e = MotionEvent.obtain(mTime, mTime, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
        }
        view.dispatchTouchEvent(e);
        // Returns the event to the pool once the view has handled it.
        e.recycle();
    }

    private void fling(View view, float x, float y, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Four moves at quarter steps give the velocity tracker several samples 20 ms apart. With
        // dx = -200, the finger passes x-50, x-100, x-150 and x-200 before lifting.
        for (int i = 1; i <= 4; i++) touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private void doubleTap(View view, View target) {
        // Idles 100 ms so that layout has placed the target, then taps twice at its centre on the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // layout
        mTime += 100;
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        for (int i = 0; i < 2; i++) {
            touch(view, MotionEvent.ACTION_DOWN, x, y);
            touch(view, MotionEvent.ACTION_UP, x, y);
            // The gap from the first up to the second down is 60 + 20 = 80 ms, longer than the
            // shortest accepted double-tap gap and well within the double-tap timeout.
            mTime += 60;
        }
    }

    /** The channels whose views fill the layout's tiles, in order. */
    private static String tiles(DvrViewActivity a) {
        StringBuilder b = new StringBuilder();
        // Looks up the layers dvr_layer_1, dvr_layer_2 and so on by name and stops at the first
        // one the current layout lacks. Each tile's first child is mapped back to its index in
        // m_View, giving "0 1 2 3" for four tiles, or -1 for a view outside the array.
        for (int i = 1; i <= 16; i++) {
            ViewGroup layer = a.findViewById(a.getResources().getIdentifier("dvr_layer_" + i, "id", a.getPackageName()));
            if (layer == null) break;
            b.append(i > 1 ? " " : "").append(Arrays.asList(a.m_View).indexOf(layer.getChildAt(0)));
        }
        return b.toString();
    }

    private static RectF zoomRect(DVRView view) throws Exception {
        // mZoomRect is private, so it is read by reflection. A copy is returned so that later zoom
        // changes do not alter a rect the test already holds.
        Field f = DVRView.class.getDeclaredField("mZoomRect");
        f.setAccessible(true);
        return new RectF((RectF) f.get(view));
    }

    @Test
    public void liveViewShowsFramesMarksIconsAndTimeAsPrefsSay() throws Exception {
        // channel 2 without signal, 3 disconnected, a sensor alarm on 0; PTZ on 1, sound on 0 and 1
        TestDvr.dvrProperties("signalloss_channels=2\ndisconnect_channels=3\nsensor_alarm_channels=0");
        DvrViewActivity a = TestDvr.openViewer().get();
        DVRView[] v = a.m_View;
        // Waits until channels 0 and 1 show frames and channel 0's audio is connected before
        // rendering.
        TestDvr.waitFor(() -> !v[0].isEmptyScreen() && !v[1].isEmptyScreen() && v[0].getAudioConnect());
        assertEquals("Test DVR", ((TextView) a.findViewById(R.id.site_name)).getText().toString());
        assertEquals("Gate", v[0].getName());
        assertEquals("Lobby", v[1].getName());

        // All tiles render at the same size, so w, h and row from tile 0 serve for every tile. The
        // centre pixel stands for the frame's colour, and an icon probe must differ from it where
        // an icon is expected and equal it where there is none.
        Bitmap t0 = TestDvr.render(v[0]), t1 = TestDvr.render(v[1]), t2 = TestDvr.render(v[2]), t3 = TestDvr.render(v[3]);
        int w = t0.getWidth(), h = t0.getHeight(), row = h - ICON / 2;
        int frame0 = t0.getPixel(w / 2, h / 2), frame1 = t1.getPixel(w / 2, h / 2);
        assertNotEquals(Color.BLACK, frame0);
        assertNotEquals(frame0, frame1);
        assertNotEquals("sensor icon", frame0, t0.getPixel(ICON / 2, row));
        assertNotEquals("rec icon", frame0, t0.getPixel(2 * ICON, row));
        assertNotEquals("speaker icon", frame0, t0.getPixel(w - ICON / 2, row));
        assertEquals("no PTZ icon on 0", frame0, t0.getPixel(w - 2 * ICON, row));
        assertNotEquals("PTZ icon on 1", frame1, t1.getPixel(w - 2 * ICON, row));
        assertTrue("title", anyPixel(t0, 0, h / 3, ViewerLiveTest::white));
        assertTrue("red signal-loss text", anyPixel(t2, 0, h, c -> Color.red(c) > 200 && Color.green(c) < 60));
        assertNotEquals("no-video logo", Color.BLACK, t3.getPixel(w / 2, h / 2));
        TextView time = a.findViewById(R.id.datetime), bps = a.findViewById(R.id.bpsText);
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        // Parsed with the US month/day/year pattern, which throws on any other format. The result
        // must be within 3 s of the host clock.
        long shown = format.parse(time.getText().toString()).getTime();
        assertTrue(time.getText() + " is now", Math.abs(System.currentTimeMillis() - shown) < 3000);
        // The bit-rate text starts empty.
        assertEquals("", bps.getText().toString());

        RappManager rm = RappManager.getInstance();
        // Turns icons, title and time off and bit rate on. The clock is blanked by hand first, so
        // the later empty check proves that the clock is no longer refreshed.
        rm.savePrefDisIcon(RuntimeEnvironment.getApplication(), false);
        rm.savePrefCamTitle(RuntimeEnvironment.getApplication(), false);
        rm.savePrefDisTime(RuntimeEnvironment.getApplication(), false);
        rm.savePrefDisBps(RuntimeEnvironment.getApplication(), true);
        time.setText("");
        // Needs a positive whole number without a leading zero, such as "512kbps".
        TestDvr.waitFor(() -> bps.getText().toString().matches("[1-9]\\d*kbps"));
        assertEquals("", time.getText().toString());
        t0 = TestDvr.render(v[0]);
        assertEquals("no icons", frame0, t0.getPixel(ICON / 2, row));
        assertEquals(frame0, t0.getPixel(w - ICON / 2, row));
        assertTrue("no title", !anyPixel(t0, 0, h / 3, ViewerLiveTest::white));
    }

    @Test
    public void layoutsSwipesDoubleTapAndZoom() throws Exception {
        TestDvr.dvrProperties("channels=16");
        DvrViewActivity a = TestDvr.openViewer().get();
        View main = a.findViewById(R.id.mainView), zoom = a.findViewById(R.id.zoomText);
        assertEquals("0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15", tiles(a));
        a.findViewById(R.id.btn_mode).performClick();
        // The mode button steps from sixteen tiles to nine.
        assertEquals("0 1 2 3 4 5 6 7 8", tiles(a));
        fling(main, 250, 200, -200, 0); // finger left: the next group, pulled back to stay full
        // With 16 channels, a group starting at 9 would hold only seven, so it starts at 16 - 9 =
        // 7 instead.
        assertEquals("7 8 9 10 11 12 13 14 15", tiles(a));
        fling(main, 50, 200, 200, 0); // finger right: the group before
        assertEquals("0 1 2 3 4 5 6 7 8", tiles(a));
        a.findViewById(R.id.btn_mode).performClick();
        // Two more presses end at the single-tile layout showing channel 0.
        a.findViewById(R.id.btn_mode).performClick();
        assertEquals("0", tiles(a));
        fling(main, 50, 200, 200, 0); // wraps round
        assertEquals("15", tiles(a));
        fling(main, 150, 300, 0, -200); // finger up: the layout holding every channel
        assertEquals("0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15", tiles(a));
        fling(main, 150, 100, 0, 200); // finger down: 16 tiles step on to one
        assertEquals("15", tiles(a));
        fling(main, 150, 300, 0, -200);
        // From sixteen tiles, a double tap shows channel 5 alone. The second tap returns to
        // sixteen tiles, and the third puts channel 5 alone again for the zoom checks.
        doubleTap(main, a.m_View[5]); // into one channel and out again
        assertEquals("5", tiles(a));
        doubleTap(main, a.m_View[5]);
        assertEquals(16, tiles(a).split(" ").length);
        doubleTap(main, a.m_View[5]);

        // pinch out by 100 px more than where it began: twice the size, centred; then a drag pans
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(main, MotionEvent.ACTION_DOWN, 160, 135);
        touch(main, MotionEvent.ACTION_POINTER_DOWN | (1 << second), 160, 135, 160, 335);
        touch(main, MotionEvent.ACTION_MOVE, 160, 115, 160, 355);
        touch(main, MotionEvent.ACTION_MOVE, 160, 65, 160, 405);
        touch(main, MotionEvent.ACTION_POINTER_UP | (1 << second), 160, 65, 160, 405);
        touch(main, MotionEvent.ACTION_UP, 160, 65);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertEquals(new RectF(0.25f, 0.25f, 0.5f, 0.5f), zoomRect(a.m_View[5]));
        // A drag of 30 px right and 20 px down lowers the rect's first two values while the third
        // stays at 0.5.
        touch(main, MotionEvent.ACTION_DOWN, 100, 200);
        touch(main, MotionEvent.ACTION_MOVE, 130, 220);
        touch(main, MotionEvent.ACTION_UP, 130, 220);
        RectF crop = zoomRect(a.m_View[5]);
        assertTrue(crop + " panned", crop.left < 0.25f && crop.top < 0.25f && crop.right == 0.5f);
        fling(main, 250, 200, -200, 0); // no swipes while zoomed
        assertEquals("5", tiles(a));

        // Changing mode leaves zoom: the layout returns to sixteen tiles and the zoom text is
        // hidden.
        a.findViewById(R.id.btn_mode).performClick();
        assertEquals(16, tiles(a).split(" ").length);
        assertEquals(View.INVISIBLE, zoom.getVisibility());
    }

    private static String dvrLog() {
        StringBuilder b = new StringBuilder();
        // Joins every message under the rfnet tag one per line, so a check can match several
        // consecutive lines at once.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("rfnet")) b.append(item.msg).append('\n');
        return b.toString();
    }

    private static void waitForDvrLog(String text) {
        TestDvr.waitFor(() -> dvrLog().contains(text));
    }

    private static void chooseItem(int index) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With a null view, the list's item click listener gets that position directly.
        dialog.getListView().performItemClick(null, index, 0);
    }

    private void press(DvrViewActivity a, int id) {
        // Down and up inside the button at (5, 5). A PTZ direction or zoom button produces two log
        // lines per press, one on down and one on up.
        touch(a.findViewById(id), MotionEvent.ACTION_DOWN, 5, 5);
        touch(a.findViewById(id), MotionEvent.ACTION_UP, 5, 5);
    }

    @Test
    public void ptzMovesZoomsGoesToPresetsAndSetsSpeed() {
        DvrViewActivity a = TestDvr.openViewer().get();
        TestDvr.waitFor(() -> a.m_View[1].getPtzConnect());
        a.findViewById(R.id.btn_ptz).performClick(); // opens on the PTZ channel 1, alone
        assertEquals("1", tiles(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ptz).getVisibility());
        TextView speed = a.findViewById(R.id.btn_ptz_speed);
        // The speed label shows 4 before any choice is made.
        TestDvr.waitFor(() -> speed.getText().toString().equals("4") && speed.isShown());
        press(a, R.id.ptz_up);
        waitForDvrLog("ptz ch1 cmd 1 0 speed 4\nptz ch1 cmd 0 0");
        press(a, R.id.ptz_zoom_in);
        waitForDvrLog("ptz ch1 cmd 5 0 speed 4\nptz ch1 cmd 9 0");
        // Only an up event reaches the preset button, and that is enough to open its list.
        touch(a.findViewById(R.id.btn_ptz_preset), MotionEvent.ACTION_UP, 5, 5);
        chooseItem(4);
        // List index 4 appears as preset 5 in the log: the list's indexes are one below the
        // numbers sent to the DVR.
        waitForDvrLog("ptz ch1 cmd 21 5");
        touch(a.findViewById(R.id.btn_ptz_preset), MotionEvent.ACTION_UP, 5, 5);
        chooseItem(255); // OSD, stopped 50 ms later
        // Advancing the clock 50 ms lets the delayed stop run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        waitForDvrLog("ptz ch1 cmd 42 0 speed 4\nptz ch1 cmd 9 0");
        touch(speed, MotionEvent.ACTION_UP, 5, 5);
        chooseItem(6);
        // Item 6 gives speed 7, the same one-off shift as the presets, and the next move carries
        // speed 7.
        assertEquals("7", speed.getText().toString());
        press(a, R.id.ptz_down);
        waitForDvrLog("ptz ch1 cmd 2 0 speed 7");
    }

    @Test
    public void listensToTheShownChannelAndTalks() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // Every buffer written to an AudioTrack adds its length, so any nonzero total proves that
        // decoded sound reached the track.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        DvrViewActivity a = TestDvr.openViewer().get();
        TestDvr.waitFor(() -> a.m_View[0].getAudioConnect() && !a.m_View[0].isEmptyScreen());
        // Nothing plays with four tiles, even though channel 0's audio is connected.
        assertEquals("no sound with four tiles", 0, played.get());
        a.findViewById(R.id.btn_mode).performClick(); // channel 0 alone, which has sound
        TestDvr.waitFor(() -> played.get() > 0);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, RappManager.getInstance().m_AudioTrack.getPlayState());

        // Granting RECORD_AUDIO in advance lets talking start without a permission prompt.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.findViewById(R.id.btn_speaking).performClick();
        TextView state = a.findViewById(R.id.etc_twowayaudio_text);
        assertEquals(a.getString(R.string.relay_off), state.getText().toString());
        a.findViewById(R.id.etc_twowayaudio_start).performClick();
        TestDvr.waitFor(() -> state.getText().toString().equals(a.getString(R.string.relay_on)));
        Thread.sleep(100); // the microphone's silence goes out meanwhile
        a.findViewById(R.id.etc_twowayaudio_start).performClick();
        TestDvr.waitFor(() -> state.getText().toString().equals(a.getString(R.string.relay_off)));
        waitForDvrLog("two-way audio received ");
        // The simulator logs the byte count it received, and a zero count would mean the
        // microphone data never went out.
        assertTrue(dvrLog(), !dvrLog().contains("two-way audio received 0 bytes"));
    }
}
