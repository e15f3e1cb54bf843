package com.ObviMex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback from live view, through the viewer's real controls on the engine stand-in's simulated DVR. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerPlaybackTest {
    private DvrViewActivity a;
    private SeekBar bar;

    @After
    public void tearDown() {
        TestDvr.reset();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private boolean selected(int id) {
        return a.findViewById(id).isSelected();
    }

    /** Answers the continue dialog that the end of the recorded stretch brings up with button (Yes or No). */
    private void answerContinue(int button) {
        TestDvr.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.title_continue_play), shadowOf(dialog).getTitle().toString());
        assertTrue("paused while asking", selected(R.id.play_pause));
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the time bar's thumb to fraction f of its width, as a finger would; returns the position. */
    private int drag(float f) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // layout
        long t = SystemClock.uptimeMillis();
        float x = bar.getPaddingLeft() + f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()), y = bar.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            MotionEvent e = MotionEvent.obtain(t, t += 20, action, x, y, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
        return bar.getProgress();
    }

    /** The time bar after the frames of 0.4 s have come in. */
    private int settled() throws InterruptedException {
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        return bar.getProgress();
    }

    /** Waits until the time bar has left from and returns where it went. */
    private int moved(int from) {
        TestDvr.waitFor(() -> bar.getProgress() != from);
        return bar.getProgress();
    }

    @Test
    public void playbackControlsJumpTransPbAndContinue() throws Exception {
        a = TestDvr.openViewer().get();
        bar = a.findViewById(R.id.play_time_bar);
        TextView speed = a.findViewById(R.id.play_speed);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        click(R.id.btn_pb); // the current hour, from its start, paused
        assertEquals(View.VISIBLE, a.findViewById(R.id.pb_controllers).getVisibility());
        assertTrue(selected(R.id.play_pause));
        TestDvr.waitFor(() -> !a.m_View[0].isEmptyScreen());
        assertEquals(hour, a.mSearchDate.hour);

        click(R.id.play_rv_fast); // reverse runs off the start of the hour and goes on back from the end of the one before
        answerContinue(DialogInterface.BUTTON_POSITIVE);
        assertEquals((hour + 23) % 24, a.mSearchDate.hour);
        TestDvr.waitFor(() -> bar.getProgress() > 3000 && bar.getProgress() < 3599 && !a.m_View[0].isEmptyScreen());
        click(R.id.play_pause);

        int p = drag(0.5f); // the time bar jumps; frames do not move it back while the jump settles
        assertEquals(String.format("%02d:%02d", p / 60, p % 60), ShadowToast.getTextOfLatestToast());
        assertTrue(p + " in the middle", 1500 < p && p < 2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TestDvr.waitFor(() -> bar.getProgress() == p);

        click(R.id.play_fw_play);
        int q = moved(p);
        assertTrue(q > p);
        long start = System.currentTimeMillis();
        click(R.id.play_fw_fast);
        TestDvr.waitFor(() -> bar.getProgress() >= q + 8);
        assertTrue("fast", System.currentTimeMillis() - start < 4000);
        click(R.id.play_pause);
        assertTrue(selected(R.id.play_pause));
        int r = settled();
        assertEquals("paused", r, settled());
        click(R.id.play_rv_fast);
        TestDvr.waitFor(() -> bar.getProgress() < r);

        click(R.id.play_trans_pb); // transcoded: paused at x1, then x1, x2 forward, x1 reverse
        TestDvr.waitFor(() -> selected(R.id.play_trans_pb) && speed.getText().toString().equals("x1"));
        assertTrue(a.findViewById(R.id.play_rv_play).isEnabled());
        click(R.id.play_fw_fast);
        click(R.id.play_fw_fast);
        assertEquals("x2", speed.getText().toString());
        int u = moved(bar.getProgress());
        click(R.id.play_rv_play);
        assertEquals("x1", speed.getText().toString());
        TestDvr.waitFor(() -> bar.getProgress() < u);
        click(R.id.play_trans_pb);
        assertEquals("", speed.getText().toString());
        assertFalse(a.findViewById(R.id.play_rv_play).isEnabled());

        drag(1f); // forward off the end of the hour goes on playing from the start of the next
        click(R.id.play_fw_play);
        answerContinue(DialogInterface.BUTTON_POSITIVE);
        assertEquals(hour, a.mSearchDate.hour);
        TestDvr.waitFor(() -> bar.getProgress() == 0 && !a.m_View[0].isEmptyScreen());
        moved(0);

        drag(1f); // "No" at the end of the recorded stretch leaves playback paused where it is
        click(R.id.play_fw_fast);
        answerContinue(DialogInterface.BUTTON_NEGATIVE);
        int v = settled();
        assertEquals("stays", v, settled());
        assertTrue(selected(R.id.play_pause));

        click(R.id.play_goto_live);
        assertEquals(View.VISIBLE, a.findViewById(R.id.controller).getVisibility());
        TestDvr.waitFor(() -> !a.m_View[0].isEmptyScreen());
    }
}
