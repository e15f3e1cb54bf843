/*
 * Drives the viewer activity against the simulated DVR and checks its control features: relay
 * outputs, arming and disarming the guard, screenshot and screen recording, the web setup and info
 * pages, the SMS and dial intents, and the temperature overlay. Each test first writes the DVR
 * properties, then opens the viewer and clicks its real buttons. It waits through TestDvr.waitFor
 * until the state the click causes has arrived. Helpers inject engine events through the engine's
 * private listener and read the latest dialog or started intent from Robolectric shadows. tearDown
 * resets TestDvr and clears the dvr.properties system property, so one test's DVR settings do not
 * reach the next.
 */
package com.ObviMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ObviMex.site.DvrSite;
import com.valroro.sdk.DvrManager;
import com.valroro.sdk.Rfnet;
import com.valroro.sdk.RfnetListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The viewer's control jobs on the simulated DVR: relays, guard, screenshot, web and calls, temperature. */
@RunWith(RobolectricTestRunner.class)
public class ViewerControlTest {

    /** An infra device whose policy allows the guard ("c"), as the infra site list hands it on. */
    static DvrSite guardSite(String mac) {
        // The tests pass the MAC both with colons in lower case and bare in upper case, and the
        // guard button appears for both spellings.
        DvrSite site = TestDvr.site(TestDvr.PW);
        site.setRinfraSite("lc", mac, "user1", true);
        return site;
    }

    static ActivityController<DvrViewActivity> open(DvrSite site, int packageId) {
        // Blocks until the activity reports the DVR connected, so callers can press buttons that
        // need a live session right away.
        ActivityController<DvrViewActivity> controller = TestDvr.openViewer(site, packageId);
        TestDvr.waitFor(() -> controller.get().isDvrConnected());
        return controller;
    }

    /** What the engine reports when the network drops or the DVR answers this way. */
    static void engineEvent(int event, Object param) {
        // The engine keeps its listener in a private field. Reading it by reflection lets the test
        // call onRfnetEvent directly with the current DVR handle, as if the engine itself had
        // reported the event.
        RfnetListener listener = ReflectionHelpers.getField(Rfnet.getInstance(), "mListener");
        listener.onRfnetEvent(DvrManager.getInstance().getDvrHandle(), event, param);
        // Handling of the event is posted to the main thread, so the main looper is idled to run
        // those posts before the caller looks for the dialog they bring up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Waits for an alert (not the progress dialog) and gives its message. */
    static String alert() {
        // A ProgressDialog is also an AlertDialog and can be the latest one while a request is
        // pending, so it is skipped. Waiting also covers alerts that appear only after a
        // background reply.
        TestDvr.waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof ProgressDialog));
        return shadowOf(dialog()).getMessage().toString();
    }

    static Intent started(Activity activity) {
        // Idles first so that starts posted to the main looper by a click have run.
        // getNextStartedActivity then takes the next recorded intent off the shadow's list, or
        // gives null when there is none.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The next activity started for a result (the list also holds plain starts, with code -1). */
    static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        ShadowActivity.IntentForResult started;
        do {
            // Entries with a negative request code are dropped. The loop stops at the first real
            // for-result start, or at null once the list is empty.
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && started.requestCode < 0);
        return started;
    }

    @After
    public void tearDown() {
        // TestDvr.reset returns the shared simulator state for the next test.
        TestDvr.reset();
        System.clearProperty("dvr.properties");
    }

    @Test
    public void relayPageSwitchesTheDvrRelays() throws Exception {
        // Two relay outputs. The test toggles output 2 and checks that output 3, beyond the count,
        // is disabled.
        TestDvr.dvrProperties("relays=2");
        DvrViewActivity viewer = TestDvr.openViewer().get();
        viewer.findViewById(R.id.btn_relay).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.etc_relay).getVisibility());
        View out2 = viewer.findViewById(R.id.etc_relay_out2);
        out2.performClick();
        // The selected state changes asynchronously after a click, so each toggle is awaited
        // before the next click.
        TestDvr.waitFor(out2::isSelected);
        out2.performClick();
        TestDvr.waitFor(() -> !out2.isSelected());
        // Outputs the DVR does not have are off limits.
        assertTrue(viewer.findViewById(R.id.etc_relay_out1).isEnabled());
        assertFalse(viewer.findViewById(R.id.etc_relay_out3).isEnabled());
    }

    @Test
    public void guardArmsTheDvrAndItsFailuresAreShown() throws Exception {
        TestDvr.dvrProperties();
        // The stored MAC matches in another spelling.
        DvrViewActivity viewer = open(guardSite("00:10:c6:a1:b2:c3"), RappManager.PACKAGE_SMARTEYES_PRO).get();
        Button guard = viewer.findViewById(R.id.btn_guard);
        assertEquals(View.VISIBLE, guard.getVisibility());
        // The label reports the current guard state. The menu offers three items, and item 1 arms
        // the guard, after which the label reads Arm and the button is selected.
        TestDvr.waitFor(() -> "Disarm".contentEquals(guard.getText()));
        guard.performClick();
        assertEquals(3, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(1);
        TestDvr.waitFor(() -> "Arm".contentEquals(guard.getText()) && guard.isSelected());

        // A value the DVR refuses, then a zone it reports open.
        DvrManager.getInstance().requestSetupSetGuard(7, "user1");
        assertEquals(viewer.getString(R.string.rinfra_guard_fail_setup), alert());
        // Injected through the engine listener rather than produced by the simulated DVR.
        engineEvent(115, "ckzone");
        assertEquals(viewer.getString(R.string.rinfra_guard_fail_zone), alert());
    }

    @Test
    public void kpsDisarmGoesOutOnlyAfterConsent() throws Exception {
        TestDvr.dvrProperties();
        // Under the KPSKT package, item 0 of the menu first shows a confirmation titled Disarm,
        // and the label returns to Disarm only after its positive button is pressed.
        DvrViewActivity viewer = open(guardSite("0010C6A1B2C3"), RappManager.PACKAGE_KPSKT).get();
        Button guard = viewer.findViewById(R.id.btn_guard);
        guard.performClick();
        shadowOf(dialog()).clickOnItem(1);
        TestDvr.waitFor(() -> "Arm".contentEquals(guard.getText()));
        guard.performClick();
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Disarm", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDvr.waitFor(() -> "Disarm".contentEquals(guard.getText()));
    }

    @Test
    public void smartLockStartsTheGuardAndAnAlarmShowsIntrusion() throws Exception {
        TestDvr.dvrProperties("selfguard=2", "sensor_alarm_channels=1");
        DvrViewActivity viewer = open(guardSite("0010C6A1B2C3"), RappManager.PACKAGE_SMARTEYES_PRO).get();
        Button guard = viewer.findViewById(R.id.btn_guard);
        guard.performClick();
        assertEquals(3, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(0);
        // The smart lock has no reply: the 5 s guard poll shows the new state.
        TestDvr.waitFor(() -> {
            // Each check advances the paused main looper by 5 s, which lets one more guard poll
            // fire. Without advancing the clock, the delayed poll would never run and the label
            // would never reach Intrusion.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return "Intrusion".contentEquals(guard.getText());
        });
    }

    /** A capture grant as the system gives it: the projection's binder, here with a projection that does nothing. */
    private static Intent captureGrant() throws Exception {
        // IMediaProjection is a hidden platform interface, so it is loaded by name and implemented
        // with a dynamic proxy. asBinder returns the binder, so the binder and the projection
        // refer to each other. Every other method returns false, 0 or null according to its return
        // type, so unboxing a boolean or int result never meets null.
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Binder binder = new Binder();
        Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                method.getName().equals("asBinder") ? binder : method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0 : null);
        // attachInterface makes queryLocalInterface on this binder return the proxy. Code in the
        // same process that reads the binder therefore gets the do-nothing projection back without
        // IPC.
        binder.attachInterface((IInterface) projection, type.getName());
        Bundle extras = new Bundle();
        // The binder travels in the result extras under the key MediaProjectionManager reads a
        // projection from.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotIsSavedAndScreenRecordingIsSavedOrEndsInItsError() throws Exception {
        TestDvr.dvrProperties();
        ActivityController<DvrViewActivity> controller = TestDvr.openViewer();
        // visible() attaches the window, so the decor view gets a real width to compare the
        // screenshot's width against.
        DvrViewActivity viewer = controller.visible().get();
        ShadowActivity shadow = shadowOf(viewer);

        // The media permissions are granted already; the storage check still asks, and the system answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        // Counting toasts before the tap proves that one tap gives exactly one toast, even with
        // the permission round trip in between.
        int toasts = ShadowToast.shownToastCount();
        viewer.findViewById(R.id.btn_screenshot).performClick();
        grantRequested(viewer);
        assertEquals("one picture for one tap", toasts + 1, ShadowToast.shownToastCount());
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CCTV").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("127.0.0.1_"));
        byte[] png = Files.readAllBytes(files[0].toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Decoding the saved PNG and matching the decor view's width shows that the capture spans
        // the whole window width.
        assertEquals(viewer.getWindow().getDecorView().getWidth(), shot.getWidth());
        assertEquals("Screenshot saved.", ShadowToast.getTextOfLatestToast());

        // First attempt: the capture result carries an empty intent, with no projection binder in
        // it. Recording ends in the error toast and leaves the button unselected.
        viewer.findViewById(R.id.btn_screenrecording).performClick();
        grantRequested(viewer);
        // The capture request is started for a result; startedForResult skips the plain starts
        // recorded before it.
        ShadowActivity.IntentForResult capture = startedForResult(viewer);
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric records started services but does not create them, so the recorded intent is
        // replayed through buildService, with startId 1 here and 2 in the second attempt.
        Robolectric.buildService(ScreenRecService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Screen Recording Error", ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.findViewById(R.id.btn_screenrecording).isSelected());

        // With a grant the recording runs until the next tap, which saves it and releases the recorder.
        viewer.findViewById(R.id.btn_screenrecording).performClick();
        // This time the result carries captureGrant's do-nothing projection, so the recorder is
        // set up and the button turns selected.
        shadow.receiveResult(startedForResult(viewer).intent, Activity.RESULT_OK, captureGrant());
        service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ScreenRecService.class, service).create().startCommand(0, 2);
        assertTrue(viewer.findViewById(R.id.btn_screenrecording).isSelected());
        // The recorder is read from the manager's private field before the stopping tap, so that
        // the same object can be checked afterwards for its released state.
        MediaRecorder recorder = ReflectionHelpers.getField(ScreenRecManager.getInstance(), "mMediaRecorder");
        viewer.findViewById(R.id.btn_screenrecording).performClick();
        assertEquals(viewer.getString(R.string.screenrec_success), ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.findViewById(R.id.btn_screenrecording).isSelected());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        // The system restarts the killed service without an intent: it stops itself.
        ScreenRecService restarted = Robolectric.buildService(ScreenRecService.class).create().get();
        // A null intent with START_FLAG_RETRY mimics a restart by the system. The service answers
        // START_NOT_STICKY and stops itself, so it is not restarted again.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, Service.START_FLAG_RETRY, 3));
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    /** The user allows what the screen asked for. */
    private static void grantRequested(DvrViewActivity viewer) {
        // Takes the activity's last permission request and grants all its permissions to the
        // application. It then feeds an all-granted result back with the same request code, as the
        // system does after the user accepts.
        ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        viewer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    @Test
    public void webSetupOpensTheDvrPageAndInfoShowsTheVersion() throws Exception {
        // The simulated DVR reports port 8080 and version 9.9. The setup dialog's port field is
        // prefilled with the port, and confirming opens an http ACTION_VIEW on the DVR address and
        // that port.
        TestDvr.dvrProperties("web_port=8080", "fw_version=9.9");
        DvrViewActivity viewer = TestDvr.openViewer().get();
        // Not an infra site: no guard, no I/O.
        assertEquals(View.GONE, viewer.findViewById(R.id.btn_guard).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.btn_netio_relay).getVisibility());
        viewer.findViewById(R.id.btn_setup).performClick();
        EditText port = dialog().findViewById(R.id.edit_web_port);
        assertEquals("8080", port.getText().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent web = started(viewer);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1:8080", web.getDataString());

        // The info page shows the connection type and the firmware version taken from fw_version.
        viewer.findViewById(R.id.btn_info).performClick();
        assertEquals("Connect: TCP/IP", ((TextView) viewer.findViewById(R.id.etc_connect_type)).getText().toString());
        assertEquals("9.9", ((TextView) viewer.findViewById(R.id.etc_version_dvr_val)).getText().toString());
    }

    @Test
    public void sms112CarriesTheInstallLocation() throws Exception {
        TestDvr.dvrProperties();
        DvrSite site = guardSite("0010C6A1B2C3");
        // This text is appended to the site's install address with one space between them in the
        // SMS body.
        site.rinfra_kps112msg = "help";
        DvrViewActivity viewer = open(site, RappManager.PACKAGE_KPSKT).get();
        // Infra builds have no web setup.
        assertEquals(View.GONE, viewer.findViewById(R.id.btn_setup).getVisibility());
        viewer.findViewById(R.id.btn_112msg).performClick();
        Intent sms = started(viewer);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:112", sms.getDataString());
        assertEquals("1 Test Street, Springfield help", sms.getStringExtra("sms_body"));
    }

    @Test
    public void emergencyPageDialsAndOssOpensItsStorePage() throws Exception {
        TestDvr.dvrProperties();
        // A plain, non-infra site under the ACATCH2 package, which shows both the emergency call
        // page and the OSS button.
        DvrViewActivity viewer = open(TestDvr.site(TestDvr.PW), RappManager.PACKAGE_ACATCH2).get();
        viewer.findViewById(R.id.btn_emergencycall).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.etc_emergencycall).getVisibility());
        viewer.findViewById(R.id.etc_call119).performClick();
        Intent dial = started(viewer);
        // ACTION_DIAL only fills in the dialer, so no call is placed by the test.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:119", dial.getDataString());

        viewer.findViewById(R.id.btn_oss).performClick();
        // The OSS button opens the store page as a plain activity start.
        assertEquals("https://play.google.com/store/apps/details?id=com.goodflys.iotliving", started(viewer).getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void temperatureOverlayShowsTheDvrSensors() throws Exception {
        TestDvr.dvrProperties();
        DvrViewActivity viewer = open(TestDvr.site(TestDvr.PW), RappManager.PACKAGE_SAFEALLPRO).get();
        // Waits for view 1's list and then reads both lists. Entries are "value,state" pairs, with
        // "__" for a sensor that is not installed and "FAIL" for a failed reading.
        TestDvr.waitFor(() -> viewer.m_View[1].getmTemperatureData() != null);
        assertEquals(Arrays.asList("23.5°C,NORMAL", "61°C,FIRE"), viewer.m_View[0].getmTemperatureData());
        assertEquals(Arrays.asList("__,NOT_INSTALLED", "FAIL,FIRE"), viewer.m_View[1].getmTemperatureData());
        // FIRE is drawn in red.
        Bitmap bitmap = TestDvr.render(viewer.m_View[0]);
        int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // 0xFFFF0000 is opaque pure red in ARGB. Any such pixel in the rendered tile shows that
        // the FIRE reading of 61°C was drawn.
        assertTrue(Arrays.stream(px).anyMatch(p -> p == 0xFFFF0000));
    }
}
