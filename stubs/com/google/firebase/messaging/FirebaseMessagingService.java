// Stand-in for Firebase's push message service (Firebase SDK, not served): the Service that
// firebase.MyFirebaseMessagingService extends, with the callback it overrides. No messages
// arrive on this device, so nothing calls it; the service does nothing else.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called when the server dropped messages meant for this device. */
    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
