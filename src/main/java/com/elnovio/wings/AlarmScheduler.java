/*
 * On the first getInstance call, cancels any pending BackgroundAlarm broadcast, sets a repeating
 * wakeup alarm on elapsed realtime every five minutes, and starts PingService. Later calls only
 * return the same instance. MyApplication and MyBootReceiver use the same intent target and
 * request code 9001, so each of them cancels or replaces this one alarm.
 */
package com.elnovio.wings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.elnovio.wings.request.BackgroundAlarm;
import com.elnovio.wings.request.PingService;

/**
 * Schedules the repeating background alarm and starts the ping service once
 * per process.
 */
public final class AlarmScheduler {
  private static AlarmScheduler instance;

  /**
   * Set only on the first call; contexts passed later are ignored.
   */
  private static Context context;

  /**
   * Singleton, private constructor.
   */
  private AlarmScheduler() {
  }

  /**
   * Get the alarm scheduler instance.
   *
   * @return the instance
   */
  public static synchronized AlarmScheduler getInstance(Context context) {
    if (instance == null) {
      instance = new AlarmScheduler();
      AlarmScheduler.context = context;
      try {
        Intent intent = new Intent(context, BackgroundAlarm.class);
        // The same component and request code give a PendingIntent matching earlier ones, so
        // cancel removes an alarm set by any of the three scheduling classes.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
          9001, intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        am.cancel(pendingIntent);

      } catch (Exception e) {
        e.printStackTrace();
      }


      try {
        Intent intent = new Intent(context, BackgroundAlarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
          9001, intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The first trigger is the current elapsed time, then repeats every 5*60*1000 = 300000 ms.
        // Cancel and set sit in separate try blocks, so a failure in one does not skip the other.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
          5 * 60 * 1000,
          pendingIntent);
      } catch (Exception e) {
        e.printStackTrace();

      }


      // Runs even if both alarm steps threw.
      Intent intentService = new Intent(context, PingService.class);
      context.startService(intentService);
    }
    return instance;
  }


}
