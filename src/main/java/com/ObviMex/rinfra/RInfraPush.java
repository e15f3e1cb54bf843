package com.ObviMex.rinfra;

import android.content.Context;

import com.ObviMex.RappManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Holds the push token (mRegId) that the infra server sends notifications to. The push service
 * hands it over after the first getInstance; push counts as enabled in infra builds once it is
 * held.
 */
public class RInfraPush {
    public static String mRegId = null;

    private static RInfraPush mInstance = null;
    private Context mContext;

    private RInfraPush(Context context) {
        mContext = context.getApplicationContext();
        FirebaseApp.initializeApp(mContext);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    mRegId = task.getResult();
                    // A token that arrives after the login is synced here; before the login
                    // requestSyncPush sends nothing.
                    RInfraCommon.getInstance().requestSyncPush(mContext);
                }
            }
        });
    }

    public static RInfraPush getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RInfraPush(context);
        }
        return mInstance;
    }

    public boolean enablePush() {
        return RappManager.mUseRinfra && mRegId != null;
    }
}
