/*
 * Lets the user edit one stored SIP account and register it again. onResume reads the account key
 * from the "sip_account" extra, looks the profile up in the "wings_accounts" preference map, fills
 * the four inputs, and registers a receiver for "broad_reg" that onPause unregisters. Save checks
 * the inputs, shows a loading dialog and calls saveAccount. saveAccount rewrites the profile in
 * place and stores it in the content provider, WingsDatabaseHelper and the preference map under
 * its new key. The receiver then reads the stored status: a "Forbidden : " status shows an error
 * dialog, and any other status naming this username returns to AccountSetting.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.model.ContactEntry;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.LoadingDialog;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUriBuilder;
import com.normetix.utils.SipLog;
import com.normetix.wizards.AccountWizard;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;

public class EditAccountConfigurations extends Activity implements View.OnClickListener
{
ImageView backButton,saveButton;
TextView headingLabel, accountConfigurationsLabel, accountNameLabel, domainLabel, usernameLabel, passwordLabel;
EditText accountNameInput, domainInput, usernameInput, passwordInput;
String username,password,accountName,domain;
/**
 * Key of the profile in the "wings_accounts" map. saveAccount replaces it with the new B value,
 * and every route back to AccountSetting passes it as "acc_acc_id".
 */
private String accountUri = "";
private String selectedAccount = "";
private AccountWizard wizard = null;
protected SipProfile cachedProfile = null;
ArrayList<ContactEntry> contacts=new ArrayList<>();
ArrayList<String> accountIds=new ArrayList<>();
/**
 * Loaded once in onResume and kept across resumes. saveAccount edits this same object, so the
 * inputs refilled on the next resume show the edited values.
 */
SipProfile sipProfile;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wings_ui_edit_account);

        backButton = findViewById(R.id.back_button);
        saveButton = findViewById(R.id.save_changes);

        headingLabel = findViewById(R.id.tv_heading);
        accountConfigurationsLabel = findViewById(R.id.tv_account_configurations);
        accountNameLabel = findViewById(R.id.tv_account_name);
        domainLabel = findViewById(R.id.tv_domain);
        usernameLabel = findViewById(R.id.tv_username);
        passwordLabel = findViewById(R.id.tv_password);

        accountNameInput = findViewById(R.id.et_account_name);
        domainInput = findViewById(R.id.et_domain);
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_password);

        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Labels and hints are set here rather than in onCreate, so AppUtils.getLocalizedString is
        // applied again each time the screen comes back to the front.
        headingLabel.setText(AppUtils.getLocalizedString(this, getString(R.string.string_edit_Account)));
        accountConfigurationsLabel.setText(AppUtils.getLocalizedString(this, getString(R.string.string_account_configurations)));
        accountNameLabel.setText(AppUtils.getLocalizedString(this, getString(R.string.string_account_name)));
        domainLabel.setText(AppUtils.getLocalizedString(this, getString(R.string.string_domain)));
        usernameLabel.setText(AppUtils.getLocalizedString(this, getString(R.string.string_username)));
        passwordLabel.setText(AppUtils.getLocalizedString(this, getString(R.string.string_password)));

        accountNameInput.setHint(AppUtils.getLocalizedString(this, getString(R.string.string_account_name)));
        domainInput.setHint(AppUtils.getLocalizedString(this, getString(R.string.string_domain)));
        usernameInput.setHint(AppUtils.getLocalizedString(this, getString(R.string.string_username)));
        passwordInput.setHint(AppUtils.getLocalizedString(this, getString(R.string.string_password)));

        if(getIntent().getExtras()!=null)
        {
            // The profile is looked up only on the first resume. Later resumes reuse the same
            // object instead of reading the map again.
            if(sipProfile==null)
            {
                accountUri=getIntent().getExtras().getString("sip_account");
                HashMap<String, SipProfile> profiles = AppPreferences.getInstance(this).getProfileMap("wings_accounts");
                sipProfile=profiles.get(accountUri);
            }
            // Each input is filled in its own try, so a failure on one field still lets the others
            // fill.
            try {
                usernameInput.setText(sipProfile.v);
            }catch (Exception e)
            {
                    e.printStackTrace();
            }
            try {
                passwordInput.setText(sipProfile.R);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {

                accountNameInput.setText(sipProfile.d);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                domainInput.setText(sipProfile.m);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Keeps the stored domain in the field until saveAccount overwrites it from the input.
            domain=sipProfile.m;
        }
        // A new receiver is made and registered on every resume and unregistered in onPause, so
        // one is registered while the screen is in front.
        registrationReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                try {
                    WingsDatabaseHelper db=new WingsDatabaseHelper(EditAccountConfigurations.this);
                    // The status stored under "account_f_status" is matched by substring. It must
                    // contain the profile's v value, which after a save holds the new username, so
                    // statuses that don't contain it are ignored.
                    String status=db.getDataValue("account_f_status");
                    if((status.contains(sipProfile.v)))
                    {
                        LoadingDialog.dismiss();
                        // A status containing "Forbidden : " keeps the user on this screen with an
                        // alert. Any other matching status counts as success.
                        if(status.contains("Forbidden : "))
                        {
                            String alert = AppUtils.getLocalizedString(EditAccountConfigurations.this, getString(R.string.string_alert));
                            String alertMsg = AppUtils.getLocalizedString(EditAccountConfigurations.this, getString(R.string.string_wrong_username_or_password));
                            String ok = AppUtils.getLocalizedString(EditAccountConfigurations.this, getString(R.string.string_ok));
                            AppUtils.showOkDialog(EditAccountConfigurations.this, alert, alertMsg, ok);
                        }
                        else {
                            Intent account = new Intent(EditAccountConfigurations.this, AccountSetting.class);
                            // accountUri here is the key that saveAccount set, so AccountSetting
                            // receives the entry under its new key.
                            account.putExtra("acc_acc_id", accountUri);
                            startActivity(account);
                            finish();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        IntentFilter intentFilter=new IntentFilter("broad_reg");
        registerReceiver(registrationReceiver,intentFilter);
    }

    private BroadcastReceiver registrationReceiver;

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so each pause/resume cycle leaves at most one
        // receiver registered.
        unregisterReceiver(registrationReceiver);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.back_button:
                Intent account=new Intent(EditAccountConfigurations.this,AccountSetting.class);
                account.putExtra("acc_acc_id",accountUri);
                startActivity(account);
                finish();
                break;

            case R.id.save_changes:

                 // These locals only drive the checks below. saveAccount reads the same four
                 // inputs again into the fields.
                 String username  =  usernameInput.getText().toString().trim();
                 String password  =  passwordInput.getText().toString().trim();
                 String accountName  =  accountNameInput.getText().toString().trim();
                 String domain  =  domainInput.getText().toString().trim();

                // The username passes only if it holds at least one digit, because non-digits are
                // stripped first. "ab12" becomes "12" and passes, while "abc" becomes empty and is
                // rejected. Checks run in order, and only the first failing input gets an error.
                if(username.replaceAll("[^0-9]","").trim().isEmpty()) {
                    String msg = getString(R.string.string_username);
                    usernameInput.setError(AppUtils.getLocalizedString(this, msg) + "");
                }
                else if(password.isEmpty()) {
                    String msg = getString(R.string.string_password);
                    passwordInput.setError(AppUtils.getLocalizedString(this, msg) + "");
                }
                else if(accountName.isEmpty()) {
                    String msg = getString(R.string.string_account_name);
                    accountNameInput.setError(AppUtils.getLocalizedString(this, msg) + "");
                }
                else if(domain.isEmpty()) {
                    String msg = getString(R.string.string_domain);
                    domainInput.setError(AppUtils.getLocalizedString(this, msg) + "");
                }
                else
                {
                    FirebaseInstanceId.getInstance().getToken();
                    Log.d("Refreshed", "Refreshed token requested");

                    String msg = getString(R.string.string_registering_account);
                    // The receiver dismisses this dialog when a matching status arrives; otherwise
                    // the delayed task below does.
                    LoadingDialog.show(EditAccountConfigurations.this, true, AppUtils.getLocalizedString(this, msg) + "");

                    saveAccount();
                    try {
                        // Dismisses the dialog after 10000 ms (10 seconds) whatever the
                        // registration outcome, so it goes away even if no broadcast arrives.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismiss();
                            }
                        }, 10000);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Unlike the back button in onClick, this route also adds an empty "enable" extra.
        super.onBackPressed();
        Intent account=new Intent(EditAccountConfigurations.this,AccountSetting.class);
        account.putExtra("acc_acc_id",accountUri);
        account.putExtra("enable","");
        startActivity(account);
        finish();
    }

    /**
     * Reads the inputs into the fields and applies them to sipProfile in place. When the username
     * changed, it checks for a duplicate account. It then stores the profile in the content
     * provider, WingsDatabaseHelper and the preference map.
     */
    private void saveAccount(){
        username  =  usernameInput.getText().toString().trim();
        password  =  passwordInput.getText().toString().trim();
        accountName  =  accountNameInput.getText().toString().trim();
        domain  =  domainInput.getText().toString().trim();
        HashMap<String, SipProfile> profiles = AppPreferences.getInstance(this).getProfileMap("wings_accounts");
        // Only when the edited account is the default one are the default-account preferences
        // updated below to follow the edit.
        boolean isDefaultAccount=(""+AppPreferences.getString("ac_username")).trim().equalsIgnoreCase((""+sipProfile.v).trim());
        // profile is the same object as sipProfile, so the assignments below change the object
        // that onResume and the receiver read.
        SipProfile profile =  sipProfile;
        SipLog.d("EditAccountConfigurations","begin of save ....");
            profile.v = username;
            // Only the host before the first colon goes into B, while C keeps the whole input. For
            // domain "host:5060", B becomes "<sip:" + encodeUser(username) + "@host>" and C
            // becomes "sip:host:5060".
            String domainName[]=(domain.trim()+"").split(":");

            profile.B = "<sip:" + SipUriBuilder.encodeUser(username) + "@" + domainName[0].trim() + ">";
            profile.C = "sip:"+ domain.trim();

            profile.d = accountName;
            profile.m = domain;
            profile.N = "*";
            profile.O = username;
            profile.R = password;
            profile.l = password;
            profile.P = "Digest";
            profile.Q = 0;
            profile.x = 1;

        try
        {
        // The duplicate check runs only when the old key does not contain the new username. For
        // example, key "<sip:1001@host>" with username 1001 skips it.
        if(!accountUri.contains(username))
        {
            ArrayList<SipProfile> acc_list = SipProfile.getAccounts(this, true, new String[]{"id", "acc_id","active","display_name","wizard"});
            // Removals go to acc_list while the loop walks this copy, so removing an entry does
            // not shift the indices being walked.
            ArrayList<SipProfile> cloneProfiles=new ArrayList<>();
            for(int i=0; i<acc_list.size();i++)
                cloneProfiles.add(acc_list.get(i));

            // Drop stored profiles whose username is empty or already seen
            ArrayList<String> loaded=new ArrayList<>();
            for(int i=0; i<cloneProfiles.size();i++)
            {
                try {
                    // An empty username and the text "null" (from "" + a null) both count as
                    // blank. Such a row is deleted through the URI built from its u value and also
                    // dropped from the list.
                    if (("" + cloneProfiles.get(i).v).trim().length() == 0 || ("" + cloneProfiles.get(i).v).trim().equalsIgnoreCase("null")) {
                        acc_list.remove(cloneProfiles.get(i));
                        getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,cloneProfiles.get(i).u), null, null);
                        continue;
                    }
                    // The first profile with a given trimmed username is kept, and later ones with
                    // the same text are deleted. This comparison is case-sensitive, unlike the
                    // equalsIgnoreCase match on B below.
                    if(!loaded.contains((""+cloneProfiles.get(i).v).trim()))
                        loaded.add((""+cloneProfiles.get(i).v).trim());
                    else
                    {
                        acc_list.remove(cloneProfiles.get(i));
                        getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,cloneProfiles.get(i).u), null, null);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            boolean exist=false;
            String domainParts[]=(""+domain.trim()).split(":");
            // newUri is built the same way as profile.B above, so an account with the same user
            // and host matches, ignoring case.
            String newUri= "<sip:" + SipUriBuilder.encodeUser(username) + "@" + domainParts[0].trim() + ">";
            for(int i=0; i<acc_list.size();i++)
            {
                if(acc_list.get(i).B.equalsIgnoreCase(newUri))
                    exist=true;
            }
            if(exist)
            {

                Toast.makeText(this,"Account Already Exists",Toast.LENGTH_LONG).show();
                // Returning here skips all of the storing below, so the content provider, helper
                // and map keep their old values. The loading dialog stays up until the delayed
                // dismiss.
                return;
            }

        }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
            // From here on accountUri holds the new B value. The receiver's success path and
            // putSipAccount both use this new key; the old key leaves the stored map.
            profiles.remove(accountUri);
            accountUri = profile.B;
            // Keeps the default-account preferences pointing at this account after its d and v
            // values change.
            if(isDefaultAccount)
            {
                AppPreferences.putString("default_account",profile.d);
                AppPreferences.putString("ac_username",profile.v);
            }

            // The row is picked by the profile's u value, so this rewrites that existing row with
            // all of the profile's values.
            getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, profile.u), profile.toContentValues(),null, null);
            WingsDatabaseHelper helper = new WingsDatabaseHelper(this);
            helper.putSipAccount(accountUri,password);
            profiles.put(profile.B,profile);
            // Writing the whole map back stores both the removal of the old key and the entry
            // under the new one.
            AppPreferences.putProfileMap("wings_accounts",profiles);
    }
}
