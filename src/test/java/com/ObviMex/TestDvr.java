package com.ObviMex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ObviMex.site.DvrSite;
import com.ObviMex.site.DvrSiteList;
import com.ObviMex.site.SiteListActivity;
import com.valroro.sdk.DvrManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the app's singletons outlive a Robolectric test, so {@link #reset()} drops them;
 * {@link #openViewer()} starts the viewer from the launcher on the engine stand-in's simulated DVR.
 */
public final class TestDvr {
    /** The simulated DVR's default account (stubs/dvr.properties). */
    public static final String ID = "admin";
    public static final String PW = "00000";

    private TestDvr() {
    }

    /** Drops the process-wide singletons that hold a previous test's Context or state. */
    public static void reset() {
        DvrManager dvrManager = DvrManager.getInstance();
        dvrManager.setDvrManagerListener(null);
        if (dvrManager.getDvrHandle() >= 0) {
            dvrManager.stopDvr();
        }
        clear(RappManager.class, "mInstanceRappManager");
        clear(DvrSiteList.class, "mInstance");
        clear(DvrNetioActivity.DvrExtIoData.class, "mInstance");
        // Package flags are static and only ever set: back to "no package yet".
        RappManager.mPackage = -1;
        RappManager.mUseRinfra = false;
        RappManager.mEnableOSS = false;
        RappManager.mEnableAS = false;
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static DvrSite site(String pw) {
        DvrSite site = new DvrSite();
        site.m_strName = "Test DVR";
        site.m_strIP = "127.0.0.1";
        site.m_iPort = 9000;
        site.m_strID = ID;
        site.m_strPW = pw;
        return site;
    }

    /** Stores the site, taps it in the launcher and builds the viewer that the tap starts. */
    public static ActivityController<DvrViewActivity> openViewer(DvrSite site) {
        return openViewer(site, RappManager.PACKAGE_SMARTEYES_PRO);
    }

    /** As {@link #openViewer(DvrSite)}, in the build of another package (RappManager.PACKAGE_*). */
    public static ActivityController<DvrViewActivity> openViewer(DvrSite site, int packageId) {
        reset();
        DvrSiteList.getInstance(RuntimeEnvironment.getApplication()).AddDVR(site, RuntimeEnvironment.getApplication());
        Activity launcher = Robolectric.buildActivity(SiteListActivity.class).setup().get();
        RappManager.getInstance().setPackage(packageId, launcher);
        ListView list = launcher.findViewById(R.id.site_list);
        shadowOf(list).performItemClick(list.getCount() - 1);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(DvrViewActivity.class, intent).setup();
    }

    /** Opens the viewer on the simulated DVR and waits until it is connected. */
    public static ActivityController<DvrViewActivity> openViewer() {
        ActivityController<DvrViewActivity> controller = openViewer(site(PW));
        waitFor(() -> controller.get().isDvrConnected());
        return controller;
    }

    /**
     * Points the engine stand-in at a copy of stubs/dvr.properties with extra lines (later keys win)
     * and a line of its own, so that the DVR starts from a fresh state at the next connect.
     * Clear the system property "dvr.properties" after the test.
     */
    public static void dvrProperties(String... lines) throws IOException {
        File file = File.createTempFile("dvr", ".properties");
        file.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("stubs/dvr.properties")), StandardCharsets.ISO_8859_1)
                + "\nrun=" + System.nanoTime() + "\n" + String.join("\n", lines) + "\n";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty("dvr.properties", file.getPath());
    }

    /** The view as drawn now. */
    public static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Runs the main looper until the condition holds; events come from the engine's own thread. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
