package com.brivafen.sitetracker.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * Keeps the alarm and its PendingIntent in static fields so stop() can cancel the same alarm that
 * start() scheduled.
 */
public class UploadAlarmService {

    private static AlarmManager am;
    private static PendingIntent uploadIntent;

    public static void start(Context context) {
        try {
            long firstTime = SystemClock.elapsedRealtime();
            // Request code 0 and only the immutability flag (required by the manifest's target),
            // so repeated start() calls resolve to the same PendingIntent for UploadService.
            uploadIntent = PendingIntent.getForegroundService(context, 0, new Intent(context, UploadService.class), PendingIntent.FLAG_IMMUTABLE);
            am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // repeat every minute
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 60000L, uploadIntent);
        } catch (Exception e) {
            Log.v("CellInfo", "Exception while start the PostingAlarmService at: " + e.getMessage());
        }
    }
    public static void stop(Context context)
    {
        try {
            // If start() never ran, am is null, and the resulting exception is caught and logged
            // here.
            am.cancel(uploadIntent);
        } catch (Exception e) {
            Log.v("CellInfo", "Exception while stop the PostingAlarmService at: " + e.getMessage());
        }
    }
}
