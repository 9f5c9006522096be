/*
 * Handles Firebase messaging events; when pending messages were deleted on the server, it fetches
 * the AlarmScheduler instance with this service as context and prints any exception thrown.
 */
package firebase;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.elnovio.wings.AlarmScheduler;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    boolean serviceBound = false;
    /**
     * Built without a Looper, so it is tied to the thread that creates this service.
     */
    Handler handler = new Handler();

    @Override
    public final void onDeletedMessages() {
        try {
            AlarmScheduler.getInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both callbacks only log at error level and change no state, including serviceBound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("FCM Service", "called onServiceConnected()");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Log.e("FCM Service", "called onServiceDisconnected()");
        }
    };
}
