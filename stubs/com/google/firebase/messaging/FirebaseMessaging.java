// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), a push host these
// machines lack: the token is a random one made on first use and kept in the app's preferences,
// so it is unique to the install. No message is ever delivered.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public Task<String> getToken() {
        SharedPreferences pref = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("push_stand_in", 0);
        String token = pref.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString("token", token).commit();
        }
        return new Task<String>(token, null);
    }
}
