/*
 * Checks how the viewer ends when the connection fails or drops. Each test writes a fresh
 * properties file for the simulated DVR, opens the viewer, and passes the expected warning to
 * warnedAndClosed. That helper presses OK and waits until the viewer finishes with no DvrManager
 * handle left. The disconnect test first opens the relay screen, then appends power=off to the
 * file. It expects the relay screen to close before the viewer warns.
 */
package com.ObviMex;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.valroro.sdk.DvrManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/** Connect failure and disconnect: the warning, and the viewer closing on OK. */
@RunWith(RobolectricTestRunner.class)
public class ViewerConnectTest {

    @After
    public void tearDown() {
        TestDvr.reset();
        System.clearProperty("dvr.properties");
    }

    /** Waits for the viewer's warning, checks its text and presses OK, which closes the viewer. */
    private static void warnedAndClosed(DvrViewActivity viewer, String message) {
        assertEquals(message, ViewerControlTest.alert());
        ViewerControlTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // waitFor keeps the main looper running, so the viewer can finish after OK is pressed.
        TestDvr.waitFor(viewer::isFinishing);
        assertEquals(-1, DvrManager.getInstance().getDvrHandle());
    }

    @Test
    public void wrongPasswordGivesTheConnectFailWarning() throws Exception {
        TestDvr.dvrProperties();
        // 11111 differs from the account's password 00000, so the DVR refuses the login.
        DvrViewActivity viewer = TestDvr.openViewer(TestDvr.site("11111")).get();
        warnedAndClosed(viewer, "Connection failed.\nCode : AUTH_FAIL");
    }

    @Test
    public void macMismatchRefusesTheSite() throws Exception {
        TestDvr.dvrProperties();
        // This MAC differs from 0010C6A1B2C3, the one used where the guarded connect succeeds.
        DvrViewActivity viewer = TestDvr.openViewer(ViewerControlTest.guardSite("00:11:22:AA:BB:CC")).get();
        warnedAndClosed(viewer, "Connection failed.\nCode : MAC Address Missmatch");
    }

    @Test
    public void disconnectClosesTheRelayScreenAndTheViewer() throws Exception {
        TestDvr.dvrProperties();
        ActivityController<DvrViewActivity> viewer = ViewerControlTest.open(
                ViewerControlTest.guardSite("0010C6A1B2C3"), RappManager.PACKAGE_SMARTEYES_PRO);
        ActivityController<DvrNetioActivity> io = DvrNetioActivityTest.openIo(viewer, R.id.btn_netio_relay);
        // The DVR is switched off.
        Files.write(Paths.get(System.getProperty("dvr.properties")), "power=off\n".getBytes(), StandardOpenOption.APPEND);
        // The relay screen closes by itself on the disconnect. The controller then takes it
        // through destroy and brings the viewer back, where the warning appears.
        TestDvr.waitFor(() -> io.get().isFinishing());
        io.pause().stop().destroy();
        viewer.restart().resume();
        warnedAndClosed(viewer.get(), "Network disconnected.");
    }
}
