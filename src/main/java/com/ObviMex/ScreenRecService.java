/*
 * Runs screen recording as a foreground service. Each start command carries the capture grant in
 * the extras "code" and "data". The service puts itself in the foreground with a low-importance
 * notification and then hands the grant to the shared ScreenRecManager. Bound clients get the
 * running instance through ScreenRecBinder.
 */
package com.ObviMex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class ScreenRecService extends Service {

    public class ScreenRecBinder extends Binder {
        /**
         * Returns the service object itself, usable by clients bound in the same process.
         */
        ScreenRecService getService() {
            return ScreenRecService.this;
        }
    }

    private final IBinder binder = new ScreenRecBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.d("bcwtest","################################### ScreenRecService onDestroy\n");
        super.onDestroy();
        // Removes the foreground notification along with the foreground state.
        stopForeground(true);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("bcwtest","################################### ScreenRecService onCreate\n");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("bcwtest","################################### ScreenRecService onStartCommand\n");
        // A restart by the system brings no intent and so no capture grant: nothing to record.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
    	// Foreground status is set before recording starts, since newer Android versions allow a
    	// media projection only from a foreground service of that type.
    	createNotificationChannel();
		// A missing code becomes -1.
		int code = intent.getIntExtra("code", -1);
		Intent data = (Intent)intent.getParcelableExtra("data");
        ScreenRecManager.getInstance().start(this, code, data);
        // The base implementation asks for a sticky restart, which is how the null intent handled
        // above can arrive.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void createNotificationChannel() {
        // Below Android O no channel is created and no foreground call is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chann = 
            		new NotificationChannel("screen_rec", "Screen Rec", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(chann);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "screen_rec").setAutoCancel(true).setWhen(System.currentTimeMillis()).setContentTitle(getString(R.string.screen_rec)).setSmallIcon(R.drawable.icon_screenrec_select);
            Notification noti = builder.build();
            // Above TIRAMISU the service type must be named and the media-projection foreground
            // permission must be granted. Without it the service stops itself and no notification
            // is shown, while onStartCommand still goes on to start the recorder.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU)
            {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION) == PackageManager.PERMISSION_GRANTED)
                {
                    startForeground(101, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                } else {
                    stopSelf(); // Stop the service if permission is not granted
                    Log.e("bcwtest", "Media Projection permission not granted. Stopping service.");
                }
            }
            else {
                startForeground(101, noti);
            }
        }
	}
}
