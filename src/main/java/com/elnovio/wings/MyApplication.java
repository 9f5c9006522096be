/*
 * Reschedules the shared BackgroundAlarm whenever the process attaches its base context, which
 * happens before onCreate. It cancels the PendingIntent with request code 9001, then sets a
 * repeating wakeup alarm on elapsed realtime every 120000 ms. AlarmScheduler and MyBootReceiver
 * replace the same alarm with other periods, so the last one to run sets the period in force.
 */
package com.elnovio.wings;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.elnovio.wings.request.BackgroundAlarm;

public class MyApplication extends Application {

  public final String tag = "MyApplication";

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    Log.d(tag, "Woke up");
    // Uses base because it is the context handed in here. Cancel and set are in separate try
    // blocks, so one failing still lets the other run.
    try {
      Intent intent = new Intent(base, BackgroundAlarm.class);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(base,
        9001, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager am = ((AlarmManager) base.getSystemService(Context.ALARM_SERVICE));
      am.cancel(pendingIntent);

    } catch (Exception e) {
      e.printStackTrace();
    }


    try {
      Intent intent = new Intent(base, BackgroundAlarm.class);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(base,
        9001, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager am = ((AlarmManager) base.getSystemService(Context.ALARM_SERVICE));
      // The first trigger is the current elapsed time; 120000 ms is two minutes.
      am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
        120000L,
        pendingIntent);
    } catch (Exception e) {
      e.printStackTrace();

    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }


}
