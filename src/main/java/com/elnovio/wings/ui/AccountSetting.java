/*
 * Shows the settings screen for one SIP account, chosen by the "acc_acc_id" extra, and lets the
 * user activate or deactivate it, switch its outbound proxy, delete it, or open its edit and proxy
 * screens. onCreate only binds views; onResume loads the account map and deactivated list from
 * AppPreferences, rebuilds the shared profile list, sets the toggle images and registers a
 * "broad_reg" receiver that onPause removes. Each click handler changes three stores together: the
 * account content provider, the "wings_accounts" map and the "deactivated_accounts" list.
 * Deactivating deletes the provider row but keeps the profile in both lists, so reactivation can
 * insert it again.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.LoadingDialog;
import com.normetix.api.SipProfile;
import com.normetix.utils.SipLog;
import com.normetix.utils.AccountDatabase;
import com.normetix.wizards.AccountWizard;
import com.normetix.wizards.WizardRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Displays SIP account settings.
 */
public class AccountSetting extends Activity implements View.OnClickListener
{
    // back button
    ImageView backButton;

    /**
     * Toggles are plain images; their on/off state is shown only by swapping drawables in
     * refreshToggle, updateProxyToggle and toggleActivation.
     */
    ImageView activateToggle, outboundToggle;

    TextView accountLabel, headingText, generalSettingText, advanceSettingText, activateText, editText, deleteText,useProxyText,outboundProxyText;
    RelativeLayout deleteOption, editOption, outboundOption;

    /**
     * Assigned in onResume; refreshToggle, loadProfiles, toggleActivation and isDeactivated all
     * read it, so none of them may run before onResume.
     */
    AppPreferences accountStore;

    /**
     * Rebuilt by loadProfiles and toggleActivation from the provider rows plus the deactivated
     * accounts, then published through TabsViewPagerFragmentActivity.sipProfiles.
     */
    ArrayList<SipProfile> profiles = new ArrayList<>();
    /**
     * Mirror of the "wings_accounts" map, keyed by each profile's B; it is reloaded from the store
     * at many points so writes elsewhere are picked up.
     */
    HashMap<String, SipProfile> profileMap = new HashMap<>();
    /**
     * Set by refreshToggle each time the screen resumes: false when the account is deactivated.
     */
    boolean activated = true;
    /**
     * Looked up from profileMap by accountId in onResume; if it is missing the screen finishes, so
     * the click handlers assume it is non-null.
     */
    SipProfile selectedProfile = null;
    /**
     * Filled by loadWizard; toggleActivation calls saveValues on it while reinserting a
     * reactivated account.
     */
    AccountWizard wizard = null;
    /**
     * accountId is the map key taken from the intent; username holds the stored "ac_username" and
     * decides whether a removed account was the default; the remaining strings are filled from the
     * profile being reactivated.
     */
    String accountId = "", username = "", server = "", proxyUrl = "", displayName = "", sipUsername = "", password = "", intProxy = "", secIntProxy = "", proxy = "", secProxy = "";
    /**
     * Registry key of the wizard last created by loadWizard, copied into the profile's w field on
     * reactivation.
     */
    private String wizardName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Only views and listeners are set up here; all data loading happens in onResume, so it
        // repeats each time the screen comes back to the front.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wings_ui_account_setting);

        backButton = findViewById(R.id.back_button);

        activateToggle = findViewById(R.id.iv_toggle_activate_account);
        outboundToggle = findViewById(R.id.iv_toggle_use_outbound_proxy);

        accountLabel = this.findViewById(R.id.tv_account);
        headingText = this.findViewById(R.id.tv_heading);
        generalSettingText = this.findViewById(R.id.tv_general_setting);
        advanceSettingText = this.findViewById(R.id.tv_advance_setting);
        activateText = this.findViewById(R.id.tv_activate_Account);
        editText = this.findViewById(R.id.tv_edit_Account);
        deleteText = this.findViewById(R.id.tv_delete_Account);
        useProxyText = this.findViewById(R.id.tv_use_outbound_proxy);
        outboundProxyText = this.findViewById(R.id.tv_out_bound_proxy);

        deleteOption = this.findViewById(R.id.option_delete_account);
        editOption = this.findViewById(R.id.option_edit_account);
        outboundOption = this.findViewById(R.id.option_outbound_proxy);


        // All six views share this activity as listener, and onClick tells them apart by view id.
        backButton.setOnClickListener(this);
        activateToggle.setOnClickListener(this);
        outboundToggle.setOnClickListener(this);
        deleteOption.setOnClickListener(this);
        editOption.setOnClickListener(this);
        outboundOption.setOnClickListener(this);


    }

    /**
     * Sets activated by scanning the deactivated list for an entry whose B equals accountId,
     * ignoring case. Example: with entries B "acc1" and "acc2" and accountId "ACC2", the second
     * entry matches, activated becomes false and the off image is shown.
     */
    private void refreshToggle()
    {
        ArrayList<SipProfile> deactivateAccounts = accountStore.getProfileList("deactivated_accounts");
        // Reset before the scan so that a false left over from an earlier resume does not survive
        // a reactivation.
        activated = true;
        for (int i = 0; i < deactivateAccounts.size(); i++)
        {
            if (deactivateAccounts.get(i).B.equalsIgnoreCase(accountId))
            {
                activated = false;
            }
        }

        if (activated)
        {
            activateToggle.setImageResource(R.drawable.toggle_on);
        } else
        {
            activateToggle.setImageResource(R.drawable.toggle_off);
        }
    }

    /**
     * Creates the wizard registered under defaultWizard; if the key is unknown or the class cannot
     * be instantiated, the loop runs again with "EXPERT". Example: loadWizard("BASIC") with
     * "BASIC" absent from the registry leaves wizardName as "EXPERT" when that one succeeds.
     */
    private boolean loadWizard(String defaultWizard)
    {
        while (true)
        {
            if (wizardName != null)
            {
                //Check if the wizard is available
                WizardRegistry.WizardInfo wizardInfo = WizardRegistry.getWizardInfo(defaultWizard);
                if (wizardInfo != null)
                {
                    try
                    {
                        // try to create new instance of wizard
                        this.wizard = wizardInfo.wizardClass.newInstance();
                        this.wizardName = defaultWizard;
                        return true;
                    } catch (IllegalAccessException e)
                    {
                        SipLog.error("AccountSetting", "Can't access wizard class", e);
                    } catch (InstantiationException e)
                    {
                        SipLog.error("AccountSetting", "Can't access wizard class", e);
                    }
                }

                // Returns false only when "EXPERT" itself could not be used.
                if (defaultWizard.equals("EXPERT"))
                {
                    return false;
                }
            }

            // fallback to default
            defaultWizard = "EXPERT";
        }
    }

    /**
     * A b of "yes" shows the on image and enables the outbound proxy row; any other value shows
     * off and disables it, and a disabled view delivers no clicks. A null selectedProfile or b is
     * caught, and the images stay as they were.
     */
    private void updateProxyToggle()
    {
        try
        {
            if (selectedProfile.b.equalsIgnoreCase("yes"))
            {
                outboundToggle.setImageResource(R.drawable.toggle_on);
                outboundOption.setEnabled(true);
            } else
            {
                outboundToggle.setImageResource(R.drawable.toggle_off);
                outboundOption.setEnabled(false);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks before deactivating, showing the account name on its own line under the prompt. It is
     * only called when the account is not in the deactivated list, so OK sends toggleActivation
     * down its deactivate branch.
     */
    private void confirmDeactivate(String accountName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back key and outside touches cannot dismiss the dialog; the user must pick OK or Cancel.
        builder.setCancelable(false);

        String strTitle =  AppUtils.getLocalizedString(AccountSetting.this, getString(R.string.string_alert));
        String strMessage = AppUtils.getLocalizedString(AccountSetting.this, getString(R.string.string_prompt_deactivate))+"\n"+accountName;
        String strYes = AppUtils.getLocalizedString(AccountSetting.this, getString(R.string.string_ok));
        String strCancel = AppUtils.getLocalizedString(AccountSetting.this, getString(R.string.string_cancel));

        builder.setTitle(strTitle);
        builder.setMessage(strMessage);
        builder.setPositiveButton(strYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                toggleActivation();
                dialog.cancel();
            }

        });
        builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Loads the profile list, dropping duplicate or empty accounts and appending the deactivated ones.
     */
    private void loadProfiles() {
        try
        {
            // The string array names the columns to read; a row's content-provider id ends up in u
            // and is used below to delete it.
            profiles = SipProfile.getAccounts(this,true,new String[] {
                    "id", "acc_id", "active",
                    "display_name","wizard" });


            ArrayList<SipProfile> cloneProfiles = new ArrayList<>();

            // Removals go to profiles by object while reads come from the copy cloneProfiles, so index i
            // in the copy still names the profile from the original query when its row is deleted.
            for (SipProfile profile : profiles)
            {
                cloneProfiles.add(profile);
            }
            ArrayList<String> previousUserIds = new ArrayList<>();
            for (int i = 0; i < cloneProfiles.size(); i++)
            {
                try
                {
                    // Prefixing "" turns a null v into the text "null", so null, blank and literal
                    // "null" values are all dropped. Duplicates are found with a case-sensitive
                    // contains after trimming: for v values "alice", "alice " and "Alice", the
                    // second is removed and the third kept.
                    if (("" + cloneProfiles.get(i).v).trim().length() != 0 &&
                            ! ("" + cloneProfiles.get(i).v).trim().equalsIgnoreCase("null") )
                    {
                        if (!previousUserIds.contains(("" + cloneProfiles.get(i).v).trim()))
                        {
                            previousUserIds.add(("" + cloneProfiles.get(i).v).trim());
                        } else
                        {
                            profiles.remove(cloneProfiles.get(i));
                            // The provider row is deleted too, so a dropped duplicate or empty
                            // account is gone for good, not just hidden from the list.
                            getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, cloneProfiles.get(i).u), null, null);
                        }
                    }
                    else
                    {
                        profiles.remove(cloneProfiles.get(i));
                        getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, cloneProfiles.get(i).u), null, null);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            // Deactivated accounts have no provider row, since deactivation deletes it, so they
            // are re-added from profileMap by their B to stay visible in the shared list.
            ArrayList<SipProfile> profilesDeacc = accountStore.getProfileList("deactivated_accounts");

            for (int pos = 0; pos < profilesDeacc.size(); pos++)
            {
                String deactivatedId = profilesDeacc.get(pos).B;
                SipProfile profile = profileMap.get(deactivatedId);

                profiles.add(profile);
            }

            // Other screens read the list through this static field, so it must be reassigned
            // after every rebuild.
            TabsViewPagerFragmentActivity.sipProfiles = profiles;
            // The "" prefix turns a missing preference into the text "null", which matches no real
            // v in the default-account checks.
            username = "" + AppPreferences.getString("ac_username");

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reactivates the selected account if its v appears in the deactivated list; otherwise
     * deactivates it. Reactivation removes the list entry, writes a fresh provider row through the
     * wizard, makes the account the default and waits for registration. Deactivation stores the
     * map entry in the list, deletes its row and, if it was the default, moves the default to the
     * first remaining profile. Both paths then save the list and rebuild profiles the same way
     * loadProfiles does.
     */
    private void toggleActivation()
    {
        try
        {
            int removedIndex=0;
            boolean wasDeactivated = false;
            ArrayList<SipProfile> deactivateAccounts = accountStore.getProfileList("deactivated_accounts");

            // The loop does not stop at the first hit, so removedIndex ends as the index of the
            // last entry whose v matches, ignoring case.
            for (int i = 0; i < deactivateAccounts.size(); i++)
            {
                if (deactivateAccounts.get(i).v.equalsIgnoreCase(selectedProfile.v))
                {
                    // The copy held in profileMap under the entry's B is used from here on,
                    // replacing the one picked in onResume.
                    selectedProfile = profileMap.get(deactivateAccounts.get(i).B);
                    removedIndex = i;
                    wasDeactivated = true;
                }
            }
            if (wasDeactivated)
            {


                deactivateAccounts.remove(removedIndex);
                // The entry is removed and saved before the map is reloaded, so the containsKey
                // check further down fails and the account is put back and recorded in
                // WingsDatabaseHelper.
                profileMap.remove(selectedProfile.B);
                AppPreferences.putProfileMap("wings_accounts", profileMap);
                profileMap = accountStore.getProfileMap("wings_accounts");

                // Falls back to "EXPERT" inside loadWizard if "BASIC" cannot be created.
                loadWizard("BASIC");

                long accId = System.currentTimeMillis();
                // With u at -1 the row is written by insert below, and the provider assigns a new
                // id.
                selectedProfile.u = -1;
                String newId = selectedProfile.B;
                displayName = selectedProfile.d;
                sipUsername = selectedProfile.v;
                password = selectedProfile.l;
                server = selectedProfile.m;
                proxyUrl = "";
                proxy = selectedProfile.j;
                secProxy = selectedProfile.k;
                intProxy = selectedProfile.h;
                secIntProxy = selectedProfile.i;
                String currentWizard = wizardName;
                // Credentials and proxies are staged in AccountDatabase, and the wizard reads them
                // back in saveValues between open() and close().
                AccountDatabase accDB = new AccountDatabase(getApplicationContext());
                selectedProfile.w = currentWizard;
                accDB.setValue(AccountDatabase.USERNAME, sipUsername);
                accDB.setValue(AccountDatabase.PASSWORD, password);
                accDB.setValue(AccountDatabase.SERVER, server);
                accDB.setValue(AccountDatabase.PROXY, proxy);
                accDB.setValue(AccountDatabase.SECONDARY_PROXY, secProxy);
                // The reactivated account becomes the default account in preferences.
                AppPreferences.putString("default_account", displayName);
                AppPreferences.putString("ac_username", sipUsername);
                AppPreferences.putString("ac_password", password);

                if (selectedProfile.u == -1)
                {
                    accDB.open();
                    wizard.saveValues(accDB);
                    accDB.close();
                    // When ac is set and ad is empty, ad gets a fresh value of the form
                    // "<urn:uuid:...>"; a non-empty ad is kept.
                    if (selectedProfile.ac && TextUtils.isEmpty(selectedProfile.ad))
                    {
                        selectedProfile.ad = "<urn:uuid:" + UUID.randomUUID().toString() + ">";
                    }
                    Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI, selectedProfile.toContentValues());
                    // parseId reads the numeric last path segment of the returned uri, so the
                    // profile now carries the new row id, which is also saved as "acc_acc_id".
                    selectedProfile.u = ContentUris.parseId(uri);

                }
                else
                {
                    accDB.open();
                    wizard.saveValues(accDB);
                    accDB.close();
                    getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, selectedProfile.u), selectedProfile.toContentValues(), null, null);
                }
                AppPreferences.putString("acc_acc_id", "" + selectedProfile.u);


                // A fresh map is read from the store; the profile is only added, and its password
                // stored through putSipAccount, when its B is not already a key.
                profileMap = AppPreferences.getInstance(this).getProfileMap("wings_accounts");
                if (!profileMap.containsKey(selectedProfile.B))
                {
                    profileMap.put(selectedProfile.B, selectedProfile);
                    WingsDatabaseHelper mydb = new WingsDatabaseHelper(this);
                    mydb.putSipAccount(selectedProfile.B, password);
                }
                AppPreferences.putProfileMap("wings_accounts", profileMap);



                profileMap = accountStore.getProfileMap("wings_accounts");



                String regAcId = "" + selectedProfile.u;

                // This dialog has no timeout; it is closed by statusReceiver when the registration
                // status mentions this account.
                LoadingDialog.show(this, true, ""+ AppUtils.getLocalizedString(this, getString(R.string.string_registering_account)));
                activateToggle.setImageResource(R.drawable.toggle_on);

            }
            else
            {
                String newId = selectedProfile.B;
                // The map entry, not selectedProfile, goes into the deactivated list and supplies
                // the u of the provider row deleted next.
                SipProfile account = profileMap.get(newId);

                deactivateAccounts.add(account);

                getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.u), null, null);
                String userId = selectedProfile.v;
                removedIndex=0;
                // Finds the index of the last profile whose B equals accountId, ignoring case, and
                // removes only that entry from the in-memory list.
                for (int i = 0; i < profiles.size(); i++)
                {
                    if(profiles.get(i).B.equalsIgnoreCase(accountId))
                        removedIndex=i;
                }

                profiles.remove(removedIndex);

                // Only the default account (v equal to username, ignoring case) moves the default:
                // the first remaining profile takes it, or, when none remain, the four preferences
                // are cleared and all notifications posted by this app are cancelled.
                if (userId.equalsIgnoreCase(username))
                {
                    if(profiles.size()>0)
                    {

                        String displayName = profiles.get(0).d;
                        String sipUsername = profiles.get(0).v;
                        String password = profiles.get(0).R;

                        username = sipUsername;

                        AppPreferences.putString("default_account", displayName);
                        AppPreferences.putString("ac_username", sipUsername);
                        AppPreferences.putString("ac_password", password);
                        AppPreferences.putString("acc_acc_id", "" + profiles.get(0).u);

                    }
                    else
                    {
                        AppPreferences.putString("default_account", "");
                        AppPreferences.putString("ac_username", "");
                        AppPreferences.putString("ac_password", "");
                        AppPreferences.putString("acc_acc_id", "");
                        NotificationManager notificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                    }
                }
                activateToggle.setImageResource(R.drawable.toggle_off);
            }
            // Saved in both branches: reactivation has removed an entry, deactivation has added
            // one.
            AppPreferences.putProfileList("deactivated_accounts", deactivateAccounts);

            // The same rebuild as loadProfiles: provider rows with empty or duplicate v are
            // deleted, then deactivated accounts are appended from profileMap.
            profiles.clear();
            profiles = SipProfile.getAccounts( this, true, new String[] {
                    "id", "acc_id", "active",
                    "display_name","wizard" });


            ArrayList<SipProfile> cloneProfiles = new ArrayList<>();


            for (SipProfile profile : profiles)
            {
                cloneProfiles.add(profile);
            }
            ArrayList<String> previousUserIds = new ArrayList<>();
            for (int i = 0; i < cloneProfiles.size(); i++)
            {
                try
                {
                    if (("" + cloneProfiles.get(i).v).trim().length() != 0 && !("" + cloneProfiles.get(i).v).trim().equalsIgnoreCase("null") )
                    {
                        if (!previousUserIds.contains(("" + cloneProfiles.get(i).v).trim()))
                        {
                            previousUserIds.add(("" + cloneProfiles.get(i).v).trim());
                        }
                        else
                        {

                            profiles.remove(cloneProfiles.get(i));
                            getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, cloneProfiles.get(i).u), null, null);
                        }
                    }
                    else
                    {
                        profiles.remove(cloneProfiles.get(i));
                        getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, cloneProfiles.get(i).u), null, null);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            for (int pos = 0; pos < deactivateAccounts.size(); pos++)
            {
                String deactivatedId = deactivateAccounts.get(pos).B;
                SipProfile profile = profileMap.get(deactivatedId);
                profiles.add(profile);
            }

            TabsViewPagerFragmentActivity.sipProfiles = profiles;
            username = "" + AppPreferences.getString("ac_username");

            int x=profiles.size();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Matches on v, ignoring case, against every deactivated entry; a null v in selectedProfile
     * gives false. The edit, proxy-toggle and proxy-screen actions use it to refuse changes to a
     * deactivated account.
     */
    private boolean isDeactivated() {
        ArrayList<SipProfile> deactivateAccounts = accountStore.getProfileList("deactivated_accounts");
        boolean deactivated=false;
        for (int i = 0; i < deactivateAccounts.size(); i++) {
            if(selectedProfile.v!=null && selectedProfile.v.equalsIgnoreCase(deactivateAccounts.get(i).v))
            {

                deactivated=true;
            }
        }
        return deactivated;
    }

    @Override
    public void onClick(View v) { // on clicking back button

        // Each branch below handles one of the six views registered in onCreate.
        int id = v.getId();
        if (id == R.id.back_button) {
            finish();

        }  // on clicking account activate toggle button
        else if (id == R.id.iv_toggle_activate_account) {


            try
            {
                // Both stores are reread so the choice below reflects what is saved now, not what
                // onResume saw.
                profileMap = accountStore.getProfileMap("wings_accounts");
                ArrayList<SipProfile> deactivatedAccounts = accountStore.getProfileList("deactivated_accounts");

                //if there are no deactive accounts just confirm for deactivation
                if(deactivatedAccounts.size()==0)
                {
                    confirmDeactivate(selectedProfile.v);
                }
                else
                {
                    //Check if this is already present in deactivated accounts then it needs to be activate else confirm for deactivation
                    boolean deactivated=false;
                    for (int i = 0; i < deactivatedAccounts.size(); i++)
                    {
                        if(deactivatedAccounts.get(i).v.equalsIgnoreCase(selectedProfile.v))
                            deactivated=true;
                    }
                    // An account already deactivated is reactivated at once without a prompt; only
                    // deactivation asks for confirmation.
                    if(deactivated==true)
                    {
                        toggleActivation();
                    }
                    else
                    {
                        confirmDeactivate(selectedProfile.v);
                    }
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


        } else if (id == R.id.iv_toggle_use_outbound_proxy) {     // on clicking account outbound_proxy toggle button


            if(!isDeactivated()) {
                if(selectedProfile.b.equalsIgnoreCase("yes"))
                {
                    // Switching off stores "no" and empties M.
                    selectedProfile.b = "no";
                    selectedProfile.M = new String[]{};
                }
                else
                {
                    selectedProfile.b = "yes";
                    String primaryProxy=selectedProfile.j, secondaryProxy=selectedProfile.k;
                    // When e is "yes" the proxy entry uses h and i; otherwise it uses j and k. M
                    // always holds two items, primary then secondary proxy.
                    if(selectedProfile.e.equalsIgnoreCase("yes"))
                    {
                        primaryProxy=selectedProfile.h;
                        secondaryProxy=selectedProfile.i;
                    }
                    selectedProfile.M = new String[] { primaryProxy,secondaryProxy };
                }
                // The changed profile is written to its provider row by u before the toggle images
                // are refreshed from the new b.
                getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, selectedProfile.u), selectedProfile.toContentValues(), null, null);

                updateProxyToggle();



                // The map copy is updated and saved as well, so later reads of "wings_accounts"
                // see the new b and M.
                profileMap.put(selectedProfile.B, selectedProfile);
                AppPreferences.putProfileMap("wings_accounts", profileMap);
                // The dialog closes after 10000 ms through the handler, or earlier if
                // statusReceiver sees a status for this account.
                LoadingDialog.show(this, true, ""+ AppUtils.getLocalizedString(this, getString(R.string.string_registering_account)));

                try
                {
                    // close the progress dialog after ten seconds
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            LoadingDialog.dismiss();
                        }
                    }, 10000);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }


            }

            else
            {

                Toast.makeText(this, ""+ AppUtils.getLocalizedString(this, getString(R.string.string_deac_alert)), Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.option_delete_account) { // on clicking delete Account option

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // AppConfig.languageCode is refreshed from the "language" preference, defaulting to
            // "", before the dialog strings are looked up.
            AppConfig.languageCode = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "");

            String strTitle =  AppUtils.getLocalizedString(AccountSetting.this, getString(R.string.string_alert));
            String strMessage = AppUtils.getLocalizedString(AccountSetting.this, getString(R.string.string_delete_message));
            String strYes = AppUtils.getLocalizedString(AccountSetting.this, getString(R.string.string_ok));
            String strCancel = AppUtils.getLocalizedString(AccountSetting.this, getString(R.string.string_cancel));

            builder.setTitle(strTitle);
            builder.setMessage(strMessage);
            builder.setPositiveButton(strYes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The confirm handler removes the account from every store in turn: provider
                    // row, in-memory list, default-account preferences, deactivated list and map,
                    // then closes the screen.
                    AccountSetting.this.getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, selectedProfile.u), null, null);

                    String userId = selectedProfile.v;
                    int removedIndex=0;
                    // Same lookup as in toggleActivation: the last profile whose B equals
                    // accountId, ignoring case, is the one removed.
                    for (int i = 0; i < profiles.size(); i++)
                    {
                        if(profiles.get(i).B.equalsIgnoreCase(accountId))
                            removedIndex=i;
                    }

                    profiles.remove(removedIndex);


                    // If the deleted account was the default, the first remaining profile takes
                    // over; with none left, the defaults are cleared and this app's notifications
                    // are cancelled.
                    if (userId.equalsIgnoreCase(username))
                    {
                        if(profiles.size()>0)
                        {
                            String displayName = profiles.get(0).d;
                            String sipUsername = profiles.get(0).v;
                            String password = profiles.get(0).R;

                            username = sipUsername;
                            AppPreferences.putString("default_account", displayName);
                            AppPreferences.putString("ac_username", sipUsername);
                            AppPreferences.putString("ac_password", password);
                            AppPreferences.putString("acc_acc_id", "" + profiles.get(0).u);

                        }
                        else
                        {
                            AppPreferences.putString("default_account", "");
                            AppPreferences.putString("ac_username", "");
                            AppPreferences.putString("ac_password", "");
                            AppPreferences.putString("acc_acc_id", "");
                            NotificationManager notificationManager = (NotificationManager) getSystemService(AccountSetting.this.NOTIFICATION_SERVICE);
                            notificationManager.cancelAll();
                        }
                    }

                    ArrayList<SipProfile> deactivateAccounts = AppPreferences.getInstance(AccountSetting.this).getProfileList("deactivated_accounts");
                    // -1 means no deactivated entry has this v; the list is then not rewritten.
                    // With several matches only the last one is removed.
                    int remIndex = -1;

                    for (int i = 0; i < deactivateAccounts.size(); i++)
                    {
                        if (userId.equalsIgnoreCase(deactivateAccounts.get(i).v))
                        {
                            remIndex = i;
                        }
                    }

                    if (remIndex >= 0)
                    {
                        deactivateAccounts.remove(remIndex);
                        AppPreferences.putProfileList("deactivated_accounts", deactivateAccounts);

                    }

                    // The map entry keyed by B is removed and the map saved before finish(), so
                    // the account does not reappear on the next load.
                    profileMap.remove(selectedProfile.B);

                    AppPreferences.putProfileMap("wings_accounts", profileMap);

                    dialog.cancel();

                    finish();
                }

            });

            builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();

        } else if (id == R.id.option_edit_account) { // on clicking Edit Account option

            // Editing is refused for deactivated accounts; otherwise the account's B is passed as
            // "sip_account" and this screen finishes, leaving it off the back stack.
            if(!isDeactivated()) {
                Intent intent = new Intent(this, EditAccountConfigurations.class);
                intent.putExtra("sip_account", this.selectedProfile.B);
                startActivity(intent);
                finish();
            }
            else
            {

                Toast.makeText(this, ""+ AppUtils.getLocalizedString(this, getString(R.string.string_deac_alert)), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.option_outbound_proxy) {     // on clicking outbound proxy option

            if(!isDeactivated()) {
                // The proxy screen gets the account's B under "acc_acc_id", the same key this
                // screen reads on start.
                Intent intent =new Intent(this, OutboundSetting.class);
                intent.putExtra("acc_acc_id",selectedProfile.B);
                startActivity(intent);
                finish();
            }
            else
            {

                Toast.makeText(this, ""+ AppUtils.getLocalizedString(this, getString(R.string.string_deac_alert)), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Created and registered in onResume, then unregistered and nulled in onPause, so each visible
     * period has exactly one registered receiver.
     */
    private BroadcastReceiver statusReceiver;

    @Override
    protected void onPause()
    {
        super.onPause();

        if(statusReceiver!=null)
        {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // Assigned first because loadProfiles and refreshToggle, called below, read from it.
            accountStore = AppPreferences.getInstance(this);

            // If the intent has no extras, getExtras() returns null and the outer catch finishes
            // the screen.
            accountId = getIntent().getExtras().getString("acc_acc_id");

            profileMap = accountStore.getProfileMap("wings_accounts");

            // An empty account map, or an id that is not a key in it, closes the screen at once.
            if(profileMap.size()==0)
            {
                finish();
                return;
            }

            selectedProfile = profileMap.get(accountId);
            if(selectedProfile==null)
            {
                finish();
                return;
            }
            try {
                // If setting the text throws, v is replaced with "" so later string comparisons on
                // it do not hit null.
                this.accountLabel.setText("" + selectedProfile.v);
                this.headingText.setText(""+selectedProfile.v);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                selectedProfile.v="";
            }
            
            // Runs after selectedProfile is known; it also deletes empty or duplicate provider
            // rows as a side effect.
            loadProfiles();

            generalSettingText.setText(AppUtils.getLocalizedString(this, getString(R.string.string_general_setting)));
            advanceSettingText.setText(AppUtils.getLocalizedString(this, getString(R.string.string_advance_setting)));
            activateText.setText(AppUtils.getLocalizedString(this, getString(R.string.string_activate_Account)));
            editText.setText(AppUtils.getLocalizedString(this, getString(R.string.string_edit_Account)));
            deleteText.setText(AppUtils.getLocalizedString(this, getString(R.string.string_delete_Account)));
            useProxyText.setText(AppUtils.getLocalizedString(this, getString(R.string.string_use_outbound_proxy)));
            outboundProxyText.setText(AppUtils.getLocalizedString(this, getString(R.string.string_out_bound_proxy)));
            // The toggles are refreshed on every resume, so changes made on other screens show up
            // here.
            refreshToggle();
            updateProxyToggle();


            // On each "broad_reg" broadcast, reads the stored "account_f_status" text; if it
            // contains this account's v, the loading dialog is closed, and if it also contains
            // "Forbidden : " an error dialog says the account is not registered. Example: a status
            // "bob Forbidden : 403" with v "bob" does both.
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try
                    {
                        WingsDatabaseHelper mydb = new WingsDatabaseHelper(AccountSetting.this);
                        String dataValue = mydb.getDataValue("account_f_status");

                        if(dataValue.contains(selectedProfile.v))
                        {
                            LoadingDialog.dismiss();
                            if(dataValue.contains("Forbidden : "))
                            {
                                String strOops =  AppUtils.getLocalizedString(AccountSetting.this, getString(R.string.string_error));
                                String strMessage = AppUtils.getLocalizedString(AccountSetting.this, getString(R.string.string_ac_not_reg));
                                String strOk = AppUtils.getLocalizedString(AccountSetting.this, getString(R.string.string_ok));

                                AppUtils.showOkDialog(AccountSetting.this, strOops, strMessage, strOk);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };


            IntentFilter intentFilter = new IntentFilter("broad_reg");
            // Listens only for the "broad_reg" action; the receiver stays registered until
            // onPause.
            registerReceiver(statusReceiver, intentFilter);

        } catch (Exception e)
        {
            // Any failure while setting up the screen finishes the activity, so it is never shown
            // half-loaded.
            e.printStackTrace();
            finish();
        }
    }
}
