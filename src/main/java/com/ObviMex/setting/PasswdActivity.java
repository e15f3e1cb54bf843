/*
 * Locks the app behind the stored password. The OK button compares the typed text with
 * RappManager's mPrefPasswdChange and reports an empty or wrong entry in a dialog. On a match it
 * calls RappManager.passwdSuccess and closes.
 */
package com.ObviMex.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ObviMex.R;
import com.ObviMex.RappManager;

/**
 * The app lock that RappManager.activityStart opens while the preference passwd_enalbe is on.
 * The right password releases it; Back leaves the app instead of showing the locked screen.
 */
public class PasswdActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passwd);

        findViewById(R.id.passwd_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passwd = ((EditText) findViewById(R.id.passwd_edit)).getText().toString();
                // An empty entry gets its own message, and the else-if chain means a blank field
                // is never compared with the stored value.
                if (passwd.length() == 0) {
                    showWarning(R.string.no_password);
                } else if (!passwd.equals(RappManager.getInstance().mPrefPasswdChange)) {
                    showWarning(R.string.passwd_incorrect);
                } else {
                    RappManager.passwdSuccess();
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes all activities of this task with the same affinity, so backing out
        // cannot reveal the screens the lock was covering.
        finishAffinity();
    }

    /**
     * Clears the field so each retry starts empty, then shows the given message in an OK-only
     * dialog built by RappManager.makeAlert.
     */
    private void showWarning(int msgId) {
        ((EditText) findViewById(R.id.passwd_edit)).setText("");
        RappManager.makeAlert(this).setTitle(R.string.warning).setMessage(msgId).setPositiveButton(R.string.ok, null).show();
    }
}
