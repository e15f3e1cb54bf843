package com.ObviMex.push;

import android.content.Context;

import com.ObviMex.RappManager;

/**
 * Stand-in for the push service: it only tells whether this build offers push (a push server is
 * set for the package). Registering a DVR with a push server is not part of this build.
 */
public class DvrPush {
    private static DvrPush mInstance = null;

    public static DvrPush getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DvrPush();
        }
        return mInstance;
    }

    public boolean enablePush() {
        return RappManager.mPushServer != null && RappManager.mPushServer.length() > 0;
    }
}
