/*
 * Brings itself to the foreground with a low-importance notification and then starts
 * UploadAsyncTask. It returns START_NOT_STICKY, so the system does not restart the service if it
 * is killed.
 */
package com.brivafen.sitetracker.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.brivafen.sitetracker.R;

/**
 * Started by UploadAlarmService's alarm: in the foreground, with a notification, it runs
 * UploadAsyncTask, which sends what was saved offline.
 */
public class UploadService extends Service {

    static final String CHANNEL = "upload";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder = new Notification.Builder(this);
        // From Android 8 a notification needs a channel, so the channel is created and the builder
        // rebuilt with it; older versions keep the plain builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Uploads", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL);
        }
        startForeground(1, builder.setContentTitle(getString(R.string.app_name))
                .setContentText("Sending saved data")
                .setSmallIcon(R.drawable.arrow)
                .build());
        new UploadAsyncTask(this).execute();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }
}
