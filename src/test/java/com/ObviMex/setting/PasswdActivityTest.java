/*
 * Checks the password lock end to end under Robolectric. With the lock turned on in the default
 * preferences, starting the site list launches PasswdActivity. The lock turns away a wrong and an
 * empty password with their alerts, and accepts the right one by finishing. The launcher, resumed
 * afterwards, starts nothing further.
 */
package com.ObviMex.setting;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.TestDvr;
import com.ObviMex.site.SiteListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasswdActivityTest {

    /**
     * Types passwd and taps OK, then returns null if the lock is finishing (accepted), else the
     * text of the newest alert dialog, which is how a refusal is read.
     */
    private static String enter(PasswdActivity lock, String passwd) {
        ((EditText) lock.findViewById(R.id.passwd_edit)).setText(passwd);
        lock.findViewById(R.id.passwd_ok).performClick();
        return lock.isFinishing() ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void lockOpensWhileOnAndTakesOnlyTheRightPassword() {
        TestDvr.reset();
        // mPasswdCount is a static field and lives across tests, so it is zeroed before this one
        // starts.
        RappManager.mPasswdCount = 0;
        // commit() writes at once, so the lock is on with password 1234 before the launcher is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("passwd_enalbe", true).putString("passwd_change", "1234").commit();

        ActivityController<SiteListActivity> launcher = Robolectric.buildActivity(SiteListActivity.class).setup();
        // The launcher's setup must have started the lock as its next activity, and that intent is
        // reused to build the lock itself.
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(PasswdActivity.class.getName(), intent.getComponent().getClassName());
        PasswdActivity lock = Robolectric.buildActivity(PasswdActivity.class, intent).setup().get();
        // Pausing and stopping the launcher matches it being covered by the lock.
        launcher.pause().stop();

        assertEquals(lock.getString(R.string.passwd_incorrect), enter(lock, "9999"));
        // An empty entry gets its own message rather than the wrong-password one.
        assertEquals(lock.getString(R.string.no_password), enter(lock, ""));
        assertNull(enter(lock, "1234"));

        // back on the launcher, no lock again
        launcher.restart().resume();
        // After the right password, coming back to the launcher starts no activity, so the lock
        // does not show again.
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    }
}
