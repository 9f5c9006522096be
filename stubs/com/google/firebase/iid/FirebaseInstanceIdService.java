// Stand-in for Firebase's instance ID service (Firebase SDK, not served): the Service that
// firebase.FirebaseIDService extends. When started it calls onTokenRefresh(), so the app's
// service reads and stores the token of FirebaseInstanceId; it does nothing else.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
