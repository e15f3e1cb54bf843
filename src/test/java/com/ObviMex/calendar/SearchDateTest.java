/*
 * Drives one playback search through the viewer. The viewer starts at a recorded hour, and its
 * search button opens the date search screen. The test checks the day colours there, picks a day,
 * hour and minute, hands the screen's result back to the viewer and waits for the OSD to show the
 * picked time. The static helpers build the times, read the OSD, find day cells, turn the time
 * wheels and decide which day lies outside the recorded week, and the test uses them in that
 * order. The viewer controller lives in a field so tearDown can release it even after a failed
 * assertion.
 */
package com.ObviMex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ObviMex.DvrViewActivity;
import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.TestDvr;
import com.ObviMex.site.DvrSite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Playback search through DvrViewActivity on the engine stand-in (stubs/dvr.properties: every hour
 * of the last 7 days up to today is recorded).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchDateTest {
    /**
     * Stays null when the test fails before the viewer is built, which is why tearDown checks it.
     */
    private ActivityController<DvrViewActivity> mViewer;

    @After
    public void tearDown() {
        // The test leaves the viewer resumed, so it is paused and stopped before it is destroyed.
        if (mViewer != null) mViewer.pause().stop().destroy();
    }

    /**
     * Moves the current local date back by the given number of days and sets the clock to
     * hour:minute:00.000; 0 days means today. Calendar.add rolls over month and year, so one day
     * back from the 1st lands on the last day of the month before.
     */
    static Calendar daysAgo(int days, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        // Zeroed seconds and milliseconds keep the "HH:mm:00" match in showsTime and the whole-day
        // arithmetic in inLastWeek exact.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** The date and time the viewer's OSD shows, as its parts: year, month, day and HH:mm:ss. */
    static boolean showsTime(Activity viewer, Calendar cal) {
        // Splitting on slashes and spaces yields the separate parts, and containsAll ignores their
        // order and any extra parts. Calendar months are zero-based, hence the +1. For the 9th of
        // March at 08:15 the parts needed are the four-digit year, "03", "09" and "08:15:00".
        String osd = ((TextView) viewer.findViewById(R.id.datetime)).getText().toString();
        return Arrays.asList(osd.split("[/ ]")).containsAll(Arrays.asList("" + cal.get(Calendar.YEAR),
                String.format("%02d", cal.get(Calendar.MONTH) + 1), String.format("%02d", cal.get(Calendar.DATE)),
                String.format("%02d:%02d:00", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))));
    }

    /**
     * Scans every week row of the day grid and returns the first cell whose text equals the day
     * number, or null when no cell has it. Each child of a week row is cast to TextView, so each
     * one must be one.
     */
    static TextView dayCell(Activity screen, int day) {
        ViewGroup weeks = (ViewGroup) screen.findViewById(R.id.lin_search_date_days);
        for (int w = 0; w < weeks.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) weeks.getChildAt(w);
            for (int i = 0; i < week.getChildCount(); i++) {
                TextView tv = (TextView) week.getChildAt(i);
                if (tv.getText().toString().equals("" + day)) return tv;
            }
        }
        return null;
    }

    /** Scrolls a wheel of the time picker to a value and lets it settle, the clock going on as it waits. */
    static void pick(Activity screen, int wheelId, int value) {
        View wheel = screen.findViewById(wheelId);
        // One wheel entry is taken as 40 dp, so scrolling to value times that height lines the
        // value up; hour 8 scrolls to 320 dp converted to pixels.
        wheel.scrollTo(0, value * CustomTimePicker.dpToPx(screen, 40));
        // The wait runs on wall-clock time. For about 400 ms it advances the main looper 20 ms at
        // a time, so the wheel's posted settling work gets to run.
        long end = System.currentTimeMillis() + 400;
        TestDvr.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return System.currentTimeMillis() > end;
        });
    }

    @Test
    public void pickedDayAndHourArePlayedAndDaysWithoutRecordingsAreGrey() throws Exception {
        // The playing day and the day to pick, both recorded and in one month.
        int ago = daysAgo(1, 0, 0).get(Calendar.MONTH) == daysAgo(2, 0, 0).get(Calendar.MONTH) ? 1 : 5;
        // When yesterday and the day before share a month, the viewer plays yesterday at 10:00 and
        // the test picks the day before at 08:15. Otherwise, when yesterday is the 1st, ago
        // becomes 5, giving 5 and 6 days back, which both fall in the previous month. The loop
        // below starts at day 1 and counts up until inLastWeek is false.
        Calendar playing = daysAgo(ago, 10, 0), picked = daysAgo(ago + 1, 8, 15);
        // A day of that month outside the last 7 days has no recordings.
        int empty = 1;
        while (inLastWeek(picked, empty)) empty++;

        // Site fields point the connection at the local address on port 80.
        DvrSite site = new DvrSite();
        site.m_strIP = "127.0.0.1";
        site.m_iPort = 80;
        site.m_strID = "admin";
        site.m_strPW = "00000";
        // Resets the shared singletons before RappManager gets its context.
        TestDvr.reset();
        RappManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Under Robolectric the start is only recorded, so the viewer is built by hand from the
        // captured intent.
        RappManager.getInstance().gotoDvrSite(site, playing.getTime(), Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        mViewer = Robolectric.buildActivity(DvrViewActivity.class, start).setup();
        DvrViewActivity viewer = mViewer.get();
        // Playback counts as started once the OSD shows the requested hour.
        TestDvr.waitFor(() -> showsTime(viewer, playing));

        viewer.findViewById(R.id.play_search).performClick();
        // The search button starts the search screen for a result, and the same request intent is
        // later used to deliver that result.
        ShadowActivity.IntentForResult search = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(SearchDateActivity.class.getName(), search.intent.getComponent().getClassName());
        // Pausing and stopping the viewer matches the search screen covering it; restart and
        // resume follow once the result is in.
        mViewer.pause().stop();
        ActivityController<SearchDateActivity> screenCtl = Robolectric.buildActivity(SearchDateActivity.class, search.intent).setup();
        SearchDateActivity screen = screenCtl.get();
        // Day colours are read only after both the day and hour data have arrived.
        TestDvr.waitFor(() -> screen.mSearchData.days != null && screen.mSearchData.hours != null);

        int grey = screen.getColor(R.color.cool_grey), recorded = screen.getColor(R.color.search_data);
        // The empty day is in the picked month but outside the last 7 days, so it must be grey,
        // while the picked day carries the recorded colour.
        assertEquals(grey, dayCell(screen, empty).getCurrentTextColor());
        assertEquals(recorded, dayCell(screen, picked.get(Calendar.DATE)).getCurrentTextColor());

        dayCell(screen, picked.get(Calendar.DATE)).performClick();
        pick(screen, R.id.scrl_CustomTimePicker_Hour, picked.get(Calendar.HOUR_OF_DAY));
        pick(screen, R.id.scrl_CustomTimePicker_Minutes, picked.get(Calendar.MINUTE));
        // OK must finish the screen with RESULT_OK and a non-null result intent.
        screen.findViewById(R.id.btn_search_date_ok).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertNotNull(result);
        // The picker given its time again keeps one cell a value.
        ((CustomTimePicker) screen.findViewById(R.id.search_date_timepicker)).setTime(picked);
        // The hour column must hold 28 children after this second setTime.
        assertEquals(28, ((ViewGroup) screen.findViewById(R.id.lin_CustomTimePicker_Hour)).getChildCount());
        screenCtl.pause().stop().destroy();

        // The result goes to the viewer under the search screen's request intent, and only after
        // restart and resume does the viewer act on it.
        shadowOf(viewer).receiveResult(search.intent, Activity.RESULT_OK, result);
        mViewer.restart().resume();
        TestDvr.waitFor(() -> showsTime(viewer, picked));
    }

    /**
     * Puts the day into a copy of the given month, keeping that calendar's time of day, and
     * measures back from today at 08:15. It is true only for 0 ≤ gap < 7 days. If today is the
     * 20th, the 14th is 6 days back (true), the 13th is 7 days back (false), and any later day
     * gives a negative gap (false).
     */
    static boolean inLastWeek(Calendar month, int day) {
        Calendar cal = (Calendar) month.clone();
        cal.set(Calendar.DATE, day);
        long ago = daysAgo(0, 8, 15).getTimeInMillis() - cal.getTimeInMillis();
        return ago >= 0 && ago < 7 * 86400000L;
    }
}
