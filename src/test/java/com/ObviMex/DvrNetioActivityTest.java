/*
 * Drives the relay screen from the viewer. openIo clicks a viewer button, polls until the viewer
 * has started an activity for result, stops the viewer, and builds DvrNetioActivity from that
 * intent; close goes back the other way. The test checks the 24 net outputs, switches one on and
 * renames another, then reopens the screen to see both come back. Finally it opens the serial
 * bank.
 */
package com.ObviMex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The net-IO / serial-IO relay screen on the simulated DVR's expansion outputs. */
@RunWith(RobolectricTestRunner.class)
public class DvrNetioActivityTest {

    @After
    public void tearDown() {
        TestDvr.reset();
        // dvrProperties sets this system property; clearing it keeps the next test off this test's
        // file.
        System.clearProperty("dvr.properties");
    }

    /** Taps the viewer's button and opens the relay screen that the DVR's names reply starts. */
    static ActivityController<DvrNetioActivity> openIo(ActivityController<DvrViewActivity> viewer, int button) {
        viewer.get().findViewById(button).performClick();
        // A one-element array, because the lambda cannot assign a local variable but can fill an
        // array slot.
        Intent[] intent = new Intent[1];
        TestDvr.waitFor(() -> {
            ShadowActivity.IntentForResult started = ViewerControlTest.startedForResult(viewer.get());
            intent[0] = started == null ? null : started.intent;
            return intent[0] != null;
        });
        // The viewer is paused and stopped as it would be when the relay screen covers it; close
        // restarts and resumes it.
        viewer.pause().stop();
        return Robolectric.buildActivity(DvrNetioActivity.class, intent[0]).setup();
    }

    /** Back to the viewer. */
    private static void close(ActivityController<DvrNetioActivity> io, ActivityController<DvrViewActivity> viewer) {
        io.get().onBackPressed();
        io.pause().stop().destroy();
        viewer.restart().resume();
    }

    private static View row(DvrNetioActivity screen, int position, int id) {
        ListView list = screen.findViewById(R.id.listview);
        // getView with a null convertView inflates a fresh row each time, so each call shows the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    @Test
    public void netioRelaysAreNamedRenamedAndSwitched() throws Exception {
        TestDvr.dvrProperties();
        ActivityController<DvrViewActivity> viewer = ViewerControlTest.open(
                ViewerControlTest.guardSite("0010C6A1B2C3"), RappManager.PACKAGE_SMARTEYES_PRO);
        ActivityController<DvrNetioActivity> io = openIo(viewer, R.id.btn_netio_relay);
        DvrNetioActivity screen = io.get();
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.listview)).getAdapter();
        // The net-IO bank of this DVR has 24 outputs.
        assertEquals(24, adapter.getCount());
        assertEquals("NET OUT 3", ((TextView) row(screen, 2, R.id.item_name)).getText().toString());

        // Switch output 3 on: the 1 s status poll brings the DVR's new state.
        row(screen, 2, R.id.item_set).performClick();
        // Copied to a separate local so the lambda captures an effectively final variable, since
        // screen is reassigned later.
        DvrNetioActivity first = screen;
        TestDvr.waitFor(() -> {
            // Each pass moves the main looper clock on by one second, so the screen's status poll
            // fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return row(first, 2, R.id.item_set).isSelected();
        });

        row(screen, 0, R.id.item_edit).performClick();
        AlertDialog rename = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit_id)).setText("Door");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the work queued by the OK click runs before the screen is
        // closed.
        shadowOf(Looper.getMainLooper()).idle();

        // Back in the viewer, the names come from the DVR again.
        close(io, viewer);
        io = openIo(viewer, R.id.btn_netio_relay);
        screen = io.get();
        assertEquals("Door", ((TextView) row(screen, 0, R.id.item_name)).getText().toString());
        // Output 3 is still on after closing and reopening the screen.
        assertEquals(true, row(screen, 2, R.id.item_set).isSelected());

        // Serial I/O is a bank of its own.
        close(io, viewer);
        screen = openIo(viewer, R.id.btn_serialio_relay).get();
        assertEquals("Serial I/O", ((TextView) screen.findViewById(R.id.activity_title)).getText().toString());
        assertEquals("SERIAL OUT 1", ((TextView) row(screen, 0, R.id.item_name)).getText().toString());
        // Output 3, switched on in the net bank, is off here, so the two banks keep separate
        // states.
        assertEquals(false, row(screen, 2, R.id.item_set).isSelected());
    }
}
