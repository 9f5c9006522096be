/*
 * Handles every broadcast delivered to it, with no check of the intent's action. It logs, starts
 * PingService, then cancels and re-sets the shared BackgroundAlarm (request code 9001) to repeat
 * every 280000 ms as a wakeup alarm on elapsed realtime. This replaces whatever period
 * MyApplication or AlarmScheduler set last.
 */
package com.elnovio.wings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.elnovio.wings.request.BackgroundAlarm;
import com.elnovio.wings.request.PingService;

public class MyBootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {

    PingService.log("MyBootReceiver : OnReceive");
    Intent intentService = new Intent(context, PingService.class);
    // The service start comes before the alarm work and is not inside either try block, so alarm
    // failures cannot stop it.
    context.startService(intentService);


    try {
      Intent myIntent = new Intent(context, BackgroundAlarm.class);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
        9001, myIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
      am.cancel(pendingIntent);
    } catch (Exception e) {
      e.printStackTrace();
    }


    try {
      Intent myIntent = new Intent(context, BackgroundAlarm.class);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
        9001, myIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
      // The first trigger is the current elapsed time, then every 280000 ms, which is four minutes
      // forty seconds.
      am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
        280000L,
        pendingIntent);
    } catch (Exception e) {
      e.printStackTrace();

    }
  }

}
