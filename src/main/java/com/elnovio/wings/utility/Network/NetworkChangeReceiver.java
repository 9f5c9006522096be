/*
 * Handles any broadcast it receives, without filtering on the action. It shows the account
 * notification at once when no network is available, then always schedules a check 15 seconds
 * later. If the network is available at that point, it starts a SipRestartThread and resets the
 * repeating BackgroundAlarm with request code 9001. SipRestartThread reads this receiver's context
 * field.
 */
package com.elnovio.wings.utility.Network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import com.elnovio.wings.request.BackgroundAlarm;
import com.elnovio.wings.utility.AppUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
	Context context;
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// This must be set before the thread starts, because SipRestartThread reads
		// receiver.context.
		this.context = context;
		if(!isNetworkAvailable(this.context)){
			AppUtils.showAccountNotification(context);
		}
		// The delayed check runs whether or not the notification was shown, so a quick reconnect
		// within 15 seconds still restarts SIP.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isNetworkAvailable(NetworkChangeReceiver.this.context)) {
					try{
					new SipRestartThread(NetworkChangeReceiver.this, "StartSip").start();
					}catch(Exception e){
						e.printStackTrace();
					}
					try{
					Intent i = new Intent(NetworkChangeReceiver.this.context, BackgroundAlarm.class);
					// This matches the PendingIntent built below (code 9001, same component), so
					// cancelling here clears the previous schedule.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(NetworkChangeReceiver.this.context, 9001, i, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager pendingAlarm = (AlarmManager) NetworkChangeReceiver.this.context.getSystemService(Context.ALARM_SERVICE);
					pendingAlarm.cancel(pendingIntent);
					}catch (Exception e){
						e.printStackTrace();
					}

					try {
						PendingIntent pendingIntent = PendingIntent.getBroadcast(NetworkChangeReceiver.this.context, 9001, new Intent(NetworkChangeReceiver.this.context, BackgroundAlarm.class),
								PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager manager = (AlarmManager) NetworkChangeReceiver.this.context.getSystemService(Context.ALARM_SERVICE);
						int interval = 280000;
						// Fires immediately, then every 280000 ms (4 min 40 s), and wakes the
						// device each time.
						manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval,
								pendingIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, 15 * 1000);
	}
	/**
	 * Has no try block, unlike the MyReceiver version, so an exception from ContextStateChecker
	 * reaches onReceive or the runnable.
	 */
	static boolean isNetworkAvailable(Context context) {
		ContextStateChecker contextStateChecker = new ContextStateChecker(context);
		if (contextStateChecker.isAvailable()) {
			return true;
		}
		return false;
	}
}
