/*
 * Bound service whose binder returns the service instance itself, so clients in the same process
 * call its methods directly. Each lifecycle callback only logs. Because onUnbind returns true, the
 * system calls onRebind when a new client binds after all earlier clients have unbound.
 */
package com.elnovio.wings.contact.syncing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Service that provides local binding for contact sync operations.
 */
public class ContactSyncingService extends Service {
    private static String TAG = "BoundService";
    private IBinder binder = new LocalBinder();

    /**
     * Hands bound clients this service.
     */
    public final class LocalBinder extends Binder {
        public ContactSyncingService getService() {
            return ContactSyncingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "in onBind");
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "in onUnbind");
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "in onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "in onDestroy");
    }
}
