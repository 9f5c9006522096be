/*
 * Saves the newly issued Firebase instance ID token into the app's default shared preferences
 * under the key firebase_device_token each time the token is refreshed.
 */
package firebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {

    /**
     * Both fields are reassigned on every refresh rather than carried over between calls.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    @Override
    public final void onTokenRefresh() {
        try {

            String token = FirebaseInstanceId.getInstance().getToken();

            Log.d("FirebaseIDService", "GCM Refreshed token: " + token);

            // keep the latest token in the default preferences
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefsEditor = prefs.edit();

            try {
                prefsEditor.putString("firebase_device_token", token);

                // commit writes to storage synchronously before returning; an exception here is
                // only printed, and the token stays unsaved.
                prefsEditor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
