package com.ObviMex;

import android.util.Log;

/**
 * Debug log. Safe to call from any thread.
 */
public class Dlog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
