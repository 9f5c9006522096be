/*
 * Lets the user add a SIP account either through the mobile-number registration screen or by
 * scanning a QR code, and sends them on to the main tabs screen once an account exists. onCreate
 * picks the "BASIC" wizard and loads a SipProfile, and both must be in place before saveAccount
 * runs. A scan result comes back to onActivityResult, which copies the JSON fields into the shared
 * credential fields and calls saveAccount. saveAccount writes them into the profile,
 * AccountDatabase, AppPreferences, the account content provider and WingsDatabaseHelper, then
 * opens the tabs screen after two seconds. Separately, onResume redirects to the tabs screen after
 * 1.5 seconds when a stored account already has a usable value.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.request.WingsRequest;
import com.elnovio.wings.response.ApiResponse;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.LoadingDialog;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUriBuilder;
import com.normetix.db.DBProvider;
import com.normetix.utils.SipLog;
import com.normetix.utils.AccountDatabase;
import com.normetix.wizards.AccountWizard;
import com.normetix.wizards.WizardRegistry;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialAddNewAccount extends Activity {
 TextView welcomeText, languageText,bsnlText;
    TextView qrButton, mobileButton;
    RelativeLayout qrLayout, mobileLayout;
    LinearLayout urlLayout;
    /**
     * Built in saveAccount by putting "sip:" in front of the trimmed proxy fields, so an unset
     * proxy gives just "sip:".
     */
    String proxyUri,secProxyUri,intProxyUri,secIntProxyUri;
    AppPreferences prefs;
    ArrayList<SipProfile> accounts = new ArrayList<SipProfile>();
    ProgressDialog progressDialog = null;
    int pendingCount = 0;
    /**
     * Holds the wizard mode that selectWizard resolved, and is passed to saveAccount as the
     * profile's mode.
     */
    private String accountMode ="";
    private AccountWizard wizard = null;
    protected SipProfile profile=null;
    /**
     * These credential fields start empty and are filled from the scanned QR payload in
     * onActivityResult. saveAccount reads them, so it must run after they are set.
     */
    String username = "";
    String number = "";
    String password = "";
    String server = "";
    String port = "";
    String intProxy = "";
    String secIntProxy = "";
    String proxy = "";
    String secProxy = "";
    /**
     * On a "1" status, an "UpdatePushTT" response triggers saveAccount with the current wizard
     * mode. On any other status, only "GetUserPermissions" responses show their JSON "message" as
     * a toast, and parse errors are only printed. The loading dialog is dismissed on both result
     * and error.
     */
    private WingsRequest.RequestListener requestCallback = new WingsRequest.RequestListener() {
        @Override
        public void onStart() {
            LoadingDialog.show(com.elnovio.wings.ui.InitialAddNewAccount.this, true, "Processing...");
        }
        @Override
        public void onResult(String requestName, String response) {
            LoadingDialog.dismiss();
            ApiResponse apiResponse = new ApiResponse(com.elnovio.wings.ui.InitialAddNewAccount.this, response);
            if (apiResponse.status.equals("1")) {
                switch (requestName) {
                    case "UpdatePushTT":
                        saveAccount(accountMode);
                        Toast.makeText(com.elnovio.wings.ui.InitialAddNewAccount.this, "" + AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_configuring_account)), Toast.LENGTH_SHORT).show();
                        break;
                }
            } else {
                try {
                    if (requestName.equalsIgnoreCase("GetUserPermissions")) {
                        JSONObject object = new JSONObject(response);
                        String message = object.getString("message");
                        Toast.makeText(com.elnovio.wings.ui.InitialAddNewAccount.this, message, Toast.LENGTH_SHORT).show();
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
    /**
     * Copies the credential fields into profile, stores it in several places, then leaves for the
     * tabs screen. It needs profile and wizard to be non-null, as onCreate sets them.
     */
    private void saveAccount(String mode) {
        AccountDatabase accountDatabase = new AccountDatabase(getApplicationContext());
        SipProfile account = profile;
        SipLog.d("InitialAddNewAccount", "begin of save ....");
        account.v = username;
        // Worked example: server "host:5060" splits into ["host", "5060"], so the first value
        // built uses only "host" while the second becomes "sip:host:5060". A server without a
        // colon is used whole in both.
        String uri = "" + server.trim();
        String[] strUri = null;
        strUri = uri.split(":");
        account.B  = "<sip:" + SipUriBuilder.encodeUser(username) + "@" + strUri[0].trim() + ">";
        account.C = "sip:" + uri;
        account.d = number;
        account.b = "yes";
        account.e = "no";
        account.f_3 = "no";
        account.g = "no";
        // proxy already carries ":port" from the scan, so "pbx:5060" becomes "sip:pbx:5060".
        proxyUri = "sip:" + proxy.trim();
        secProxyUri = "sip:" + secProxy.trim();
        intProxyUri = "sip:" + intProxy.trim();
        secIntProxyUri = "sip:" + secIntProxy.trim();
        account.h = intProxyUri;
        account.i = secIntProxyUri;
        account.j = proxyUri;
        account.k = secProxyUri;
        account.m = server;
        account.M = new String[]{proxyUri, secProxyUri};
        account.n = proxy;
        account.N = "*";
        account.O = username;
        account.R = password;
        account.l = password;
        account.P = "Digest";
        account.Q = 0;
        account.x = 1;
        profile = account;
        profile.w = mode;
        // Username, password and server go into AccountDatabase unchanged, while both proxies are
        // stored as the full "sip:" URIs built above.
        accountDatabase.setValue(AccountDatabase.USERNAME, username);
        accountDatabase.setValue(AccountDatabase.PASSWORD, password);
        accountDatabase.setValue(AccountDatabase.SERVER, server);
        accountDatabase.setValue(AccountDatabase.PROXY, proxyUri);
        accountDatabase.setValue(AccountDatabase.SECONDARY_PROXY, secProxyUri);
        AppPreferences.putString("default_account", profile.v);
        AppPreferences.putString("ac_username", profile.v);
        AppPreferences.putString("ac_password", password);
        // A profile id of -1 is inserted as a new row and takes its id from the returned URI. Any
        // other id updates the existing row at ACCOUNT_ID_URI_BASE plus that id.
        if (profile.u == -1L) {
            // Both branches run the wizard between accountDatabase.open() and close(); keep that order
            // when changing either branch.
            accountDatabase.open();
            wizard.saveValues(accountDatabase);
            accountDatabase.close();
            SipProfile newProfile = profile;
            // An empty value is filled with a random "<urn:uuid:...>" before insertion, and this
            // happens only on the insert path.
            if (newProfile.ac && TextUtils.isEmpty(newProfile.ad)) {
                newProfile.ad = "<urn:uuid:" + UUID.randomUUID().toString() + ">";
            }
            Uri newProfileUri = getContentResolver().insert(SipProfile.ACCOUNT_URI, profile.toContentValues());
            profile.u = ContentUris.parseId(newProfileUri);
        } else {
            accountDatabase.open();
            wizard.saveValues(accountDatabase);
            accountDatabase.close();
            getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, profile.u), profile.toContentValues(), null, null);
        }
        // The id is saved only after the insert or update, so a newly inserted row's id is the one
        // stored.
        AppPreferences.putString("acc_acc_id", "" + profile.u);
        final HashMap<String, SipProfile> wingsAccounts = AppPreferences.getInstance(this).getProfileMap("wings_accounts");
        // The map is keyed by the profile's B value, so saving the same key again replaces the
        // earlier entry rather than adding a second one.
        wingsAccounts.put(profile.B, profile);
        WingsDatabaseHelper databaseHelper = new WingsDatabaseHelper(com.elnovio.wings.ui.InitialAddNewAccount.this);
        databaseHelper.putSipAccount(profile.B, password);
        AppPreferences.putProfileMap("wings_accounts", wingsAccounts);
        // The two-second wait runs on a separate thread so the UI thread is not blocked while it
        // waits.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (final InterruptedException ex) {
                }
                // After the put above, the map holds at least one entry, so this check normally
                // passes. The flags clear the existing task, so Back does not return to this
                // screen.
                if (wingsAccounts.size() > 0) {
                    Intent i = new Intent(com.elnovio.wings.ui.InitialAddNewAccount.this, TabsViewPagerFragmentActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
            }
        }).start();
    }
    /**
     * Looks up the wizard for mode and creates it. If the lookup finds nothing or the class cannot
     * be created, it falls back to "EXPERT". It returns false when "EXPERT" itself fails. On
     * success it stores the resolved mode in accountMode.
     */
    private boolean selectWizard(String mode) {
        WizardRegistry.WizardInfo wizardInfo = null;
        do {
            if (accountMode != null) {
                wizardInfo = WizardRegistry.getWizardInfo(mode);
                if (wizardInfo != null) {
                    try {
                        wizard = wizardInfo.wizardClass.newInstance();
                    } catch (IllegalAccessException e) {
                        SipLog.error("InitialAddNewAccount", "Can't access wizard class", e);
                        if (mode.equals("EXPERT")) {
                            return false;
                        } else {
                            mode = "EXPERT";
                            // wizardInfo must be reset because continue in a do-while jumps to the
                            // while test, and a non-null value there would end the loop with the
                            // failed mode. Trace: "BASIC" fails to instantiate, so mode becomes
                            // "EXPERT" with wizardInfo null, and the loop runs again for "EXPERT".
                            wizardInfo = null;
                            continue;
                        }
                    } catch (InstantiationException e) {
                        SipLog.error("InitialAddNewAccount","Can't access wizard class", e);
                        if (mode.equals("EXPERT")) {
                            return false;
                        } else {
                            mode = "EXPERT";
                            wizardInfo = null;
                            continue;
                        }
                    }
                    // Success leaves the loop holding the new wizard, and accountMode is then set
                    // to the mode that worked.
                    break;
                }
                // The lookup returned null, so there is one retry with "EXPERT". A second miss
                // returns false and leaves accountMode unchanged.
                if (mode.equals("EXPERT")) {
                    return false;
                } else {
                    mode = "EXPERT";
                    continue;
                }
            } else {
                mode = "EXPERT";
            }
        } while (wizardInfo == null);
        accountMode = mode;
        return true;
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK)
        {
            // 101 is the request code used when the QR layout opens QrCodeActivity.
            if(requestCode == 101)
            {
                if(data==null)
                    return;
                //Getting the passed result
                String result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult");
                Log.d("InitialAddNewAccount", "Have scan result in your app activity");
                // Only a payload containing "sip_username" is parsed. getString throws if any of
                // the nine keys is missing. The catch below then refuses the code, and nothing is
                // saved.
                if(result.contains("sip_username")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String numberValue = "" + jsonObject.getString("number");
                        String usernameValue = "" + jsonObject.getString("sip_username");
                        String passwordValue = "" + jsonObject.getString("sip_password");
                        String serverValue = "" + jsonObject.getString("sip_server");
                        String portValue = "" + jsonObject.getString("sip_port");
                        String proxyValue = "" + jsonObject.getString("sip_proxy");
                        String secProxyValue = "" + jsonObject.getString("sip_sec_proxy");
                        String intProxyValue = "" + jsonObject.getString("sip_int_proxy");
                        String secIntProxyValue = "" + jsonObject.getString("sip_sec_int_proxy");
                        // A value whose trimmed text contains "null" anywhere, even as part of a
                        // longer string, keeps the field's previous value.
                        if (!serverValue.trim().contains("null")) {
                            server = serverValue;
                        }
                        if (!portValue.trim().contains("null")) {
                            port = portValue;
                        }
                        if (!usernameValue.trim().contains("null")) {
                            username = usernameValue;
                        }
                        if (!numberValue.trim().contains("null")) {
                            number = numberValue;
                        }
                        // The password is copied as-is, with no "null" check.
                        password = passwordValue;
                        // port is set above, so each proxy gets it appended: proxy "pbx" with port
                        // "5060" gives "pbx:5060". If the port was skipped and is still empty, the
                        // result is "pbx:".
                        if (!proxyValue.trim().contains("null")) {
                            proxy = proxyValue + ":" + port;
                        }
                        if (!secProxyValue.trim().contains("null")) {
                            secProxy = secProxyValue + ":" + port;
                        }
                        if (!intProxyValue.trim().contains("null")) {
                            intProxy = intProxyValue + ":" + port;
                        }
                        if (!secIntProxyValue.trim().contains("null")) {
                            secIntProxy = secIntProxyValue + ":" + port;
                        }
                        // When offline, the fields above stay updated but nothing is saved, and
                        // only a toast is shown.
                        if (AppUtils.isNetworkAvailable(com.elnovio.wings.ui.InitialAddNewAccount.this)) {

                            // Get updated InstanceID token.
                            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                            Log.d("Refreshed", "Refreshed token: " + refreshedToken);
                            saveAccount(accountMode);
                            Toast.makeText(com.elnovio.wings.ui.InitialAddNewAccount.this, "" + AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_configuring_account)), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(com.elnovio.wings.ui.InitialAddNewAccount.this, "" + AppUtils.getLocalizedString(InitialAddNewAccount.this, getString(R.string.string_no_internet_connection)), Toast.LENGTH_SHORT).show();

                        }
                    }catch (Exception e){
                       e.printStackTrace();
                       Toast.makeText(com.elnovio.wings.ui.InitialAddNewAccount.this, ""+ AppUtils.getLocalizedString(InitialAddNewAccount.this, getString(R.string.string_invalid_qr_code)), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(com.elnovio.wings.ui.InitialAddNewAccount.this, ""+ AppUtils.getLocalizedString(InitialAddNewAccount.this, getString(R.string.string_invalid_qr_code)), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else
        {
            // A cancelled or failed scan only logs. Nothing is saved and no message is shown.
            Log.d("InitialAddNewAccount", "COULD NOT GET A GOOD RESULT.");
            if(data==null)
                return;
            //Getting the passed result
            String result = data.getStringExtra("com.blikoon.qrcodescanner.error_decoding_image");
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back navigation returns to the language screen and finishes this one.
        startActivity(new Intent(InitialAddNewAccount.this, SelectLanguage.class));
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new__account_);
        prefs = AppPreferences.getInstance(com.elnovio.wings.ui.InitialAddNewAccount.this);
        welcomeText = findViewById(R.id.welcome);
        languageText = findViewById(R.id.choose_language);
        bsnlText = findViewById(R.id.bsnl_text);
        qrButton = findViewById(R.id.by_qr_btn);
        mobileButton = findViewById(R.id.by_mob_btn);
        qrLayout = findViewById(R.id.qr_code_layout);
        mobileLayout = findViewById(R.id.by_mobile_layout);
        urlLayout = findViewById(R.id.go_to_url);
        urlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mobileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both ways of adding an account need a network connection and show the
                // no-internet toast otherwise.
                if (AppUtils.isNetworkAvailable(com.elnovio.wings.ui.InitialAddNewAccount.this)) {
                    Intent i = new Intent(InitialAddNewAccount.this, Registration.class);
                    startActivity(i);
                } else {
                    Toast.makeText(com.elnovio.wings.ui.InitialAddNewAccount.this, "" + AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_no_internet_connection)), Toast.LENGTH_SHORT).show();
                }
            }
        });
        qrLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(com.elnovio.wings.ui.InitialAddNewAccount.this)) {
                    // The extras pass localized labels to the scanner screen. The result comes
                    // back to onActivityResult under request code 101.
                    Intent qrIntent = new Intent(com.elnovio.wings.ui.InitialAddNewAccount.this, QrCodeActivity.class);
                    qrIntent.putExtra("title", AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_qr_code_scanner)));
                    qrIntent.putExtra("put_qr", AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_put_qr_code_inside)));
                    qrIntent.putExtra("text_url", AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_text_url)));
                    qrIntent.putExtra("qr_code_url", "" + getString(R.string.qr_code_url));
                    qrIntent.putExtra("on_flash", AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_flash_light_open)));
                    qrIntent.putExtra("off_flash", AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_flash_light_close)));
                    qrIntent.putExtra("invalid_qr_code", AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_invalid_qr_code)));
                    qrIntent.putExtra("please_wait", AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_please_wait)));
                    qrIntent.putExtra("now_again_scan", AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_now_again_scan_qr_code)));
                    startActivityForResult(qrIntent, 101);
                } else {
                    Toast.makeText(com.elnovio.wings.ui.InitialAddNewAccount.this, "" + AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_no_internet_connection)), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // selectWizard sets wizard and accountMode before the profile is loaded, and saveAccount
        // later depends on both.
        long newAccountId = System.currentTimeMillis();
        selectWizard("BASIC");
        profile = SipProfile.getAccount(com.elnovio.wings.ui.InitialAddNewAccount.this, newAccountId, DBProvider.ACCOUNT_FULL_PROJECTION);
    }
    @Override
    protected void onResume() {
        super.onResume();
        welcomeText.setText(AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_add_new_account)));
        languageText.setText(AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_please_register_account)));
        qrButton.setText(AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_add_account_by_qr_code)));
        mobileButton.setText(AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_add_account_by_mobile_number)));
        bsnlText.setMovementMethod(LinkMovementMethod.getInstance());
        bsnlText.setText(AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_bsnl_text)));
        // Only these columns are loaded, which is enough to read each account's value for the
        // filter below.
        accounts =SipProfile.getAccounts(com.elnovio.wings.ui.InitialAddNewAccount.this, false, new String[]{"id", "acc_id", "active", "display_name", "wizard" });
        // The "" + prefix turns a null value into "null", so empty, blank and null values are all
        // dropped. i-- rechecks the same index after a removal shifts the list: values ["",
        // "null", "x"] leave only "x".
        for(int i=0; i<accounts.size();i++)
        {
            if ((""+ accounts.get(i).v).trim().length()==0||(""+ accounts.get(i).v).trim().equalsIgnoreCase("null")) {
                accounts.remove(i);
                i--;
            }
        }
        // When an account exists, a progress dialog that can't be cancelled is shown, and the
        // screen redirects to tabs after 1500 ms.
        if (accounts.size() > 0) {
            progressDialog = new ProgressDialog(this);
            try {
                progressDialog.setMessage("please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                    Intent i = new Intent(InitialAddNewAccount.this, TabsViewPagerFragmentActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                    Toast.makeText(com.elnovio.wings.ui.InitialAddNewAccount.this, "" + AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_successfully)), Toast.LENGTH_SHORT).show();
                }
            };
            handler.postDelayed(runnable, 1500);
        } else{
            // With no account yet, the list is fetched and filtered once more after 1500 ms. The
            // redirect happens only if an account has appeared by then, and this check is not
            // repeated.
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    accounts =SipProfile.getAccounts(com.elnovio.wings.ui.InitialAddNewAccount.this, false, new String[]{"id", "acc_id", "active", "display_name", "wizard" });
                    for(int i=0; i<accounts.size();i++)
                    {
                        if ((""+ accounts.get(i).v).trim().length()==0||(""+ accounts.get(i).v).trim().equalsIgnoreCase("null")) {
                            accounts.remove(i);
                            i--;
                        }
                    }
                    if (accounts.size() > 0) {
                        Intent i = new Intent(InitialAddNewAccount.this, TabsViewPagerFragmentActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                        Toast.makeText(com.elnovio.wings.ui.InitialAddNewAccount.this, "" + AppUtils.getLocalizedString(com.elnovio.wings.ui.InitialAddNewAccount.this, getString(R.string.string_successfully)), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            handler.postDelayed(runnable, 1500);
        }
    }
}
