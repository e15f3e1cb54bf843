/*
 * Drives the site list, the add form and the viewer together under Robolectric. Sites are added by
 * hand and by a faked scanner result, and a hashed password is checked to survive an edit. Forms
 * are opened from the intents the launcher starts for a result. Each result is fed back with
 * receiveResult, and the test then checks the list and DvrSiteList.
 */
package com.ObviMex.site;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ObviMex.DvrViewActivity;
import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.TestDvr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SiteListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the newest alert dialog, so each call must come after the action that shows the
     * expected alert.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // connected, and the connect-success message handled (it shows the setup button)
    private static boolean loggedIn(DvrViewActivity viewer) {
        // The connection flag alone is not enough, since the setup button becomes visible only
        // once the connect-success message has been handled.
        return viewer.isDvrConnected() && viewer.findViewById(R.id.btn_setup).getVisibility() == View.VISIBLE;
    }

    @Test
    public void addedSiteIsListedAndStored() {
        TestDvr.reset();
        Activity launcher = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        launcher.findViewById(R.id.btn_add).performClick();
        // Tapping add starts the form for a result, and that intent is reused to build the form.
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        SiteAddActivity add = Robolectric.buildActivity(SiteAddActivity.class, started.intent).setup().get();
        setText(add, R.id.DVR_Add_EditView_Name, "Shop");
        setText(add, R.id.DVR_Add_EditView_IP, "127.0.0.1");
        setText(add, R.id.DVR_Add_EditView_Port, "9000");
        setText(add, R.id.DVR_Add_EditView_ID, "admin");

        // no password: its warning, nothing saved
        add.findViewById(R.id.DVR_Add_BtnDVRAdd).performClick();
        assertEquals(add.getString(R.string.no_password), alertMessage());
        // A refused save leaves DvrSiteList empty and keeps the form open.
        assertEquals(0, DvrSiteList.getInstance(app).GetCount());
        assertFalse(add.isFinishing());

        setText(add, R.id.DVR_Add_EditView_Password, "00000");
        add.findViewById(R.id.DVR_Add_BtnDVRAdd).performClick();
        // A good save ends the form with result code 1, which is then handed back to the launcher
        // as the result.
        assertEquals(1, shadowOf(add).getResultCode());
        shadowOf(launcher).receiveResult(started.intent, 1, null);
        // The list adapter's items are site names, so item 0 is the new site.
        assertEquals("Shop", ((ListView) launcher.findViewById(R.id.site_list)).getAdapter().getItem(0));

        // The read follows a reset, so the fields checked are those the test name says were
        // stored.
        TestDvr.reset();
        DvrSite site = DvrSiteList.getInstance(app).GetDVR(0);
        assertEquals("Shop 127.0.0.1 9000 admin 00000",
                site.m_strName + " " + site.m_strIP + " " + site.m_iPort + " " + site.m_strID + " " + site.m_strPW);
    }

    // taps "Add by QR code" and answers the scan intent with text, as a scanner app does
    private static void scan(Activity launcher, String text) {
        launcher.findViewById(R.id.btn_add_qr).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(launcher).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    @Test
    public void qrCodeOpensTheFilledFormAndSavingAddsTheSite() {
        TestDvr.reset();
        Activity launcher = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        // With activity checking on, the scan intent resolves to nothing, so the tap shows
        // qr_no_scanner instead of starting a scan.
        shadowOf(app).checkActivities(true); // no scanner app installed
        launcher.findViewById(R.id.btn_add_qr).performClick();
        assertEquals(launcher.getString(R.string.qr_no_scanner), alertMessage());
        shadowOf(app).checkActivities(false);

        // A too-short text and an unknown prefix both give qr_unknown, and no form is started for
        // either.
        for (String text : new String[] {"QR", "ABCDE IP1=127.0.0.1"}) {
            scan(launcher, text);
            assertEquals(launcher.getString(R.string.qr_unknown), alertMessage());
            assertNull(shadowOf(launcher).getNextStartedActivityForResult());
        }

        // the P2P id is the address when the code holds no other
        scan(launcher, QrcodeManagerTest.rfv01("P2P=AB12\tPORT=9000\tID=admin"));
        // P2P=AB12 with no IP field reaches the form as the address AB12.p2p.
        assertEquals("AB12.p2p", shadowOf(launcher).getNextStartedActivityForResult().intent.getStringExtra("IP"));

        // With both IP2 and IP1 present, the form gets IP1. The name defaults to that address and
        // the password field to 00000.
        scan(launcher, QrcodeManagerTest.rfv01("IP2=localhost\tIP1=127.0.0.1\tPORT=9000\tID=admin"));
        ShadowActivity.IntentForResult form = shadowOf(launcher).getNextStartedActivityForResult();
        SiteAddActivity add = Robolectric.buildActivity(SiteAddActivity.class, form.intent).setup().get();
        int[] fields = {R.id.DVR_Add_EditView_Name, R.id.DVR_Add_EditView_IP, R.id.DVR_Add_EditView_Port,
                R.id.DVR_Add_EditView_ID, R.id.DVR_Add_EditView_Password};
        StringBuilder shown = new StringBuilder();
        for (int id : fields) shown.append(((EditText) add.findViewById(id)).getText()).append(' ');
        // The loop adds a space after each field, hence the trailing space.
        assertEquals("127.0.0.1 127.0.0.1 9000 admin 00000 ", shown.toString());
        add.findViewById(R.id.DVR_Add_BtnDVRAdd).performClick();
        // The form's result is delivered by hand, and the saved site is listed under its address
        // as name.
        shadowOf(launcher).receiveResult(form.intent, 1, null);
        assertEquals("127.0.0.1", ((ListView) launcher.findViewById(R.id.site_list)).getAdapter().getItem(0));
        assertEquals(1, DvrSiteList.getInstance(app).GetCount());
    }

    @Test
    public void editKeepsHashedPasswordSoTheNextConnectLogsIn() {
        // the first connect hashes the stored password (net_version 2.1)
        ActivityController<DvrViewActivity> viewer = TestDvr.openViewer(TestDvr.site(TestDvr.PW));
        TestDvr.waitFor(() -> loggedIn(viewer.get()));
        // The viewer is torn down and the state reset before the site list is built.
        viewer.pause().stop().destroy();
        TestDvr.reset();
        // The hash flag being set proves the first connect replaced the stored password with its
        // hash.
        assertTrue(DvrSiteList.getInstance(app).GetDVR(0).m_sha256pw);

        Activity launcher = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.site_list);
        // A long press on row 0 opens a dialog, and its first item opens the edit form for a
        // result.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult edit = shadowOf(launcher).getNextStartedActivityForResult();
        SiteAddActivity add = Robolectric.buildActivity(SiteAddActivity.class, edit.intent).setup().get();
        // Only the name is changed, so the stored hash must pass through the form unchanged.
        setText(add, R.id.DVR_Add_EditView_Name, "Front");
        add.findViewById(R.id.DVR_Add_BtnDVRAdd).performClick();
        shadowOf(launcher).receiveResult(edit.intent, 1, null);
        assertEquals("Front", list.getAdapter().getItem(0));

        // a tap opens the viewer for that site, and it logs in with the kept hash
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DvrViewActivity.class.getName(), intent.getComponent().getClassName());
        // The tapped site object itself, not a copy, becomes the one RappManager will connect to.
        assertSame(DvrSiteList.getInstance(app).GetDVR(0), RappManager.getInstance().mDvrConnectSite);
        DvrViewActivity again = Robolectric.buildActivity(DvrViewActivity.class, intent).setup().get();
        TestDvr.waitFor(() -> loggedIn(again));
        // The stored password is still the SHA-256 of TestDvr.PW and is not hashed again.
        assertEquals(RappManager.sha256String(TestDvr.PW), DvrSiteList.getInstance(app).GetDVR(0).m_strPW);
    }
}
