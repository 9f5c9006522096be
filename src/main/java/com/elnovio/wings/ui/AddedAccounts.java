/*
 * Lists the SIP accounts stored through the content provider, lets the user add one by scanning a
 * QR code or through the Registration screen, and keeps the list in step with registration
 * broadcasts. onResume loads the profiles, deletes provider rows whose v is blank or repeated,
 * appends profiles named under deactivated_accounts from the wings_accounts map, and publishes the
 * list to TabsViewPagerFragmentActivity.sipProfiles before refreshAccountList builds the adapter.
 * A scan result reaches onActivityResult, which fills the server, user and proxy fields that
 * saveAccount then copies into pendingProfile. The add button's click prepares pendingProfile and
 * the wizard beforehand through selectWizard("BASIC") and SipProfile.getAccount. saveAccount
 * writes the profile to the provider, AccountDatabase, AppPreferences and WingsDatabaseHelper,
 * clears pendingProfile and reloads the list.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.adapter.AccountsAdapter;
import com.elnovio.wings.request.WingsRequest;
import com.elnovio.wings.response.ApiResponse;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.LoadingDialog;
import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;
import com.normetix.api.SipUriBuilder;
import com.normetix.db.DBProvider;
import com.normetix.utils.SipServiceStarter;
import com.normetix.utils.SipLog;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.AccountDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AddedAccounts extends Activity {
    /**
     * Built anew in each onResume and unregistered in onPause, so it is registered only between
     * those two calls.
     */
    private BroadcastReceiver registrationReceiver;

    ListView accountsList;

    ImageView backButton, defaultAppToggle, addNewAccountButton;

    TextView addedAccountsTitle, maxAccountsText, editText, bsnlText, defaultPhoneAppText, useWingsDefaultText, advanceSettingsText;

    RelativeLayout editLayout, advanceSettingsLayout, speedDialLayout;

    AccountsAdapter accountsAdapter;

    ProgressDialog progressDialog;

    Button addByMobileButton, addByQrButton;

    /**
     * Passed to SipProfile.getAccounts on every load; it starts false and nothing in this class
     * assigns it again.
     */
    Boolean activeOnly = false;

    /**
     * List behind the adapter. reloadAccounts and onResume replace it with a new list and hand the
     * same reference to TabsViewPagerFragmentActivity.sipProfiles; its size also decides whether
     * the add button may open the add options (fewer than five).
     */
    public ArrayList<SipProfile> profiles = new ArrayList<>();

    /**
     * Copied from the ac_username preference, which saveAccount sets; the + "" in those copies
     * turns a null preference into the text "null".
     */
    public String currentUsername = "";

    int accountId = -1;

    /**
     * Starts as an empty string. selectWizard sets it to the id whose wizard it managed to create,
     * and saveAccount stores it into pendingProfile.w.
     */
    private String wizardType = "";

    /**
     * Instance created by selectWizard; saveAccount calls its saveValues on both the insert and
     * the update path, so it must be set before a save.
     */
    private com.normetix.wizards.AccountWizard wizard = null;

    /**
     * Profile being added. The add button loads it with a creation timestamp, saveAccount fills
     * and writes it and then sets it back to null, so it must be non-null whenever saveAccount
     * runs.
     */
    protected SipProfile pendingProfile = null;

    /**
     * Filled from a scanned QR code in onActivityResult and read by saveAccount. The four *Uri
     * fields are derived only inside saveAccount, by putting "sip:" in front of the trimmed proxy
     * values.
     */
    String serverAddress = "", serverPort = "", username = "", phoneNumber = "", password = "", proxyUri, secProxyUri, intProxyUri, secIntProxyUri, intProxy = "", secIntProxy = "", proxy = "", secProxy = "";

    boolean reloading = true;

    /**
     * Assigned in onCreate. reloadAccounts reads the wings_accounts map through this field, so a
     * reload must not happen before onCreate has run.
     */
    AppPreferences preferences;

    /**
     * Saves the account from the pendingProfile to database or updates an account that already exists
     */
    private String saveAccount(String wizardType) {
        // The setValue calls below work on this object before open() is called; open and close
        // bracket only wizard.saveValues in each branch.
        AccountDatabase adb = new AccountDatabase(getApplicationContext());

        SipProfile account = pendingProfile;

        SipLog.d("AddedAccount", "begin of save ....");
        account.v = username;
        // The address may carry a port. For example, serverAddress " sip.host:5060 " trims to
        // "sip.host:5060"; the split keeps only "sip.host" for the bracketed URI in B, giving
        // "<sip:" + encodeUser(username) + "@sip.host>", while C gets the whole
        // "sip:sip.host:5060".
        String trimmedAddress = "" + serverAddress.trim();
        String[] srv = trimmedAddress.split(":");
        String server = srv[0].trim();
        account.B = "<sip:" + SipUriBuilder.encodeUser(username) + "@" + server + ">";
        account.C = "sip:" + trimmedAddress;
        account.d = phoneNumber;
        account.b = "yes";
        account.e = "no";
        account.f_3 = "no";
        account.g = "no";

        // Each proxy value already ends in ":" plus the port, added in onActivityResult. An empty
        // value still yields the bare text "sip:", which then goes into h, i, j, k, M and
        // AccountDatabase just the same.
        proxyUri = "sip:" + proxy.trim();
        secProxyUri = "sip:" + secProxy.trim();
        intProxyUri = "sip:" + intProxy.trim();
        secIntProxyUri = "sip:" + secIntProxy.trim();

        account.h = intProxyUri;
        account.i = secIntProxyUri;
        account.j = proxyUri;
        account.k = secProxyUri;
        account.m = serverAddress;
        account.M = new String[]{proxyUri, secProxyUri};
        account.n = proxy;

        account.N = "*";
        account.O = username;
        account.R = password;
        account.l = password;
        account.P = "Digest";
        account.Q = 0;
        account.x = 1;

        pendingProfile = account;
        pendingProfile.w = wizardType;
        // These values are written on both paths, new or existing profile, and before the provider
        // row is touched, so they are kept even if the insert or update below throws.
        adb.setValue(AccountDatabase.USERNAME, username);
        adb.setValue(AccountDatabase.PASSWORD, password);
        adb.setValue(AccountDatabase.SERVER, serverAddress);
        adb.setValue(AccountDatabase.PROXY, proxyUri);
        adb.setValue(AccountDatabase.SECONDARY_PROXY, secProxyUri);
        // default_account and ac_username both take the user just saved, so the reloadAccounts
        // call at the end picks this account up as currentUsername.
        AppPreferences.putString("default_account", username);
        AppPreferences.putString("ac_username", username);
        AppPreferences.putString("ac_password", password);
        // A u of -1 selects an insert, and the row id parsed from the returned URI is stored back
        // into u. Any other value updates the row addressed by u with the same ContentValues.
        if (pendingProfile.u == -1) {
            adb.open();
            wizard.saveValues(adb);
            adb.close();
            // Runs before toContentValues so that a generated ad is part of the inserted row; the
            // update branch does not call it.
            assignInstanceId(pendingProfile);
            Uri rUri = getContentResolver().insert(SipProfile.ACCOUNT_URI, pendingProfile.toContentValues());
            pendingProfile.u = ContentUris.parseId(rUri);
        } else {
            adb.open();
            wizard.saveValues(adb);
            adb.close();
            getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, pendingProfile.u), pendingProfile.toContentValues(), null, null);
        }

        // Stored as text, e.g. "7" for the row with id 7.
        AppPreferences.putString("acc_acc_id", "" + pendingProfile.u);

        // The map is keyed by B. When that key already exists, the stored profile is kept and the
        // WingsDatabaseHelper write is skipped, yet the map is written back to preferences in both
        // cases.
        HashMap<String, SipProfile> accountsMap = AppPreferences.getInstance(this).getProfileMap("wings_accounts");
        if (!accountsMap.containsKey(pendingProfile.B)) {
            accountsMap.put(pendingProfile.B, pendingProfile);
            WingsDatabaseHelper helper = new WingsDatabaseHelper(this);
            helper.putSipAccount(pendingProfile.B, pendingProfile.R);
        }
        AppPreferences.putProfileMap("wings_accounts", accountsMap);

        // The id is taken as text before pendingProfile is cleared, because the field is null from
        // the next line on and reloadAccounts follows.
        String accountId = pendingProfile.u + "";
        pendingProfile = null;
        reloadAccounts();
        return accountId;
    }

    /**
     * Reloads the account list by loading all the accounts from the database again
     */
    private void reloadAccounts() {
        // Empties the list the current adapter still holds, then a new list from the provider
        // takes its place.
        profiles.clear();

        profiles = SipProfile.getAccounts(AddedAccounts.this,
                activeOnly, new String[]{"id", "acc_id",
                        "active", "display_name", "wizard"});

        // The loop walks a copy because it removes entries from profiles as it goes; removing from
        // the list being indexed would shift later entries and skip some of them.
        ArrayList<SipProfile> cloneProfiles = new ArrayList<>();

        for (SipProfile p : profiles)
            cloneProfiles.add(p);

        // Duplicate accounts removed from information
        ArrayList<String> previousUserIds = new ArrayList<>();
        for (int i = 0; i < cloneProfiles.size(); i++) {

            try {
                // A v that is blank, or that reads "null" in any case (a null v turns into that
                // text through + ""), removes the profile from the list and deletes its provider
                // row.
                if ((cloneProfiles.get(i).v + "").trim().length() == 0 || (cloneProfiles.get(i).v + "").trim().equalsIgnoreCase("null")) {

                    profiles.remove(cloneProfiles.get(i));
                    getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, cloneProfiles.get(i).u), null, null);
                } else {

                    // The first profile with a given trimmed v is kept and later ones are deleted,
                    // so provider order decides which survives. Example: v values "a", "b", "a "
                    // keep the first two and delete the third; "A" and "a" are both kept because
                    // contains compares case-sensitively.
                    if (!previousUserIds.contains((cloneProfiles.get(i).v + "").trim())) {
                        previousUserIds.add((cloneProfiles.get(i).v + "").trim());
                    } else {

                        profiles.remove(cloneProfiles.get(i));
                        getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, cloneProfiles.get(i).u), null, null);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //extra acc like disabled account

        ArrayList<SipProfile> deactivatedAccounts = AppPreferences.getInstance(this).getProfileList("deactivated_accounts");
        // Each deactivated entry is looked up by its B in the wings_accounts map kept in
        // preferences, and the profile found there is appended after the provider rows.
        for (int i = 0; i < deactivatedAccounts.size(); i++) {
            String accName = deactivatedAccounts.get(i).B;
            HashMap<String, SipProfile> accountsMap = preferences.getProfileMap("wings_accounts");
            SipProfile sipProfile = accountsMap.get(accName);
            profiles.add(sipProfile);
        }

        // Shared by reference, so changes made to profiles afterwards are seen there until
        // profiles is replaced again.
        TabsViewPagerFragmentActivity.sipProfiles = profiles;

        currentUsername = AppPreferences.getString("ac_username") + "";

        reloading = false;

        // The adapter is rebuilt over the new list; the old adapter would keep pointing at the
        // cleared one.
        refreshAccountList();
    }

    /**
     * Only the insert branch of saveAccount calls this, so an updated profile keeps whatever ad it
     * already holds.
     */
    static void assignInstanceId(SipProfile account) {
        // Accounts that use an instance id get a random one if none is set yet
        if (account.ac && TextUtils.isEmpty(account.ad)) {
            // The value has the form "<urn:uuid:" followed by a random 36-character UUID and ">".
            account.ad = "<urn:uuid:" + UUID.randomUUID().toString() + ">";
        }
    }

    /**
     * Tries to select the wizard associated to the given id
     *
     * @return true if successfully used selected wizard.
     */
    private boolean selectWizard(String wizardId) {
        if (wizardType == null) {
            return selectWizard("EXPERT");
        }

        // Every failure path below retries with EXPERT, and gives up when EXPERT itself failed.
        com.normetix.wizards.WizardRegistry.WizardInfo wizardInfo = com.normetix.wizards.WizardRegistry.getWizardInfo(wizardId);
        // An unknown id leads to one retry with EXPERT. If EXPERT is unknown too, the method
        // returns false and leaves wizard and wizardType as they were.
        if (wizardInfo == null) {
            if ("EXPERT".equals(wizardId)) {
                return false;
            }
            // Fallback to expert wizard
            return selectWizard("EXPERT");
        }

        try {
            // newInstance needs an accessible no-argument constructor; both checked exceptions it
            // can throw take the same fallback path as an unknown id.
            wizard = wizardInfo.wizardClass.newInstance();
        } catch (IllegalAccessException e) {
            SipLog.error("AddedAccount", "Can't access wizard class", e);
            if ("EXPERT".equals(wizardId)) {
                return false;
            }
            // Fallback to expert wizard
            return selectWizard("EXPERT");
        } catch (InstantiationException e) {
            SipLog.error("AddedAccount", "Can't access wizard class", e);
            if ("EXPERT".equals(wizardId)) {
                return false;
            }
            // Fallback to expert wizard
            return selectWizard("EXPERT");
        }

        // wizardType changes only after an instance was created, so an id that failed never
        // becomes the current type.
        wizardType = wizardId;
        return true;
    }

    /**
     * Makes a new adapter on each call instead of notifying the old one, so it has to run again
     * whenever profiles is replaced or its contents change.
     */
    public void refreshAccountList() {
        accountsAdapter = new AccountsAdapter(AddedAccounts.this, profiles, currentUsername);

        accountsList.setAdapter(accountsAdapter);
        accountsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Intent intent = new Intent(AddedAccounts.this, AccountSetting.class);
                // The clicked position is used as an index into profiles, the same list the
                // adapter was built from, and AccountSetting receives that profile's B under
                // acc_acc_id.
                intent.putExtra("acc_acc_id", profiles.get(i).B);
                intent.putExtra("enable", "");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        // Request 1 is the global preferences screen opened from the advanced settings row. On
        // return the SIP service is asked to restart by broadcast and is started again, whatever
        // the result code, since this block runs before the result check.
        if (requestCode == 1) {
            try {
                Intent intent = new Intent("com.elnovio_wings.service.ACTION_SIP_REQUEST_RESTART");
                sendBroadcast(intent);
                SipServiceStarter controller = SipServiceStarter.from(AddedAccounts.this);
                controller.start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Any result other than RESULT_OK ends here, so a cancelled or failed scan leaves every
        // account field as it was.
        if (resultCode != RESULT_OK) {
            Log.d("AddedAccount", "COULD NOT GET A GOOD RESULT.");
            if (imageReturnedIntent == null) {
                return;
            }
            imageReturnedIntent.getStringExtra("com.blikoon.qrcodescanner.error_decoding_image");
            return;
        }
        // Request 101 is the QR scanner started by addByQrButton.
        if (requestCode == 101) {
            if (imageReturnedIntent == null) {
                return;
            }
            String qrResult = imageReturnedIntent.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult");
            Log.d("AddedAccount", "Have scan result in your app activity");
            // Only text that contains sip_username is parsed as JSON; any other scan shows the
            // invalid-code toast and changes nothing.
            if (qrResult.contains("sip_username")) {
                try {

                    JSONObject jsonObject = new JSONObject(qrResult);
                    // getString throws JSONException when a key is missing, and the catch below
                    // refuses the code. All nine keys must therefore be present, or nothing is saved.
                    String number = jsonObject.getString("number") + "";
                    String sip_username = jsonObject.getString("sip_username") + "";
                    String sip_password = jsonObject.getString("sip_password") + "";
                    String sip_server = jsonObject.getString("sip_server") + "";
                    String sip_port = jsonObject.getString("sip_port") + "";
                    String sip_proxy = jsonObject.getString("sip_proxy") + "";
                    String sip_sec_proxy = jsonObject.getString("sip_sec_proxy") + "";
                    String sip_int_proxy = jsonObject.getString("sip_int_proxy") + "";
                    String sip_sec_int_proxy = jsonObject.getString("sip_sec_int_proxy") + "";

                    // A value containing the text "null" counts as absent, and the field stays
                    // empty: each scan starts from empty fields. The password is always taken as given.
                    serverAddress = serverPort = username = phoneNumber = proxy = secProxy = intProxy = secIntProxy = "";
                    if (!sip_server.trim().contains("null")) {
                        serverAddress = sip_server;
                    }
                    if (!sip_port.trim().contains("null")) {
                        serverPort = sip_port;
                    }
                    if (!sip_username.trim().contains("null")) {
                        username = sip_username;
                    }
                    if (!number.trim().contains("null")) {
                        phoneNumber = number;
                    }
                    password = sip_password;


                    // Proxies get the server port appended, so serverPort must be assigned first.
                    // For example, proxy "p.host" with port "5060" gives "p.host:5060". Without a
                    // port in the code, serverPort is "", which gives "p.host:".
                    if (!sip_proxy.trim().contains("null")) {
                        proxy = sip_proxy + ":" + serverPort;
                    }
                    if (!sip_sec_proxy.trim().contains("null")) {

                        secProxy = sip_sec_proxy + ":" + serverPort;
                    }
                    if (!sip_int_proxy.trim().contains("null")) {
                        intProxy = sip_int_proxy + ":" + serverPort;
                    }
                    if (!sip_sec_int_proxy.trim().contains("null")) {
                        secIntProxy = sip_sec_int_proxy + ":" + serverPort;
                    }
                    // The account is saved only when a network is reachable; without one the
                    // scanned values stay in the fields, nothing is written and a no-connection
                    // toast appears.
                    if (AppUtils.isNetworkAvailable(AddedAccounts.this)) {
                        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                        Log.d("Refreshed", "Refreshed token available: " + (refreshedToken != null));
                        saveAccount(wizardType);
                        Toast.makeText(AddedAccounts.this, "" + AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_configuring_account)), Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(AddedAccounts.this, "" + AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_no_internet_connection)), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AddedAccounts.this, "" + AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_invalid_qr_code)), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(AddedAccounts.this, "" + AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_invalid_qr_code)), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Listener for WingsRequest calls. It shows a loading dialog on start and dismisses it on both
     * a result and an error before acting on the response.
     */
    private WingsRequest.RequestListener callback = new WingsRequest.RequestListener() {
        @Override
        public void onStart() {
            LoadingDialog.show(AddedAccounts.this, true, "Processing...");
        }

        @Override
        public void onResult(String method, String result) {
            LoadingDialog.dismiss();
            ApiResponse apiResponse = new ApiResponse(AddedAccounts.this, result);
            // Status "1" with method UpdatePushTT saves the pending account with the current
            // wizard type; a successful response for any other method does nothing here.
            if (apiResponse.status.equals("1")) {
                switch (method) {
                    case "UpdatePushTT":
                        saveAccount(wizardType);
                        Toast.makeText(AddedAccounts.this, "" + AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_configuring_account)), Toast.LENGTH_SHORT).show();

                        break;
                }
            } else {
                // On any other status only GetUserPermissions shows a toast, with the response's
                // message field; a response without that field is printed and nothing is shown.
                try {
                    if (method.equalsIgnoreCase("GetUserPermissions")) {
                        JSONObject json = new JSONObject(result);
                        String message = json.getString("message");
                        Toast.makeText(AddedAccounts.this, message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onError() {
            LoadingDialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wings_ui_added_accounts);

        // Cancelable by the user; the registration receiver dismisses it whenever a status other
        // than Unregistered arrives.
        progressDialog = new ProgressDialog(AddedAccounts.this);
        progressDialog.setCancelable(true);

        // Must be assigned before any reloadAccounts call, which reads the wings_accounts map
        // through this field.
        preferences = AppPreferences.getInstance(AddedAccounts.this);

        accountsList = findViewById(R.id.added_accounts_list);

        addNewAccountButton = findViewById(R.id.add_new_account);

        backButton = findViewById(R.id.back);
        defaultAppToggle = findViewById(R.id.iv_toggle_use_default_phone_app);
        // The default-phone toggle and both of its labels start hidden, though their click handler
        // and initial state are still set below.
        defaultAppToggle.setVisibility(View.GONE);

        addedAccountsTitle = findViewById(R.id.tv_added_accounts);
        maxAccountsText = findViewById(R.id.max_container);
        editText = findViewById(R.id.tv_edit);
        bsnlText = findViewById(R.id.bsnl_text);
        defaultPhoneAppText = findViewById(R.id.tv_default_phone_app);
        defaultPhoneAppText.setVisibility(View.GONE);
        useWingsDefaultText = findViewById(R.id.tv_use_wings_default_app);
        useWingsDefaultText.setVisibility(View.GONE);
        advanceSettingsText = findViewById(R.id.tv_advance_settings);
        addByMobileButton = findViewById(R.id.by_mob_num_password);
        addByQrButton = findViewById(R.id.by_qr_code);
        editLayout = findViewById(R.id.rl_edit);
        advanceSettingsLayout = findViewById(R.id.option_advance_settings);
        speedDialLayout = findViewById(R.id.option_speed_dial);
        backButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              finish();
                                          }
                                      }
        );

        advanceSettingsLayout.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View v) {
                                                         // Request code 1 links the return from this screen
                                                         // to the service restart in onActivityResult.
                                                         startActivityForResult(new Intent("com.elnovio_wings.ui.action.PREFS_GLOBAL"), 1);
                                                     }
                                                 }
        );

        speedDialLayout.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   Intent intent = new Intent(AddedAccounts.this, SpeedDialActivity.class);
                                                   startActivity(intent);
                                               }
                                           }
        );

        addNewAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every press selects the BASIC wizard and loads a fresh pendingProfile before the
                // limit check, whether the press opens or closes the options or hits the limit.
                long creationDate = System.currentTimeMillis();
                selectWizard("BASIC");
                pendingProfile = SipProfile.getAccount(AddedAccounts.this, creationDate, DBProvider.ACCOUNT_FULL_PROJECTION);


                // With five or more profiles the press only shows the limit toast. Otherwise, when
                // both add options are visible the press hides them, and in every other case it
                // shows them.
                if (profiles.size() < 5) {
                    if (addByMobileButton.getVisibility() == View.VISIBLE && addByQrButton.getVisibility() == View.VISIBLE) {

                        // The fade waits 300 ms and lasts 300 ms, while the add icon turns -135
                        // degrees over 300 ms, undoing the +135 turn made when the options open.
                        Animation fadeOut = new AlphaAnimation(1, 0);
                        fadeOut.setInterpolator(new AccelerateInterpolator());
                        fadeOut.setStartOffset(300);
                        fadeOut.setDuration(300);
                        AnimationSet set = new AnimationSet(false);
                        set.addAnimation(fadeOut);
                        addNewAccountButton.animate().rotationBy(-135f).setDuration(300).setInterpolator(new LinearInterpolator()).start();

                        // The QR option hides 500 ms later on a worker thread that posts the
                        // visibility change back to the UI thread, so the two options leave one
                        // after the other.
                        Thread qrThread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                }
                                addByQrButton.setAnimation(set);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        addByQrButton.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        });
                        qrThread.start();

                        addByMobileButton.setAnimation(set);
                        addByMobileButton.setVisibility(View.INVISIBLE);
                        // Clicks on the add button are ignored for 600 ms, the length of the fade
                        // (300 ms offset plus 300 ms), so a second tap cannot start the reverse
                        // animation half-way.
                        addNewAccountButton.setClickable(false);

                        Thread buttonClick = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(600);
                                } catch (Exception e) {
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        addNewAccountButton.setClickable(true);
                                    }
                                });
                            }
                        });
                        buttonClick.start();
                    } else {
                        // The fade-in waits 200 ms and lasts 200 ms. The QR option appears at once
                        // and the mobile option 400 ms later, the reverse of the closing order.
                        Animation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setInterpolator(new AccelerateInterpolator());
                        fadeIn.setStartOffset(200);
                        fadeIn.setDuration(200);
                        AnimationSet set2 = new AnimationSet(false);
                        set2.addAnimation(fadeIn);

                        addByQrButton.setAnimation(set2);
                        addByQrButton.setVisibility(View.VISIBLE);
                        addNewAccountButton.animate().rotationBy(135f).setDuration(300).setInterpolator(new LinearInterpolator()).start();

                        Thread mobileThread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(400);
                                } catch (Exception e) {
                                }
                                addByMobileButton.setAnimation(set2);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        addByMobileButton.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });
                        mobileThread.start();

                        addNewAccountButton.setClickable(false);
                        Thread buttonClick2 = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(600);
                                } catch (Exception e) {
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        addNewAccountButton.setClickable(true);
                                    }
                                });
                            }
                        });
                        buttonClick2.start();

                    }

                } else {
                    Toast.makeText(AddedAccounts.this, "" + AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_reached_max)), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Closes the options with the same animation the add button uses, then opens Registration
        // after 600 ms, when the fade has ended, or shows a toast when there is no network.
        addByMobileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setInterpolator(new AccelerateInterpolator());
                fadeOut.setStartOffset(300);
                fadeOut.setDuration(300);
                AnimationSet set = new AnimationSet(false);
                set.addAnimation(fadeOut);
                addNewAccountButton.animate().rotationBy(-135f).setDuration(300).setInterpolator(new LinearInterpolator()).start();

                Thread qrThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                        addByQrButton.setAnimation(set);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                addByQrButton.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
                qrThread.start();

                addByMobileButton.setAnimation(set);
                addByMobileButton.setVisibility(View.INVISIBLE);
                addNewAccountButton.setClickable(false);

                Thread buttonClick = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(600);
                        } catch (Exception e) {
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {

                                addNewAccountButton.setClickable(true);
                            }
                        });
                    }
                });
                buttonClick.start();

                // The Handler is created on the UI thread, so the delayed network check and
                // startActivity run there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        if (!AppUtils.isNetworkAvailable(AddedAccounts.this)) {
                            Toast.makeText(AddedAccounts.this, "" + AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_no_internet_connection)), Toast.LENGTH_SHORT).show();

                        } else {
                            Intent intent = new Intent(AddedAccounts.this, Registration.class);
                            startActivity(intent);
                        }
                    }
                }, 600);
            }
        });

        // Closes the options the same way, then after 600 ms starts the QR scanner for request
        // 101, whose result onActivityResult parses.
        addByQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setInterpolator(new AccelerateInterpolator());
                fadeOut.setStartOffset(300);
                fadeOut.setDuration(300);
                AnimationSet set = new AnimationSet(false);
                set.addAnimation(fadeOut);
                addNewAccountButton.animate().rotationBy(-135f).setDuration(300).setInterpolator(new LinearInterpolator()).start();

                Thread qrThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                        addByQrButton.setAnimation(set);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                addByQrButton.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
                qrThread.start();

                addByMobileButton.setAnimation(set);
                addByMobileButton.setVisibility(View.INVISIBLE);
                addNewAccountButton.setClickable(false);

                Thread buttonClick = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(600);
                        } catch (Exception e) {
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {

                                addNewAccountButton.setClickable(true);
                            }
                        });
                    }
                });
                buttonClick.start();


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        if (!AppUtils.isNetworkAvailable(AddedAccounts.this)) {
                            Toast.makeText(AddedAccounts.this, "" + AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_no_internet_connection)), Toast.LENGTH_SHORT).show();

                        } else {
                            Intent intent = new Intent(AddedAccounts.this, QrCodeActivity.class);

                            // The scanner receives each label as a localized string extra; only
                            // qr_code_url is passed without localization.
                            intent.putExtra("title", AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_qr_code_scanner)));
                            intent.putExtra("put_qr", AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_put_qr_code_inside)));
                            intent.putExtra("text_url", AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_text_url)));
                            intent.putExtra("qr_code_url", getString(R.string.qr_code_url));
                            intent.putExtra("on_flash", AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_flash_light_open)));
                            intent.putExtra("off_flash", AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_flash_light_close)));
                            intent.putExtra("invalid_qr_code", AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_invalid_qr_code)));
                            intent.putExtra("please_wait", AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_please_wait)));
                            intent.putExtra("now_again_scan", AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_now_again_scan_qr_code)));


                            startActivityForResult(intent, 101);

                        }
                    }
                }, 600);


            }
        });

        // The state is read from WingsDatabaseHelper but the new one is written to AppPreferences.
        // An empty stored value, or anything other than "yes", switches to on; "yes" switches to
        // off.
        defaultAppToggle.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    AppPreferences.getInstance(AddedAccounts.this);
                                                    WingsDatabaseHelper helper = new WingsDatabaseHelper(AddedAccounts.this);
                                                    String status = helper.getDataValue("is_default_phone_app");
                                                    String defaultAppValue = "no";
                                                    if (status.trim().length() == 0) {
                                                        defaultAppToggle.setImageResource(R.drawable.toggle_on);
                                                        defaultAppValue = "yes";
                                                    } else {
                                                        if (status.equalsIgnoreCase("yes")) {
                                                            defaultAppToggle.setImageResource(R.drawable.toggle_off);
                                                            defaultAppValue = "no";
                                                        } else {

                                                            defaultAppToggle.setImageResource(R.drawable.toggle_on);
                                                            defaultAppValue = "yes";
                                                        }
                                                    }
                                                    AppPreferences.putString("is_default_phone_app", defaultAppValue + "");

                                                }
                                            }
        );

        // Sets the toggle image on creation; an empty stored value shows off and records "no" in
        // AppPreferences.
        WingsDatabaseHelper helper = new WingsDatabaseHelper(AddedAccounts.this);
        String status = helper.getDataValue("is_default_phone_app");
        if (status.trim().length() == 0) {
            defaultAppToggle.setImageResource(R.drawable.toggle_off);
            AppPreferences.getInstance(AddedAccounts.this);
            AppPreferences.putString("is_default_phone_app", "no");

        } else {
            if (status.equalsIgnoreCase("yes")) {
                defaultAppToggle.setImageResource(R.drawable.toggle_on);

            } else {
                defaultAppToggle.setImageResource(R.drawable.toggle_off);
            }
        }
    }

    /**
     * Unregisters the receiver created in the matching onResume, so broadcasts stop while the
     * screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //Unregister for registration state changes
        unregisterReceiver(registrationReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is built on every resume, so the one onPause unregisters is always the
        // one registered last.
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getAction();
                String status = intent.getStringExtra("status");
                // An Unregistered status clears the shared states and redraws at once, without
                // querying the provider.
                if (status.equalsIgnoreCase("Unregistered")) {
                    TabsViewPagerFragmentActivity.profileStates.clear();
                    refreshAccountList();
                    return;
                }
                AddedAccounts activity = AddedAccounts.this;
                ArrayList<SipProfileState> activeProfilesState = new ArrayList<>();

                // Only states for which canPlaceCalls() returns true are kept. The cursor is closed in every
                // path, including when reading a row throws.
                Cursor accountsCursors = activity.getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null, null, null, null);

                if (accountsCursors != null) {
                    try {
                        if (accountsCursors.getCount() > 0) {
                            accountsCursors.moveToFirst();
                            do {
                                SipProfileState account = new SipProfileState(accountsCursors);
                                if (account.canPlaceCalls()) {
                                    activeProfilesState.add(account);
                                }
                            } while (accountsCursors.moveToNext());
                        }
                    } catch (Exception e) {
                        SipLog.error("THIS_FILE", "Error on looping over sip profiles", e);
                    } finally {
                        accountsCursors.close();
                    }
                }

                // Sorted by display name before publishing. The shared states are replaced only
                // when at least one account can place calls and icon_in_status_bar (default true)
                // is on; otherwise the previous states stay in place.
                Collections.sort(activeProfilesState, SipProfileState.displayNameComparator());
                PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(activity);
                if (activeProfilesState.size() > 0 && prefs.getPreferenceBooleanValue("icon_in_status_bar", true)) {
                    TabsViewPagerFragmentActivity.profileStates = activeProfilesState;
                }
                refreshAccountList();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        };
        // Receives only broadcasts with the sip_registration_s action.
        IntentFilter intentfilter = new IntentFilter("sip_registration_s");
        registerReceiver(registrationReceiver, intentfilter);

        // Every label is set from a localized string on each resume rather than once in onCreate.
        advanceSettingsText.setText(AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_advance_settings)));
        addedAccountsTitle.setText(AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_added_account)));
        editText.setText(AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_edit)));
        defaultPhoneAppText.setText(AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_default_phone)));
        useWingsDefaultText.setText(AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_use_wings_default)));
        addByQrButton.setText(AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_add_account_by_qr_code)));
        addByMobileButton.setText(AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_add_account_by_mobile_number)));
        maxAccountsText.setText(AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_max_acc_addition)));
        // LinkMovementMethod lets links inside this text respond to taps.
        bsnlText.setMovementMethod(LinkMovementMethod.getInstance());
        bsnlText.setText(AppUtils.getLocalizedString(AddedAccounts.this, getString(R.string.string_bsnl_text)));


        // The same load and cleanup as reloadAccounts, run on each resume; rows with a blank or
        // repeated v are deleted from the provider here too.
        profiles = SipProfile.getAccounts(AddedAccounts.this,
                activeOnly, new String[]{"id", "acc_id",
                        "active", "display_name", "wizard"});

        ArrayList<SipProfile> cloneProfiles = new ArrayList<>();

        for (SipProfile p : profiles)
            cloneProfiles.add(p);

        // Duplicate accounts removed from information
        ArrayList<String> previousUserIds = new ArrayList<>();
        for (int i = 0; i < cloneProfiles.size(); i++) {
            try {
                if ((cloneProfiles.get(i).v + "").trim().length() == 0 || (cloneProfiles.get(i).v + "").trim().equalsIgnoreCase("null")) {

                    profiles.remove(cloneProfiles.get(i));
                    getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, cloneProfiles.get(i).u), null, null);
                } else {

                    if (!previousUserIds.contains((cloneProfiles.get(i).v + "").trim())) {
                        previousUserIds.add((cloneProfiles.get(i).v + "").trim());
                    } else {

                        profiles.remove(cloneProfiles.get(i));
                        getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, cloneProfiles.get(i).u), null, null);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //extra acc like disabled account
        AppPreferences preferences = AppPreferences.getInstance(AddedAccounts.this);
        ArrayList<SipProfile> deactivatedAccounts = preferences.getProfileList("deactivated_accounts");
        for (int i = 0; i < deactivatedAccounts.size(); i++) {
            String accName = deactivatedAccounts.get(i).B;
            HashMap<String, SipProfile> accountsMap = preferences.getProfileMap("wings_accounts");
            // Deactivated profiles are looked up only when the map has entries, and one is added
            // only when its v is not already listed; its trimmed v is then recorded, so two
            // entries with the same v add a single profile.
            if (accountsMap.size() > 0) {
                SipProfile sipProfile = accountsMap.get(accName);
                if (!previousUserIds.contains(sipProfile.v)) {
                    profiles.add(sipProfile);
                    previousUserIds.add((sipProfile.v + "").trim());
                }
            }
        }

        TabsViewPagerFragmentActivity.sipProfiles = profiles;
        // With no profiles at all the edit row is hidden.
        if (profiles.size() == 0) {
            editLayout.setVisibility(View.GONE);
        }
        currentUsername = AppPreferences.getString("ac_username") + "";
        refreshAccountList();
        // Called after the list has been published to TabsViewPagerFragmentActivity and shown.
        AppUtils.showAccountNotification(AddedAccounts.this);
    }
}
