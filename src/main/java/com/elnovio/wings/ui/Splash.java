/*
 * Launch screen that prepares app-wide services and then waits for nine runtime permissions before
 * sending the user to language selection or the main tabs. onCreate resets two stored preference
 * values, sets up the image loader, seeds circle rows when there are none, clears notifications
 * and reschedules a repeating broadcast alarm, then posts a one-second delayed call to
 * requestAppPermissions. On Android 6 and later that call requests the permissions with code 200.
 * onRequestPermissionsResult then navigates, shows a retry dialog or opens the app's system
 * settings page; below Android 6 navigation happens directly. Of the public static fields, only
 * loadedCallInfoCount is touched here, reset in onCreate.
 */
package com.elnovio.wings.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.MessageRecord;
import com.elnovio.wings.request.BackgroundAlarm;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.crashlytics.android.Crashlytics;
import com.normetix.api.SipProfile;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Implements View.OnClickListener so that a delivered click restarts the permission flow instead
 * of navigating directly.
 */
public class Splash extends Activity implements View.OnClickListener {

    public static boolean permissionCheck = true;
    public static int mode = -1;
    public static boolean enabled = true;
    /**
     * Set back to 0 at the end of every successful onCreate.
     */
    public static int loadedCallInfoCount = 0;
    public static boolean syncDone = false;
    /**
     * 1 * 1 * 1000 = 1000 ms, the delay between onCreate and the first permission request.
     */
    private static int splashDelayMillis = 1 * 1 * 1000;
    public static HashMap<String, Integer> permissionStatuses = new HashMap<String, Integer>();
    public static LinkedHashMap<String, ArrayList<MessageRecord>> accountsByGroup = new LinkedHashMap<>();
    int retryRequestCode = 1002;
    /**
     * Assigned from the default shared preferences in onCreate and stays null before that.
     */
    SharedPreferences prefs;

    /**
     * Returns true only when all nine permission checks equal PERMISSION_GRANTED; a single denied
     * permission gives false. It checks the same nine permissions that requestAppPermissions asks
     * for.
     */
    public static boolean hasAllPermissions(Context context) {

        int camera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        int readcontacts = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        int writecontacts = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS);
        int readphone = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        int call = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        int sip = ContextCompat.checkSelfPermission(context, Manifest.permission.USE_SIP);
        int rec = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        int readStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (camera == PackageManager.PERMISSION_GRANTED && readcontacts == PackageManager.PERMISSION_GRANTED
                && writecontacts == PackageManager.PERMISSION_GRANTED
                && readphone == PackageManager.PERMISSION_GRANTED && call == PackageManager.PERMISSION_GRANTED
                && sip == PackageManager.PERMISSION_GRANTED
                && readStorage == PackageManager.PERMISSION_GRANTED
                && writeStorage == PackageManager.PERMISSION_GRANTED && rec == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private void navigateToNextScreen() {
        try {

            // Projection columns passed to SipProfile.getAccounts.
            String[] proj = {"id", "acc_id", "active", "display_name", "wizard"};
            ArrayList<SipProfile> accountList = SipProfile.getAccounts(this, true, proj);

            // Drops profiles whose field v is blank or reads "null"; the + "" turns a null field
            // into the string "null", so null is caught too. After a removal i is decremented so
            // the element that moved into slot i is checked: for [a, "", b], "" is removed at i=1,
            // i drops to 0, then the loop checks b at 1.
            for (int i = 0; i < accountList.size(); i++) {
                String profileName = accountList.get(i).v + "";
                profileName = profileName.trim();
                if (profileName.length() == 0 || profileName.equalsIgnoreCase("null")) {
                    accountList.remove(i);
                    i--;
                }
            }


            AppPreferences appPreferences = AppPreferences.getInstance(this);
            // Deactivated accounts are added back by looking up their B field in the map stored
            // under "wings_accounts", which is re-read on every pass. An id that is missing from
            // the map adds null, which still counts toward the size check below.
            ArrayList<SipProfile> deactivateProfileList = appPreferences.getProfileList("deactivated_accounts");
            for (int k = 0; k < deactivateProfileList.size(); k++) {

                String acc_id = deactivateProfileList.get(k).B;
                HashMap<String, SipProfile> allProfileMap = appPreferences.getProfileMap("wings_accounts");
                SipProfile temp_account = allProfileMap.get(acc_id);
                accountList.add(temp_account);
            }

            // With no accounts the user goes to language selection; finish() keeps the splash out
            // of the back stack in both branches.
            if (accountList.size() == 0) {
                startActivity(new Intent(this, SelectLanguage.class));
                finish();
            } else {

                // If no language is stored, "en" is written to preferences, but
                // AppConfig.languageCode keeps the empty value read here for this run.
                AppConfig.languageCode = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "");

                if (AppConfig.languageCode.length() == 0) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("language", "en");
                    editor.commit();
                }
                startActivity(new Intent(this, TabsViewPagerFragmentActivity.class));
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * On Android 6 and later this asks for nine permissions with request code 200, and the answer
     * arrives in onRequestPermissionsResult. The array order fixes which grantResults index
     * belongs to which permission.
     */
    public final void requestAppPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // the result is not used; the permissions are always requested
            hasAllPermissions(getApplicationContext());
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);

        } else {
            // Before Android 6, permissions are granted at install time, so the request step is
            // skipped.
            System.out.println();
            navigateToNextScreen();
        }
    }

    @Override
    public void onClick(View v) {
        requestAppPermissions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before the try block, so it is active even if the rest of
        // setup throws.
        Fabric.with(this, new Crashlytics());
        try {
            // The returned instance is not kept; this call comes before the static putString calls
            // that follow it.
            AppPreferences.getInstance(this);
            AppPreferences.putString(AppConfig.exitAllServicesKey, "no");
            AppPreferences.putString(AppConfig.callToNumberKey, "");
            setContentView(R.layout.wings_ui_screen_splash);
            //Set StatusBar Color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppUtils.setStatusBarColor(this, getResources().getString(R.string.status_bar_color));
            }//set up image loader configuration
            // The cache directory passed to the unlimited disk cache and MD5 file naming in the
            // configuration below.
            File cacheDir = StorageUtils.getOwnCacheDirectory(this, "nudeCache");
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .threadPriority(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCache(new UnlimitedDiskCache(cacheDir))
                    .diskCacheSize(50 * 1024 * 1024)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .writeDebugLogs()
                    .build();
            // The global ImageLoader must be initialized before any screen uses it to load images.
            ImageLoader.getInstance().init(config);

            WingsDatabaseHelper mdh = new WingsDatabaseHelper(this);

            // Seeding only when the circle count is 0 stops relaunches from inserting the circles
            // again.
            if (mdh.getCircleCount() == 0)
                mdh.seedWingsCircles();

            // The Handler uses this thread's looper, so after 1000 ms the permission request runs
            // on the main thread and the splash layout stays visible at least that long.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestAppPermissions();
                }
            }, splashDelayMillis);


            // Removes every notification this app has posted.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();

            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            try {
                // Cancels any alarm that matches request code 9001 and this intent. It has its own
                // try so that a failure here does not stop the scheduling below.
                Intent intent = new Intent(getApplicationContext(), BackgroundAlarm.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 9001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 2 * 60 * 1000 = 120,000 ms, which is two minutes.
            int minute_time = 2 * 60 * 1000;

            try {
                Intent intent = new Intent(getApplicationContext(), BackgroundAlarm.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 9001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // The first trigger is the current elapsed time, so the broadcast fires at once
                // and then every two minutes, waking the device. It uses the same request code and
                // intent as the cancel above.
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), minute_time, pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }


            loadedCallInfoCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 200 is handled; other codes are ignored.
        if (requestCode == 200) {
            try {
                // An empty result array, which Android delivers when a request is interrupted,
                // does nothing, so the user stays on the splash.
                if (grantResults.length > 0) {
                    boolean CameraPermission = false;
                    boolean ReadcontactPermission = false;
                    boolean WritecontactPermission = false;
                    boolean ReadPhonePermission = false;
                    boolean CallPermission = false;
                    boolean SipPermission = false;
                    boolean reccordPermission = false;
                    boolean ReadStoragePermission = false;
                    boolean WriteStoragePermission = false;
                    // The indices follow the array order in requestAppPermissions: 0 camera
                    // through 5 SIP, 6 record audio, 7 read storage and 8 write storage. The array
                    // must therefore hold nine entries.
                    CameraPermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    ReadcontactPermission = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                    WritecontactPermission = (grantResults[2] == PackageManager.PERMISSION_GRANTED);
                    ReadPhonePermission = (grantResults[3] == PackageManager.PERMISSION_GRANTED);
                    CallPermission = (grantResults[4] == PackageManager.PERMISSION_GRANTED);
                    SipPermission = (grantResults[5] == PackageManager.PERMISSION_GRANTED);
                    ReadStoragePermission = (grantResults[7] == PackageManager.PERMISSION_GRANTED);
                    WriteStoragePermission = (grantResults[8] == PackageManager.PERMISSION_GRANTED);
                    reccordPermission = (grantResults[6] == PackageManager.PERMISSION_GRANTED);

                    // Navigation happens only when all nine are granted.
                    if (!(CameraPermission && WritecontactPermission && ReadcontactPermission && ReadPhonePermission && CallPermission && SipPermission && ReadStoragePermission && WriteStoragePermission && reccordPermission)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // shouldShowRequestPermissionRationale is true for a permission denied
                            // without "don't ask again". If any of them is true, the retry dialog
                            // is shown instead of opening settings.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS) || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) || shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE) || shouldShowRequestPermissionRationale(Manifest.permission.USE_SIP) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {

                                // Pressing OK requests the permissions again with code 200, so the
                                // answer comes back into this method.
                                DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int i) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(new String[]
                                                        {Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.USE_SIP, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                                                    200);
                                        }
                                    }
                                };
                                new AlertDialog.Builder(this).setMessage("You need to allow access to both the permissions").setPositiveButton("OK", retryListener).create().show();
                                // shows prompt
                            } else {
                                // When no permission can be asked for again, the user is sent to
                                // this app's details page in system settings. NO_HISTORY and
                                // EXCLUDE_FROM_RECENTS keep that page out of the back stack and
                                // the recent-apps list.
                                Toast.makeText(this, "Please Enable All Permission.", Toast.LENGTH_SHORT).show();
                                Intent in = new Intent();
                                in.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                in.addCategory(Intent.CATEGORY_DEFAULT);
                                in.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                in.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(in);
                            }
                        }
                    } else {
                        navigateToNextScreen();
                    }
                }
            } catch (Exception e) {
                // Any exception while handling results is printed and leaves the user on the
                // splash.
                e.printStackTrace();
            }
        }
    }
}
