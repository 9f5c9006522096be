/*
 * Reacts to connectivity-change broadcasts by restoring the SIP service and a repeating background
 * alarm once the network is back. When the broadcast reports a connection, it waits 15 seconds and
 * checks again through ContextStateChecker. If the network is still up, it starts a
 * SipStartThread, then cancels and re-creates the BackgroundAlarm schedule. When the broadcast
 * reports no connection, it shows the account notification instead. The receiver's context field
 * is shared with SipStartThread, which reads it from another thread.
 */
package com.elnovio.wings.utility.Network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;

import com.elnovio.wings.request.BackgroundAlarm;
import com.elnovio.wings.utility.AppUtils;

public class MyReceiver extends BroadcastReceiver {

	public MyReceiver() {
	}

	/**
	 * Set at the start of every onReceive and read later by the delayed runnable and by
	 * SipStartThread.
	 */
	Context context;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			this.context = context;
			System.out.println(">>>>>>> Internet Broadcast");
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// A network that is still connecting counts as connected here, which is why
			// availability is checked again after the delay.
			boolean isConnected = activeNetInfo != null && activeNetInfo.isConnectedOrConnecting();
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				if (isConnected) {

					// The no-argument Handler posts to the looper of the thread running onReceive,
					// so the runnable fires on that thread 15000 ms later.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isNetworkAvailable(MyReceiver.this.context)) {
								new SipStartThread(MyReceiver.this, "StartSip").start();
								try{
									Intent intent = new Intent(MyReceiver.this.context, BackgroundAlarm.class);
									// Request code 9001 with the same component gives the same
									// PendingIntent as the one scheduled below, so this cancel
									// removes any earlier alarm before it is set again.
									PendingIntent pendingIntent = PendingIntent.getBroadcast(MyReceiver.this.context, 9001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
									AlarmManager pendingAlarm = (AlarmManager) MyReceiver.this.context.getSystemService(Context.ALARM_SERVICE);
									pendingAlarm.cancel(pendingIntent);
								}catch (Exception e){
									e.printStackTrace();
								}
								try{
								PendingIntent pendingIntent = PendingIntent.getBroadcast(MyReceiver.this.context, 9001, new Intent(MyReceiver.this.context, BackgroundAlarm.class),
										PendingIntent.FLAG_UPDATE_CURRENT);
								AlarmManager manager = (AlarmManager) MyReceiver.this.context.getSystemService(Context.ALARM_SERVICE);
								// 280000 ms is 280 seconds, or 4 minutes 40 seconds, between
								// repeats.
								int interval = 280000;
								// The first trigger is the current elapsed time, so the alarm
								// fires at once and wakes the device for each later repeat.
								manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval,
										pendingIntent);
								}catch (Exception e){
									e.printStackTrace();
								}

							}
						}

					}, 15 * 1000);
				} else {
					AppUtils.showAccountNotification(context);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false both when the checker reports no network and when it throws.
	 */
	static boolean isNetworkAvailable(Context context) {
		try {
			ContextStateChecker contextStateChecker = new ContextStateChecker(context);
			if (contextStateChecker.isAvailable()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}
}
