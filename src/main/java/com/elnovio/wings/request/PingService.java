/*
 * Runs as a started, unbound service. Every onStartCommand checks SipService.isRunning() and the
 * exit preference, and only when both allow it starts SipService through its action, limited to
 * this package. Returning START_STICKY makes the system recreate it after a kill, which repeats
 * the check.
 */
package com.elnovio.wings.request;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.utility.AppPreferences;
import com.normetix.service.SipService;

/**
 * Keep-alive service started by the alarm, at boot and by AlarmScheduler: on each start it starts
 * SipService when that is not running, unless the user chose Exit (exit_all_services "yes").
 */
public class PingService extends Service {
    private static final String TAG = "PingService";

    /**
     * Shared with BackgroundAlarm so both log under the PingService tag.
     */
    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Binding is not offered; the service can only be started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The instance is set up with this service before the static getString below, the same
            // order WingsRequest and CallLogDetailFragment use.
            AppPreferences.getInstance(this);
            if (!SipService.isRunning() && !"yes".equalsIgnoreCase(AppPreferences.getString(AppConfig.exitAllServicesKey))) {
                log("PingService : starting SipService");
                Intent sipService = new Intent("com.elnovio_wings.service.SipService");
                // Limiting the action intent to this package makes it explicit, which startService
                // requires for service intents on current Android releases.
                sipService.setPackage(getPackageName());
                sipService.putExtra("outgoing_activity", new ComponentName(this, PingService.class));
                startService(sipService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the process is killed the system recreates the service and calls onStartCommand
        // again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }
}
