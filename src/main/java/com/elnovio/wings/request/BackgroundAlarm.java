/*
 * Turns each alarm broadcast straight into a PingService start; PingService decides whether
 * SipService is needed.
 */
package com.elnovio.wings.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the repeating keep-alive alarm (request code 9001): each firing starts PingService,
 * which starts SipService when it is not running.
 */
public class BackgroundAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PingService.log("BackgroundAlarm : OnReceive");
        // startService can throw, for instance when the platform refuses a service start from the
        // background; the error is only logged so the broadcast still finishes normally.
        try {
            context.startService(new Intent(context, PingService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
