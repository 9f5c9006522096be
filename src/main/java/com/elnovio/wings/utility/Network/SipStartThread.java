/*
 * Runs on its own thread for MyReceiver and does the same work as SipRestartThread. It starts
 * SipService when it is not running, then broadcasts a request to register again. Its context
 * comes from the MyReceiver field that onReceive set.
 */
package com.elnovio.wings.utility.Network;

import android.content.ComponentName;
import android.content.Intent;

import com.elnovio.wings.request.PingService;
import com.normetix.service.SipService;

final class SipStartThread extends Thread {
	final MyReceiver receiver;
	SipStartThread(MyReceiver receiver, String threadName) {
		super(threadName);
		this.receiver=receiver;
	}

	public void run() {
		try{
			PingService.log("My Receiver : OnReceive StartSipService Instance Check");
			if(!SipService.isRunning()){
				// Targets this app's package and passes a PingService component as the
				// "outgoing_activity" extra.
				Intent sipService = new Intent("com.elnovio_wings.service.SipService");
				sipService.setPackage(receiver.context.getPackageName());
				sipService.putExtra("outgoing_activity", new ComponentName(receiver.context, PingService.class));
				receiver.context.startService(sipService);
			}

			try {
				// Broadcast every time, whether or not the service was started. Throwables are
				// caught so the run ends quietly.
				Intent intent = new Intent("com.elnovio_wings.service.ACTION_SIP_REGISTER_AGAIN");
				receiver.context.sendBroadcast(intent);
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}
}
