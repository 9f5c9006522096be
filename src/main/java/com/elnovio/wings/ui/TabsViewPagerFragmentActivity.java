/*
 * Hosts the main tabbed screen and routes call requests to a bound SIP service. onCreate sets
 * shared static state (application context, account chooser), installs the tab fragment, loads
 * account states, binds the service and then registers broadcast receivers. Permission broadcasts
 * dispatch by permission name to callNumber, the system dialer or a video call; callNumber and the
 * video path both end in placeCall. Registration broadcasts keep the registered flag and the
 * static profileStates list current, and placeCall checks that list before dialing. Incoming tel,
 * sip, call or imto links are reduced to a dialable number and saved in preferences.
 */
package com.elnovio.wings.ui;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.elnovio.wings.AlarmScheduler;
import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.CallParams;
import com.elnovio.wings.request.WingsRequest;
import com.elnovio.wings.response.ApiResponse;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;
import com.normetix.api.ISipService;
import com.normetix.api.SipConfigManager;
import com.normetix.utils.CallHandlerPlugin;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.widgets.AccountChooserButton;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class TabsViewPagerFragmentActivity extends FragmentActivity {

    /**
     * Set in onCreate from the layout and hidden; placeCall takes its selected account and returns
     * without calling when none is selected.
     */
    public static AccountChooserButton accountChooser;
    /**
     * Null until the service connection is established and again after it drops; placeCall and the
     * plugin callback check it before use.
     */
    public static ISipService sipService;
    /**
     * Application context captured in onCreate; the static messageListener and onNewIntent depend
     * on it, so it must be set before either runs.
     */
    public static Context appContext;
    /** Held only by apps signed as this one: the call requests are sent and taken with it. */
    public static final String CALL_PERMISSION = "com.elnovio.wings.permission.CALL_REQUEST";
    /**
     * Guards the one-time handling of the launch intent in onCreate for this instance.
     */
    boolean firstLaunch = true;
    /**
     * Set by the delayed registration broadcast handler; the permission receiver reads it to
     * decide whether to also request re-registration.
     */
    boolean registered = false;

    /**
     * Last number accepted from a permission broadcast; callNumber resets it to empty before
     * dialing.
     */
    String dialNumber = "";
    String permissionName = "";
    private AppPreferences settingsStore;
    /**
     * Accounts loaded in initReceivers plus the deactivated ones kept in preferences; placeCall
     * refuses any number that an entry's v contains.
     */
    public static ArrayList<SipProfile> sipProfiles=new ArrayList<>();
    /**
     * Only accounts able to place calls, sorted by display name; placeCall treats the account as
     * registered only if some display name occurs in the stored username, so an empty list blocks
     * every call.
     */
    public static ArrayList<SipProfileState> profileStates = new ArrayList<>();


    private BroadcastReceiver registrationReceiver;
    private BroadcastReceiver permissionReceiver;
    private BroadcastReceiver imReceiver;
    BroadcastReceiver forbiddenReceiver;
    FragmentTransaction fragmentTransaction;
    BaseFragment baseFragment;
    /**
     * Binding is asynchronous, so calls placed before onServiceConnected find sipService null and
     * return silently.
     */
    private ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sipService = ISipService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { sipService=null;  }
    };

    /**
     * Static listener; it builds ApiResponse and shows toasts with appContext, so it must not fire
     * before onCreate has assigned that context.
     */
    public static WingsRequest.RequestListener messageListener = new WingsRequest.RequestListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onResult(String apiName, String result) {
            String message="";
            ApiResponse apiResponse = new ApiResponse(appContext, result);
            // A status of "1" counts as success; only SendPushNotification is matched there and it
            // takes no action.
            if (apiResponse.status.equals("1")) {
                switch (apiName) {
                    case "SendPushNotification":
                        break;
                }
            } else {
                try {
                    // On failure only GetUserPermissions shows feedback: the raw result is parsed
                    // as JSON and its message field is toasted, while a parse failure is only
                    // logged.
                    if(apiName.equalsIgnoreCase("GetUserPermissions")){
                        JSONObject jsonObject = new JSONObject(result);
                        message = jsonObject.getString("message");
                        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
         }

        @Override
        public void onError() {

        }
    };

    /**
     * True for two seconds after a first back press the fragment could not handle; a second press
     * in that window exits.
     */
    boolean backPressed;

    /**
     * Creates and registers the three broadcast receivers and then rebuilds sipProfiles; any
     * exception aborts the remaining steps and is only logged, so an early failure leaves later
     * receivers unregistered.
     */
    private void initReceivers() {

        try {

            permissionReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    switch (action) {
                        // Handles a call request: the trimmed mobile extra is the number, and
                        // permission_name picks the call route.
                        case "http://203.0.113.10:8080/GcmDiallerApi/GetUserPermissions":
                            String mobileNo = intent.getStringExtra("mobile");
                            permissionName=intent.getStringExtra("permission_name");
                            mobileNo = mobileNo.trim();
                            // An empty number after trimming shows an alert and places nothing.
                            if(mobileNo.length()==0){
                                AppUtils.showColoredDialog(TabsViewPagerFragmentActivity.this, "Alert", "To make a call please insert number");
                            }else if (mobileNo.length() > 0) {
                                dialNumber = mobileNo;
                                CallParams callParams = new CallParams();
                                // auc: internet call through callNumber; when registered is false,
                                // a re-registration broadcast is also sent after the attempt.
                                if (permissionName.equals("auc")) {
                                    callParams.number = dialNumber;
                                    if (registered) {
                                        callNumber(dialNumber);
                                    } else {
                                        callNumber(dialNumber);
                                        Intent registerService = new Intent("sip_again_registration_s");
                                        sendBroadcast(registerService);
                                    }
                                } else if (permissionName.equals("gsmc")) {
                                    if (dialNumber.contains(",")) {
                                        callNumber(dialNumber);
                                    } else {
                                        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                                        dialIntent.setData(Uri.parse("tel:" + dialNumber));
                                        startActivity(dialIntent);
                                    }
                                } else if (permissionName.equals("vc")) {
                                    Bundle b = new Bundle();
                                    b.putBoolean("opt_call_video", true);
                                    if (AppUtils.isNetworkAvailable(TabsViewPagerFragmentActivity.this)) {
                                        placeCall(b, dialNumber);
                                    }else{
                                        Toast.makeText(TabsViewPagerFragmentActivity.this, "Connectivity Problem!!!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                AppUtils.showColoredDialog(TabsViewPagerFragmentActivity.this, "Alert", "Please dial a valid number");
                            }
                            break;
                    }
                }

            };
            IntentFilter filter = new IntentFilter("http://203.0.113.10:8080/GcmDiallerApi/GetUserPermissions");
            // Registered with CALL_PERMISSION, so the system delivers these broadcasts only from
            // senders holding that permission.
            registerReceiver(permissionReceiver, filter, CALL_PERMISSION, null);

            registrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // The handler uses the main looper the receiver runs on; the work runs 1.5
                    // seconds after the broadcast, reading the intent captured by the closure.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            intent.getAction();
                            String status = intent.getStringExtra("status");
                            // Unregistered empties profileStates so placeCall rejects calls; any
                            // other status reloads states from the provider and marks the activity
                            // registered.
                            if (status.equalsIgnoreCase("Unregistered")) {
                                profileStates.clear();
                                registered=false;
                            } else {
                                loadProfileStates();
                                registered=true;
                            }
                            try {
                                // Page 2 is cast to the keypad fragment to show the status; the
                                // count check and the catch keep a missing or differently typed
                                // page from breaking the receiver.
                                if (baseFragment != null && baseFragment.pagerAdapter != null && baseFragment.pagerAdapter.getCount() > 2) {
                                    ((NewKeypadFragmentView) baseFragment.pagerAdapter.getFragmentAt(2)).setRegistrationState(status);
                                    AppUtils.showAccountNotification(TabsViewPagerFragmentActivity.this);
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }, 1500);
                }
            };
            imReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (baseFragment != null) {
                            // Refreshes the unread badge first, then reloads conversations on page
                            // 0 only when more than two pages exist.
                            baseFragment.updateBadgeCount();

                            if (baseFragment.pagerAdapter != null && baseFragment.pagerAdapter.getCount() > 2) {
                                ((MessageFragment) baseFragment.pagerAdapter.getFragmentAt(0)).loadConversations();

                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            IntentFilter imfilter = new IntentFilter("sip_im_broadcast");
            registerReceiver(imReceiver, imfilter);
            IntentFilter regFilter = new IntentFilter("sip_registration");
            registerReceiver(registrationReceiver, regFilter);
            // Replaces the static list with accounts read from the provider, limited to the listed
            // columns.
            sipProfiles = SipProfile.getAccounts(this, true, new String[]{"id", "acc_id", "active", "display_name", "wizard"});
            for (int i = 0; i < sipProfiles.size(); i++) {
                // Removes entries whose v, as text, is blank or "null"; i is decremented so the
                // element shifted into slot i is also checked.
                if ((sipProfiles.get(i).v+"").trim().length() == 0 || (sipProfiles.get(i).v+"").trim().equalsIgnoreCase("null")) {
                    sipProfiles.remove(i);
                    i--;
                }
            }
            AppPreferences wingsSettings = AppPreferences.getInstance(this);
            // Deactivated accounts are appended back from the wings_accounts map by each entry's B
            // value, so placeCall's self-call check also covers them.
            ArrayList<SipProfile> deactivated_list = wingsSettings.getProfileList("deactivated_accounts");
            for (int i=0;i<deactivated_list.size();i++){
                String key=deactivated_list.get(i).B;
                SipProfile profile =wingsSettings.getProfileMap("wings_accounts").get(key);
                sipProfiles.add(profile);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Rebuilds profileStates from the account status provider, keeping only states that can place
     * calls and sorting them by display name.
     */
    public void loadProfileStates() {
        ArrayList<SipProfileState> tempList = new ArrayList<SipProfileState>();

        Cursor c = getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null, null, null, null);

        if (c != null) {
            try {
                // The cursor is closed in finally even if building a state fails part way; states
                // read before the failure are kept.
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        SipProfileState accountInfo = new SipProfileState(c);
                        if (accountInfo.canPlaceCalls()) {
                            tempList.add(accountInfo);
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.d("THIS_FILE", "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }

        Collections.sort(tempList, SipProfileState.displayNameComparator());

        PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(TabsViewPagerFragmentActivity.this);
        // The static list is replaced only when at least one usable state exists and the
        // icon_in_status_bar preference is on (default true); otherwise the previous list stays,
        // so an empty query does not clear it.
        if (tempList.size() > 0 && prefs.getPreferenceBooleanValue("icon_in_status_bar", true)) {
            profileStates = tempList;
        }
    }
    /**
     * Runs a chain of checks and returns, at most with a toast, at the first failure: own number,
     * service bound, account selected, account not deactivated, account registered. b carries call
     * options and is null when reached from callNumber.
     */
    void placeCall(Bundle b, String showNumber) {
        // The number is refused as a self call when it occurs inside any profile's v, by substring
        // match.
        if (sipProfiles.size()>0) {
            for (SipProfile profile : sipProfiles) {
                if (profile.v.contains(showNumber)) {
                    Toast.makeText(this, "" + AppUtils.getLocalizedString(this, getString(R.string.string_cannot_call_yourself)), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
            try {
                if (sipService == null) {
                    return;
                }
                // Asks the service to register before reading the account choice.
                sipService.ensureRegistered();
                SipProfile account = accountChooser.getSelectedAccount();

                if (account == null) {
                    return;
                }

                Long accId = (long) -1;
                AppPreferences pref = AppPreferences.getInstance(this);

                String userSelectedNumber = pref.getString("ac_username");

                String accIdStr = pref.getString("acc_acc_id");

                // A stored acc_acc_id wins when it is non-blank and not "null", e.g. "5" gives
                // accId 5; otherwise the chooser account's u is used. A non-numeric value throws
                // and is only logged by the outer catch.
                if(accIdStr.trim().length()>0 && !accIdStr.trim().equalsIgnoreCase("null")) {
                    accId = Long.parseLong(accIdStr);
                }else{
                    accId = account.u;
                }

                String userId = pref.getString("ac_username");

                // The stored username is compared against deactivated account names; a match stops
                // the call.
                ArrayList<String> deactivatedAccounts = pref.getProfileNames("deactivated_accounts");
                if (deactivatedAccounts.contains(userId)) {
                    String s = "" + AppUtils.getLocalizedString(this, getString(R.string.string_acc_deactivated));
                    Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
                    return;
                }

                String registerStatus = "Unregistered";
                // Substring match: username "user1234" with display name "1234" counts as
                // registered, and a null display name is tested as "null". With no states the call
                // stops here.
                for (SipProfileState profileState : profileStates) {
                    if(userSelectedNumber.contains(profileState.displayName+"")){
                        registerStatus = "Registered";
                    }
                }
                if (registerStatus.equalsIgnoreCase("Unregistered")) {
                    String s = "" + AppUtils.getLocalizedString(this, getString(R.string.string_account_not_registered));
                    Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
                    return;
                }


                // Zero or above goes straight to the service; -1 falls through both branches and
                // places nothing.
                if (accId < 0) {
                    // Negative ids other than -1 are handed to a call handler plugin
                    if (accId != -1) {
                        CallHandlerPlugin callLauncher = new CallHandlerPlugin(this);
                        // The plugin loads asynchronously; once loaded, its number is passed to
                        // skipNextOutgoingCall and then the plugin's pending intent is fired. A
                        // cancelled intent is ignored and the toast still shows.
                        callLauncher.loadFrom(accId, showNumber, new CallHandlerPlugin.OnLoadListener() {

                            @Override
                            public void onLoad(CallHandlerPlugin callLauncher) {
                                try {
                                    String remoteUri = callLauncher.callNumber;
                                    if (sipService != null && remoteUri != null) {
                                        try {
                                            sipService.skipNextOutgoingCall(remoteUri);
                                        } catch (RemoteException e) {
                                            // Ignore.
                                        }
                                    }
                                    callLauncher.pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }

                                Toast.makeText(TabsViewPagerFragmentActivity.this,"Initiating a Call...", Toast.LENGTH_LONG).show();

                            }
                        });
                        // Sent right after the load starts, before onLoad has run.
                        Intent registerService = new Intent("sip_again_registration_s");
                        sendBroadcast(registerService);
                    }
                } else {
                    try {
                        // The Long id is narrowed to int for the service call; a remote failure
                        // shows a generic error toast.
                        sipService.makeCallWithOptions(showNumber, accId.intValue(), b);
                    } catch (RemoteException e) {
                        Toast.makeText(this, "" + AppUtils.getLocalizedString(this, getString(R.string.string_error)), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    /**
     * Entry point for voice calls: clears the pending dialNumber, refuses without network, then
     * places the call with no extra options.
     */
    public void callNumber(String toDial) {
        dialNumber = "";
        boolean isInternet = AppUtils.isNetworkAvailable(this);
        if (!isInternet) {
            String s = "" + AppUtils.getLocalizedString(this, getString(R.string.string_no_internet_connection));
            Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
            return;
        } else {
            placeCall(null, toDial);
        }

    }

    @Override
    public void onBackPressed() {
      // When the fragment can go back nothing happens here; otherwise a first press arms the
      // two-second exit window and a second press within it finishes normally.
      if (!baseFragment.canGoBack()) {
          if (backPressed
                  && !(baseFragment.canGoBack())) {
              super.onBackPressed();
              return;
          }
          this.backPressed = true;
          Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
          // Disarms after two seconds so a later single press shows the hint again.
          new Handler().postDelayed(new Runnable() {

              @Override
              public void run() {
                  backPressed = false;
              }
          }, 2000);
      }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_layout);
        // Assigned before onNewIntent below, which stores the number through appContext.
        appContext = getApplicationContext();

        try {
            // Handles the launching intent once, and only when it carries extras; a link with no
            // extras is skipped here.
            if (firstLaunch) {
                firstLaunch = false;

                if(getIntent().getExtras()!=null)
                    onNewIntent(getIntent());
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }


        // On every creation, native dialer and call-log integration are turned off, and every
        // network type is enabled for incoming and outgoing calls along with the Wi-Fi lock.
        SipConfigManager.setPreferenceBooleanValue(this, "integrate_with_native_dialer", false);
        SipConfigManager.setPreferenceBooleanValue(this, "integrate_with_native_calllogs", false);
        SipConfigManager.setPreferenceBooleanValue(this, "use_3g_in", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_3g_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_gprs_in", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_gprs_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_edge_in", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_edge_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_wifi_in", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_wifi_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_other_in", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_other_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "lock_wifi", true);
        final int currentApiVersion = Build.VERSION.SDK_INT;
        if(currentApiVersion >= Build.VERSION_CODES.LOLLIPOP){
            AppUtils.setStatusBarColor(this,getResources().getString(R.string.status_bar_color));
        }

            // The tab fragment must exist before initReceivers, whose receivers read baseFragment
            // and its pager.
            baseFragment = new BaseFragment(this);
            fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.tabs_framelayout, baseFragment, "addcontact").commit();



        accountChooser = findViewById(R.id.accountChooserButton);
        accountChooser.setVisibility(View.INVISIBLE);

        settingsStore = AppPreferences.getInstance(this);
        // Loads registration states before the first broadcast arrives so placeCall can work right
        // away.
        loadProfileStates();
        // The explicit package restricts the bind to this app's service, and BIND_AUTO_CREATE
        // creates it if it is not running.
        Intent service = new Intent("com.elnovio_wings.service.SipService");
        service.setPackage(getPackageName());
        bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        initReceivers();
        AppUtils.showAccountNotification(this);
        AlarmScheduler.getInstance(TabsViewPagerFragmentActivity.this);
    }

    @Override
    protected void onDestroy() {
        // Each step has its own null check, and the shared catch lets super.onDestroy always run
        // even if unbinding or unregistering fails.
        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
            }

            if(permissionReceiver!=null){
                unregisterReceiver(permissionReceiver);
            }

            if (registrationReceiver !=null){
                unregisterReceiver(registrationReceiver);
            }
            if (imReceiver != null) {unregisterReceiver(imReceiver);}

        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        System.out.println("***** onNewIntent");
        // Only intents with a data URI are handled; the scheme branches below only log.
        if (intent != null && intent.getData()!=null) {
            String scheme = intent.getData().getScheme();
            if(scheme.startsWith("tel")) {
                System.out.println("**** tel 1:" + intent.getData().getLastPathSegment());
                System.out.println("**** tel 2:" + intent.getData().getSchemeSpecificPart());
                System.out.println("**** tel 3:" + intent.getData());
            }else if(scheme.startsWith("imto")) {
                System.out.println("**** imto 1:" + intent.getData().getLastPathSegment());
                System.out.println("**** imto 2:" + intent.getData().getSchemeSpecificPart());
                System.out.println("**** imto 3:" + intent.getData());
            }else if(scheme.startsWith("call")||scheme.startsWith("sip")) {

                System.out.println("**** sip 1:" + intent.getData().getLastPathSegment());
                System.out.println("**** sip 2:" + intent.getData().getSchemeSpecificPart());
                System.out.println("**** sip 3:" + intent.getData());
            }
            // The scheme-specific part is reduced to digits, with one leading plus if the original
            // had a plus anywhere: "+1 (234) 56" becomes "+123456".
            String uri = intent.getData().getSchemeSpecificPart();
            String callerId = "";
            if (uri.contains("+")) {
                callerId = "+";
            }
            // Clears the stored intent so a later getIntent does not return this call link again.
            setIntent(null);
            if (uri.trim().length() > 0) {
                try {
                    uri = uri.replaceAll("[^0-9]", "").trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            callerId = callerId + uri;
            AppPreferences appPreferences = AppPreferences.getInstance(appContext);
            // The number is only stored under callToNumberKey; nothing here dials it.
            appPreferences.putString(AppConfig.callToNumberKey, callerId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver registered in onResume, keeping the pair balanced across each
        // pause and resume.
        if (forbiddenReceiver != null) {
            unregisterReceiver(forbiddenReceiver);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is built and registered on each resume and dropped in onPause, so the
        // forbidden dialog appears only while the screen is in front.
        forbiddenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                try {
                    AppPreferences pref = AppPreferences.getInstance(TabsViewPagerFragmentActivity.this);
                    String username = pref.getString("ac_username") + "";
                    WingsDatabaseHelper wdbh = new WingsDatabaseHelper(TabsViewPagerFragmentActivity.this);
                    // Shows the not-registered dialog only when the stored account_f_status text
                    // contains both the current username and the "Forbidden : " marker.
                    String forbiddenMessage = wdbh.getDataValue("account_f_status");
                    if (forbiddenMessage.contains(username) && forbiddenMessage.contains("Forbidden : ")) {
                        String errorString = AppUtils.getLocalizedString(TabsViewPagerFragmentActivity.this, getString(R.string.string_error));
                        String notRegString = AppUtils.getLocalizedString(TabsViewPagerFragmentActivity.this, getString(R.string.string_ac_not_reg));
                        String okString = AppUtils.getLocalizedString(TabsViewPagerFragmentActivity.this, getString(R.string.string_ok));
                        AppUtils.showOkDialog(TabsViewPagerFragmentActivity.this, errorString, notRegString, okString);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };
        IntentFilter filter = new IntentFilter("broad_reg");
        registerReceiver(forbiddenReceiver, filter);

    }

}
