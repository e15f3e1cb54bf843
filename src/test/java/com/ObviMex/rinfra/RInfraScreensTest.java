/*
 * Runs the infra screens against a local infra server. Each test logs in from a bare activity,
 * then follows the intents each screen starts by building the next activity by hand: site list,
 * manager main, map setup and the notice pages. setUp starts the server, resets the singletons and
 * builds SiteListActivity so RappManager has its context, then points RInfraCommon at the server
 * over plain HTTP. tearDown restores the default locale and the saved RappManager statics. Helpers
 * cover the repeated steps: the login sequence, taking the next started intent, pressing a dialog
 * button and clicking a list row.
 */
package com.ObviMex.rinfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ObviMex.DvrViewActivity;
import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.TestDvr;
import com.ObviMex.site.DvrSite;
import com.ObviMex.site.SiteListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Locale;

import infra.InfraServer;

/** The infra screens against the infra server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RInfraScreensTest {
    private InfraServer mServer;
    /**
     * Original statics, saved in setUp and restored in tearDown.
     */
    private int mPackage;
    private String mServerName;

    @Before
    public void setUp() throws Exception {
        mServer = InfraServer.start(0, "stubs/infra.json");
        // As the app starts: fresh singletons, and the launcher gives RappManager its context.
        TestDvr.reset();
        // The reset has to come before the launcher is built, or the launcher would hand its
        // context to the old singletons.
        Robolectric.buildActivity(SiteListActivity.class).setup();
        // 103 is one of the builds that read manual notices.
        mPackage = RappManager.mPackage;
        mServerName = RappManager.mRinfraServer;
        RappManager.mPackage = RappManager.PACKAGE_AURATEC3;
        RappManager.mRinfraServer = "127.0.0.1";
        RInfraCommon common = RInfraCommon.getInstance(RuntimeEnvironment.getApplication());
        common.mHostPort = mServer.getPort();
        common.mHostSSL = 0;
    }

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
        mServer.stop();
        RappManager.mPackage = mPackage;
        RappManager.mRinfraServer = mServerName;
    }

    /** What the login screen does: request, keep the reply, then go on by the result. */
    static String login(Activity from, String id, String pw) {
        RInfraCommon.RspLogin rsp = RInfraCommonTest.send(cb -> RInfraCommon.getInstance().requestLogin(id, pw, cb));
        RInfraCommon.getInstance().setLoginData(id, pw, rsp);
        return RInfraCommon.getInstance().loginCheckResult(from, rsp);
    }

    /**
     * A plain activity serves as the origin whose started intents the tests read.
     */
    static Activity loginScreen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Consumes the next started intent and fails unless it targets the given class.
     */
    static Intent started(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Dialog buttons answer through the dialog's handler. */
    static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row view is built through the adapter with no recycled view and an id of 0.
     */
    static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void userLoginListsDevicesAndTapOpensViewer() throws Exception {
        Activity from = loginScreen();
        assertNull(login(from, "subscriber1", "subs1234!"));
        assertTrue(from.isFinishing());
        // Logging in as a subscriber finishes the login screen and starts the site list.
        RInfraSiteList siteList = Robolectric.buildActivity(RInfraSiteList.class, started(from, RInfraSiteList.class)).setup().get();

        ListView list = siteList.findViewById(R.id.rinfra_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Shop DVR", list.getAdapter().getItem(0));

        // Clears intents the site list started on its own, so the next one read comes from the
        // click.
        shadowOf(siteList).clearNextStartedActivities();
        click(list, 0);
        started(siteList, DvrViewActivity.class);
        // The click stores the chosen device's site in RappManager before starting the viewer.
        DvrSite site = RappManager.getInstance().mDvrConnectSite;
        assertEquals("127.0.0.1", site.m_strIP);
        assertEquals(9000, site.m_iPort);
        assertEquals("subscriber1", site.rinfra_user);
    }

    @Test
    public void managerPlacesDeviceOnMapAndServerKeepsIt() throws Exception {
        // A German device writes decimal commas; the stored position must still read back.
        Locale.setDefault(Locale.GERMANY);
        Activity from = loginScreen();
        assertNull(login(from, "manager1", "mana1234!"));
        RInfraManaMain main = Robolectric.buildActivity(RInfraManaMain.class, started(from, RInfraManaMain.class)).setup().get();
        ListView list = main.findViewById(R.id.rinfra_list);
        TestDvr.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("shop_Shop DVR", list.getAdapter().getItem(0));

        // A long click on the first row opens the map setup screen; the view argument is not
        // needed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The screen is only created at first, so the search below reaches it before it starts.
        ActivityController<RInfraMapSetup> mapCtl = Robolectric.buildActivity(RInfraMapSetup.class, started(main, RInfraMapSetup.class)).create();
        RInfraMapSetup map = mapCtl.get();
        // A search sent before the map is ready does nothing.
        TextView search = map.findViewById(R.id.search_text);
        search.setText("Seoul");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The rest of the lifecycle runs, and idling lets the map finish loading.
        mapCtl.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        // A tap 100 px east of the centre, where the stored position is shown.
        View panel = map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The point lies 100 px right of the panel's centre; a down and an up there form the tap.
        float x = panel.getWidth() / 2f + 100, y = panel.getHeight() / 2f;
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        map.findViewById(R.id.btn_setup).performClick();
        // Waits until the progress dialog has been replaced by the result dialog.
        TestDvr.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.rinfra_device_set_success), shadowOf(done).getMessage().toString());
        press(done);
        assertTrue(map.isFinishing());

        RInfraCommon.RspDeviceList rsp = RInfraCommonTest.send(cb -> RInfraCommon.getInstance().requestGetDeviceList(cb));
        // The stored position is "first,second" with dot decimals even under the German locale.
        // The second value minus 126.978 must fall between 0.001 and 0.01, which only an eastward
        // tap yields.
        String[] position = rsp.devices.get(0).position.split(",");
        assertEquals("37.56650", position[0]);
        double east = Double.parseDouble(position[1]) - 126.978;
        assertTrue(east > 0.001 && east < 0.01);
    }

    @Test
    public void managerListWithoutServerWarns() throws Exception {
        Activity from = loginScreen();
        assertNull(login(from, "manager1", "mana1234!"));
        // The server is stopped after login, so the manager's device list request fails.
        mServer.stop();
        ActivityController<RInfraManaMain> mainCtl = Robolectric.buildActivity(RInfraManaMain.class, started(from, RInfraManaMain.class)).setup();
        RInfraManaMain main = mainCtl.get();
        // The user leaves before the reply: the warning still goes on the screen's own window.
        main.finish();
        TestDvr.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.rinfra_server_warning), shadowOf(warning).getMessage().toString());
        // The dialog's base context is the finishing screen itself.
        assertSame(main, ((ContextWrapper) warning.getContext()).getBaseContext());
        assertEquals(0, ((ListView) main.findViewById(R.id.rinfra_list)).getAdapter().getCount());
        // Once the screen is gone, a late warning has no window and is not shown.
        mainCtl.pause().stop().destroy();
        // A warning raised after destroy creates no new dialog, so the latest one stays the same.
        main.mAlert.warningAlert(main.getString(R.string.rinfra_server_warning));
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loginShowsManualNoticeThenNewestNotice() throws Exception {
        Activity from = loginScreen();
        assertNull(login(from, "subscriber1", "subs1234!"));
        RInfraSiteList siteList = Robolectric.buildActivity(RInfraSiteList.class, started(from, RInfraSiteList.class)).setup().get();
        // The site list first starts the manual notice screen for a result.
        ShadowActivity.IntentForResult manual = shadowOf(siteList).getNextStartedActivityForResult();
        assertEquals(RInfraManualNotice.class.getName(), manual.intent.getComponent().getClassName());
        shadowOf(siteList).clearNextStartedActivities();

        // The page's onload alert shows the notice name; its OK puts the tooltip by the back button.
        RInfraManualNotice notice = Robolectric.buildActivity(RInfraManualNotice.class, manual.intent).setup().get();
        WebView web = notice.findViewById(R.id.webview);
        // The alert result has an empty handler; only the dialog the screen shows matters here.
        shadowOf(web).getWebChromeClient().onJsAlert(web, null, "Manual notice", new JsResult(result -> { }));
        press(ShadowAlertDialog.getLatestAlertDialog());
        ViewGroup top = notice.findViewById(R.id.notice_top_layout);
        // The tooltip is added as a second child of the top layout.
        assertEquals(2, top.getChildCount());
        assertEquals("클릭 시 종료 됩니다.", ((TextView) top.getChildAt(1)).getText().toString());

        // After ten seconds the tooltip is removed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, top.getChildCount());

        // Back sets RESULT_OK, and delivering that result makes the site list start the newest
        // notice.
        notice.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(notice).getResultCode());
        shadowOf(siteList).receiveResult(manual.intent, Activity.RESULT_OK, shadowOf(notice).getResultIntent());

        RInfraNotice newest = Robolectric.buildActivity(RInfraNotice.class, started(siteList, RInfraNotice.class)).setup().get();
        String page = shadowOf((WebView) newest.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // The notice page's image URL is built from the server's host and port, using notice 2,
        // the first one in the login reply.
        assertTrue(page, page.contains("http://127.0.0.1:" + mServer.getPort() + "/infra/notice/2.png"));
    }
}
