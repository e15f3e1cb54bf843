/*
 * Tests the monitor path end to end. It stores a test site, long-presses it in the launcher, picks
 * "monitor", and starts DvrMonitorActivity with the intent the launcher produced. It waits for the
 * DVRView to show a frame, then presses and releases at one point, reading that pixel to see the
 * DVR's cursor colour. Back must then leave DvrManager with no open handle.
 */
package com.ObviMex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ObviMex.site.DvrSiteList;
import com.ObviMex.site.SiteListActivity;
import com.valroro.sdk.DvrManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class DvrMonitorActivityTest {

    @Test
    public void monitorShowsTheDvrScreenAndTapsReachItAtTheMappedPosition() {
        // Drops singletons left by earlier tests, so DvrSiteList and RappManager are rebuilt for
        // this one.
        TestDvr.reset();
        Application app = RuntimeEnvironment.getApplication();
        DvrSiteList.getInstance(app).AddDVR(TestDvr.site(TestDvr.PW), app);
        Activity launcher = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.site_list);
        // A long press on row 0 and then item 1 of its dialog, which the launcher maps to
        // gotoDvrMonitorSite.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        DvrMonitorActivity monitor = Robolectric.buildActivity(DvrMonitorActivity.class, intent).setup().get();
        // The monitor's canvas FrameLayout holds the DVRView as its first child.
        DVRView view = (DVRView) ((FrameLayout) monitor.findViewById(R.id.monitor_canvas)).getChildAt(0);
        // waitFor keeps pumping the main looper, since frames arrive from the engine's own thread.
        TestDvr.waitFor(() -> !view.isEmptyScreen());

        // a quarter across and half down the view is (80, 90) on the DVR's 320x180 screen, where
        // the DVR now draws its cursor: yellow while the left button is down, white when it is up
        int x = view.getWidth() / 4, y = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        TestDvr.waitFor(() -> TestDvr.render(view).getPixel(x, y) == Color.YELLOW);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        TestDvr.waitFor(() -> TestDvr.render(view).getPixel(x, y) == Color.WHITE);

        monitor.onBackPressed();
        // -1 is the handle DvrManager reports when no DVR is open.
        assertEquals(-1, DvrManager.getInstance().getDvrHandle());
    }
}
