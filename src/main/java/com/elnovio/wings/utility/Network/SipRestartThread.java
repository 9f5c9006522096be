/*
 * Runs on its own thread for NetworkChangeReceiver. It starts the SIP service when it is not
 * running and then broadcasts a request to register again. It reads the context that the receiver
 * stored before starting the thread.
 */
package com.elnovio.wings.utility.Network;

import android.content.ComponentName;
import android.content.Intent;

import com.elnovio.wings.request.PingService;
import com.normetix.service.SipService;

final class SipRestartThread extends Thread {
	final NetworkChangeReceiver receiver;
	SipRestartThread(NetworkChangeReceiver receiver, String threadName) {
		super(threadName);
		this.receiver=receiver;
	}

	public void run() {
		try{
			PingService.log("NetworkChangeReceiver : OnReceive StartSipService Instance Check");
			if(!SipService.isRunning()){
				// The action is scoped to this app's package and carries a PingService component
				// under "outgoing_activity".
				Intent sipService = new Intent("com.elnovio_wings.service.SipService");
				sipService.setPackage(receiver.context.getPackageName());
				sipService.putExtra("outgoing_activity", new ComponentName(receiver.context, PingService.class));
				receiver.context.startService(sipService);
			}

			try {
				// Sent even when the service was only just started above. A failure here is caught
				// separately, so it is logged without affecting the start.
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
